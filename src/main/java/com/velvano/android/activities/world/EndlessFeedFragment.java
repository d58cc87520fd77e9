/*
 * Shows an endless list of world messages that loads more pages as the user reaches the end. Pages
 * are requested from TapvoxClientService with the fragment's clientAction; replies come back as
 * broadcasts, and the receiver appends each page to the shared WorldMessageCursor and stores the
 * paging cursor for the next request. The adapter's bindView asks for the next page when the last
 * row is bound, using lastRequestedIndex to send each page request once. The loading footer is
 * removed when a page comes back empty or the paging cursor's next index is 0. The receiver is
 * registered only between onStart and onStop, and tapping a row replaces the container with a
 * replies fragment.
 */
package com.velvano.android.activities.world;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.WorldMessage;

public class EndlessFeedFragment extends ListFragment {
	/**
	 * Fragment found or added under the tag "support"; it fills each row's message views in
	 * bindView.
	 */
	private FeedSupportFragment support;
	private FeedAdapter adapter;
	protected int containerId;
	/**
	 * Used both as the action of page requests and as the action the receiver matches on replies.
	 */
	protected String clientAction;
	/**
	 * Number of messages asked for in each page request.
	 */
	public static final int PAGE_SIZE = 30;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		
			// Broadcasts for other actions are ignored; a reply for this action that carries the
			// failure category goes to the else branch.
			if (intent.getAction().equals(clientAction) && !intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure")) {
		
				PagedFeed feed = intent.getParcelableExtra("feed");

				// If no messages were returned,
				// we reached the end of the feed, remove loading view.
				if (feed.getResults().isEmpty()) {
					getListView().removeFooterView(loadingFooter);
				}
				// Results are appended, then setCursor stores the paging position whose next index
				// bindView uses for the following request.
				cursor.addMessages(feed.getResults());
				cursor.setCursor(feed.getCursor());
			} else if (intent.getAction().equals(clientAction)) {
				// A failed page may be requested again when the last row is bound.
				lastRequestedIndex = -1;
			}
		}
	};
	
	/**
	 * Created with the fragment, not the view, so the adapter made in each onViewCreated wraps the
	 * same loaded messages.
	 */
	private WorldMessageCursor cursor = new WorldMessageCursor();
	private View loadingFooter;
	// Start index of the page last requested from bindView, so rebinding does not request it again.
	private long lastRequestedIndex = -1;

	/**
	 * Values go into arguments so onCreate can read them again after the system re-creates the
	 * fragment.
	 */
	public static final EndlessFeedFragment createInstance(int containerId, String clientAction) {
		EndlessFeedFragment frag = new EndlessFeedFragment();

		Bundle args = new Bundle();
		args.putInt("containerId", containerId);
		args.putString("clientAction", clientAction);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Bundle args = getArguments();
		containerId = args.getInt("containerId");
		clientAction = args.getString("clientAction");
		
		FragmentManager fm = getFragmentManager();
		support = (FeedSupportFragment) fm.findFragmentByTag("support");
		// An existing support fragment is reused, so re-creation does not add a second one under
		// the same tag.
		if (support == null) {
			support = new FeedSupportFragment();
			support.setTargetFragment(this, 0);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(support, "support");
			ft.commit();
		}

		// Requests the first page, starting at index 0, each time the fragment is created.
		sendFeedIntent(0);
	}

	protected void sendFeedIntent(long index) {
		TapvoxClientService.sendGetFeedIntent(getActivity(), clientAction, index, PAGE_SIZE);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		ListView listView = getListView();
		
		loadingFooter = creatingLoadingView();
		// The footer is added before setListAdapter, the order older ListView versions require.
		listView.addFooterView(loadingFooter);
		
		adapter = new FeedAdapter(getActivity(), cursor);
		setListAdapter(adapter);
	}
	
	private View creatingLoadingView() {
		return getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so replies are handled only while the
		// fragment is started.
		getActivity().registerReceiver(receiver, TapvoxClientService.INTENT_FILTER);
		// A reply may have been dropped while stopped, so the page may be requested again.
		lastRequestedIndex = -1;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(receiver);
	}

	public Cursor getCursor() {
		return cursor;
	}

	private class FeedAdapter extends CursorAdapter {
		public FeedAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			support.bindMessageViews(view, cursor, false);
			
			WorldMessageCursor messageCursor = (WorldMessageCursor) cursor;
			View layout = view.findViewById(R.id.world_message_layout);
			// column 10 holds the message object itself
			WorldMessage currMessage = (WorldMessage) messageCursor.get(WorldMessageCursor.MESSAGE_OBJECT);
			layout.setOnClickListener(new ClickHandler(currMessage));
			
			// A next index of 0 means there are no more pages. Otherwise, with rows 0 to 29 loaded
			// and next index 30, binding the last row sends a request for 30 and stores it;
			// binding that row again sends nothing until setCursor moves the next index to 60.
			if (messageCursor.getCursor().getNextIndex() == 0) {
				getListView().removeFooterView(loadingFooter);
			} else {
			
				if (cursor.isLast() && messageCursor.getCursor().getNextIndex() != lastRequestedIndex) {
					lastRequestedIndex = messageCursor.getCursor().getNextIndex();
					sendFeedIntent(lastRequestedIndex);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			View view = LayoutInflater.from(context).inflate(R.layout.world_message_row, root, false);
			TextView snippet = (TextView) view.findViewById(R.id.world_message_snippet);
			snippet.setMovementMethod(LinkMovementMethod.getInstance());
			return view;
		}
	}
	
	/**
	 * Holds the message of one row; a click swaps the container's content for that message's
	 * replies and adds the change to the back stack, so Back returns to the feed.
	 */
	private class ClickHandler implements View.OnClickListener {
		private WorldMessage parent;
		public ClickHandler(WorldMessage parent) {
			this.parent = parent;
		}

		@Override
		public void onClick(View v) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The four animations are enter and exit for the forward change, then enter and exit
			// when the back stack is popped.
			ft.setCustomAnimations(R.anim.slide_in_right_anim, R.anim.slide_out_left_anim,
					R.anim.slide_in_left_anim, R.anim.slide_out_right_anim);
			ft.replace(containerId, RepliesFragment.createFragment(parent));
			ft.addToBackStack(null);
			ft.commit();
		}
	}
}
