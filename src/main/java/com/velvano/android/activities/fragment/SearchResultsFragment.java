/*
 * Shows a paged list of users built from subscription pages that the client service broadcasts
 * back, and loads the next page when the last row is drawn. createInstance stores the user and
 * action in the arguments, and onCreate reads them back. sendRequest asks the service for
 * PAGE_SIZE entries from a start index. The receiver is registered only between onStart and
 * onStop; it matches replies by the action, keeps the returned cursor and appends users to the
 * adapter. The adapter's getView reads that cursor and the pageRequested flag so that at most one
 * page request is outstanding at a time.
 */
package com.velvano.android.activities.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velvano.android.TapvoxClientService;
import com.velvano.entity.CursorEntity;
import com.velvano.entity.PagedSubscriptions;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends ExploreSuggestedSupportFragment {
    public final static int PAGE_SIZE = 30;

	public final static SearchResultsFragment createInstance(User user, String action) {
		SearchResultsFragment frag = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putParcelable("user",user);
        args.putString("action", action);
        frag.setArguments(args);
        return frag;
	}

	private String action;
    private User user;
    private CursorEntity cursor;
    /**
     * True while a page request is outstanding. getView sets it, and any broadcast with the
     * matching action clears it, whether that reply succeeded or failed.
     */
    private boolean pageRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.user = args.getParcelable("user");
        this.action = args.getString("action");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }

	public void sendRequest(long startIndex) {
	    TapvoxClientService.sendProfileFeedIntent(getActivity(), action, user, startIndex, PAGE_SIZE);
	}

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is cleared before the failure check, so a failed reply still lets the next
            // scroll to the end ask for the page again.
            if (intent.getAction().equals(action))
                pageRequested = false;
            if (intent.getAction().equals(action) && !intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure")) {
                PagedSubscriptions subs = (PagedSubscriptions) intent.getParcelableExtra("pagedSubscriptions");
                cursor = subs.getCursor();
                // A next index of zero or below marks the last page, so the loading footer is
                // taken off the list.
                if (cursor.getNextIndex() <= 0){
                	getListView().removeFooterView(loadingFooter);
                }

                List<User> users = new ArrayList<User>();
                // For the subscriptions action each entry adds the subscribed user; for any other
                // action it adds the subscriber.
                if (action.equals("com.tapvox.android.TapVoxClientService.GetSubscriptions"))
                	for (Subscription sub : subs.getResults())
                		users.add(sub.getUser());
                else
                	for (Subscription sub : subs.getResults())
                		users.add(sub.getSubscriber());
                adapter.addUsers(users);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Broadcasts sent while stopped are not received, so a request left pending from before
        // would otherwise block every later page.
        pageRequested = false;
        getActivity().registerReceiver(receiver, TapvoxClientService.INTENT_FILTER);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

	@Override
	protected SubscriptionAdapter createAdapter() {
		return new SubscriberAdapter();
	}

	private class SubscriberAdapter extends ExploreSuggestedSupportFragment.SubscriptionAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Only the last row triggers loading, and only while the cursor has a positive next
	        // index and no request is pending. For example, with 30 rows, drawing position 29
	        // sends one request from the cursor's next index, and drawing it again before the
	        // reply sends nothing.
	        if (position == getCount()-1 && cursor.getNextIndex() > 0 && !pageRequested) {
	            pageRequested = true;
	            sendRequest(cursor.getNextIndex());
	        }
	        return super.getView(position, convertView, parent);
		}
	}
}
