/*
 * Shows users suggested during signup under a header, with the click handling removed from each
 * row's image. onActivityCreated adds the header, pauses the adapter while the list is flung, runs
 * the superclass setup and then sends one request. sendRequest creates a suggested-users source
 * and asks for up to PAGE_SIZE users. The callback keeps the cursor and appends the users on
 * success, and it removes the loading footer whether the load succeeded or not.
 */
package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloSuggestedUsersSource;
import com.velvano.entity.CursorEntity;
import com.velvano.entity.PagedUsers;

public class SignupSuggestedFragment extends ExploreSuggestedSupportFragment {
    public final static Long PAGE_SIZE = 100L;

    public static SignupSuggestedFragment createInstance() {
        SignupSuggestedFragment frag = new SignupSuggestedFragment();
        return frag;
    }

    private CursorEntity cursor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The header is added before the superclass setup and before any users arrive, so it sits
        // above every user row.
        getListView().addHeaderView(createHeader());
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == 2) { // SCROLL_STATE_FLING
                    adapter.setPaused(true);
                } else {
                    // Any other state, idle or touch scrolling, resumes the adapter and redraws
                    // the rows so rows drawn while it was paused are refreshed.
                    adapter.setPaused(false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        super.onActivityCreated(savedInstanceState);
        sendRequest(0L);
    }

    private View createHeader() {
        return getActivity().getLayoutInflater().inflate(R.layout.suggested_users_header, null);
    }

    public void sendRequest(long startIndex) {
        HalloSuggestedUsersSource source = new HalloSuggestedUsersSource(HalloClientSession.currentSession(),
                getActivity());
        source.loadSuggestedUsers(true, 0L, PAGE_SIZE, new HalloClientCallback() {

            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (success) {
                    // On success the data is a PagedUsers; its cursor is kept in the field and its
                    // users are appended to the adapter.
                    PagedUsers subs = (PagedUsers) data;
                    cursor = subs.getCursor();
                    adapter.addUsers(subs.getResults());

                }
                // The footer is removed on failure too, so the loading row does not stay after an
                // error.
                getListView().removeFooterView(loadingFooter);
            }
        });
    }

    @Override
    protected SubscriptionAdapter createAdapter() {
        return new SubscriberAdapter();
    }

    private class SubscriberAdapter extends ExploreSuggestedSupportFragment.SubscriptionAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Done on every row, recycled ones included, so tapping the image does nothing; the
            // rest of the superclass row is unchanged.
            v.findViewById(R.id.world_subscription_image).setOnClickListener(null);
            return v;
        }
    }
}
