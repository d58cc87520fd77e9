/*
 * Shows a paged, pull-to-refresh list of world feed messages held in a WorldMessageCursor, and
 * hands row binding and playback to a FeedSupportFragment that it finds or adds under the tag
 * "support". onCreate reads the arguments, sets the date window and starts the first load, whose
 * callback uses the switcher and adapter that onViewCreated creates. More pages are requested when
 * the adapter draws its last row, each moving endDate to the returned cursor's next index.
 * getFeedRefresh restarts from the current time and bumps feedGeneration so that late page results
 * are dropped. The static queueMessages list is merged back into the cursor on refresh and on
 * resume.
 */
package com.velvano.android.activities.world;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloWorldFeedSource;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.WorldMessage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

import roboguice.fragment.RoboListFragment;

public class FeedFeedFragment extends RoboListFragment {

	/**
	 * Number of messages asked for by every load, both in paging and in refresh.
	 */
	public final static Long PAGE_SIZE = 30L;

	private PullToRefreshListView refresh;

	/**
	 * Both values go into the argument bundle so that onCreate can read them back, including when
	 * the framework recreates the fragment.
	 */
	public static final FeedFeedFragment createInstance(int containerId, String clientAction) {
		FeedFeedFragment frag = new FeedFeedFragment();
		Bundle args = new Bundle();
		args.putInt("containerId", containerId);
		args.putString("clientAction", clientAction);
		frag.setArguments(args);
		return frag;
	}

	// Arguments
	protected int containerId;
	protected String clientAction;
	/**
	 * Static, so it is shared by every instance and outlives any one fragment; a message leaves it
	 * once a page returns that message.
	 */
	public static ArrayList<WorldMessage> queueMessages = new ArrayList<WorldMessage>();;
	// End Arguments

	private WorldMessageCursor cursor = new WorldMessageCursor();

	/**
	 * Fixed at the epoch in onCreate and never moved, so every request asks for everything older
	 * than endDate.
	 */
	private Date startDate;

	/**
	 * Starts at the current time and is moved to the cursor's next index after each non-empty
	 * page.
	 */
	private Date endDate;

	private FeedAdapter adapter;

	private View loadingFooter;

	private View loadMoreFooter;

	private ViewSwitcher switcher;

	/**
	 * Set when a page comes back empty, which stops getFeed; only getFeedRefresh clears it.
	 */
	private boolean atEnd = false;

	/**
	 * Keeps getView from starting a second page load while one is in flight; getFeed's callback
	 * clears it, whatever the outcome.
	 */
	private boolean runningCall = false;

	/**
	 * Advanced by each refresh so page loads started before it are ignored when they complete.
	 */
	private int feedGeneration = 0;

	private FeedSupportFragment support;

	private boolean loadedSet = false;

	/**
	 * Opens GroupedReplyListActivity with the tapped message passed as the "parent" extra.
	 */
	private class ClickHandler implements OnClickListener {

		private WorldMessage parent;

		public ClickHandler(WorldMessage message) {
			this.parent = message;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), GroupedReplyListActivity.class);
			Bundle b = new Bundle();
			b.putParcelable("parent", parent);
			intent.putExtras(b);
			getActivity().startActivity(intent);

		}

	}

	private class FeedAdapter extends CursorAdapter {

		/**
		 * True while the list is flinging; bindMessageViews then avoids fetching avatars that are
		 * not already cached.
		 */
		private boolean paused = false;

		public FeedAdapter(Context context, Cursor c) {
			super(context, c);
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The support fragment reads the message from the cursor itself; the lines below only
			// wire the row's click to that message.
			support.bindMessageViews(view, cursor, paused);
			WorldMessageCursor messageCursor = (WorldMessageCursor) cursor;
			View layout = view.findViewById(R.id.world_message_layout);
			WorldMessage message = (WorldMessage) messageCursor.get(WorldMessageCursor.MESSAGE_OBJECT);
			layout.setOnClickListener(new ClickHandler(message));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			View view = LayoutInflater.from(context).inflate(R.layout.world_reply_message_row, root, false);
			TextView snippet = (TextView) view.findViewById(R.id.world_message_snippet);
			snippet.setMovementMethod(LinkMovementMethod.getInstance());
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Drawing the last data row pulls the next page. With 30 rows, position 29 starts a
			// load unless one is running or atEnd is set. The footer is removed before it is added
			// so that it is never attached twice.
			if (position == getCount() - 1 && !atEnd && !runningCall) {
				getCurrentLV().removeFooterView(loadingFooter);
				getCurrentLV().addFooterView(loadingFooter);
				runningCall = true;
				getFeed();
			}

			return super.getView(position, convertView, parent);

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		refresh = (PullToRefreshListView) inflater.inflate(R.layout.pull_to_refresh_standalone, null);
		return refresh;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		containerId = args.getInt("containerId");
		clientAction = args.getString("clientAction");
		startDate = new Date(0);
		endDate = new Date();

		FragmentManager fm = getFragmentManager();
		// Reuses a support fragment that survived recreation so a second one is not added; only a
		// new one gets this fragment as its target.
		support = (FeedSupportFragment) fm.findFragmentByTag("support");
		if (support == null) {
			support = new FeedSupportFragment();
			support.setTargetFragment(this, 0);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(support, "support");
			ft.commit();
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeleteChange,
				new IntentFilter("com.velvano.notifications.WorldMessageDeletedNotification"));
		// The first page load starts before the view exists.
		getFeed();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeleteChange);
		super.onDestroy();
	}

	private BroadcastReceiver messageDeleteChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.velvano.notifications.WorldMessageDeletedNotification")) {
				// A deleted message reloads the first page without showing the pull indicator.
				getFeedRefresh(false);
			}

		}
	};

	protected void getFeed() {
		if (!this.atEnd) {
			// Captured so the callback can tell whether a refresh has happened since this request
			// went out.
			final int generation = feedGeneration;
			HalloWorldFeedSource source = new HalloWorldFeedSource(HalloClientSession.currentSession(), getActivity()
					.getBaseContext());
			source.loadMyWorldFeedMessages(startDate, endDate, PAGE_SIZE, new HalloClientCallback() {

				@Override
				protected void completed(boolean success, Object data, Throwable ex) {
					// Moves the empty view's switcher off its first child as soon as any response
					// arrives, whether it succeeded or not.
					if (switcher.getDisplayedChild() == 0)
						switcher.showNext();
					// A stale page is dropped, but runningCall is still cleared so that scrolling
					// can load again.
					if (generation != feedGeneration) {
						runningCall = false;
						return;
					}
					if (success) {
						PagedFeed feed = (PagedFeed) data;
						if (feed.getResults() != null) {
							if (getActivity() != null) {
								getListView().removeFooterView(loadingFooter);
							}
							// Messages the cursor already holds are removed before the append, so
							// each one appears once; they also leave queueMessages because the
							// feed now returns them.
							if (!cursor.getMessages().isEmpty()) {
								cursor.getMessages().removeAll(feed.getResults());
								queueMessages.removeAll(feed.getResults());
							}
							cursor.addMessages(feed.getResults());
							cursor.setCursor(feed.getCursor());
							adapter.notifyDataSetChanged();

							// A non-empty page moves endDate to the cursor's next index for the
							// next request; an empty page marks the end.
							if (feed.getResults().size() > 0 && !atEnd) {
								endDate = new Date(feed.getCursor().getNextIndex());
							} else
								atEnd = true;
						}
					}
					runningCall = false;
				}
			});
		} else if (getActivity() != null)
			getListView().removeFooterView(loadingFooter);

	}

	/**
	 * Resets the window to the current time and clears atEnd. It neither checks nor sets
	 * runningCall. The cursor is only reset when results arrive, so the old rows stay visible
	 * until then.
	 */
	protected void getFeedRefresh(final boolean fromPull) {
		this.endDate = new Date();
		this.atEnd = false;
		feedGeneration++;
		HalloWorldFeedSource source = new HalloWorldFeedSource(HalloClientSession.currentSession(), getActivity()
				.getBaseContext());
		source.loadMyWorldFeedMessages(startDate, endDate, PAGE_SIZE, new HalloClientCallback() {

			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if (success) {
					PagedFeed feed = (PagedFeed) data;
					if (feed.getResults() != null) {
						cursor.reset();
						if (getActivity() != null) {
							getListView().removeFooterView(loadingFooter);
						}
						cursor.addMessages(feed.getResults());
						cursor.setCursor(feed.getCursor());
						// If there are messages in the queue, need to add them
						// back
						if (!queueMessages.isEmpty()) {
							for (WorldMessage m : queueMessages) {
								if (!cursor.getMessages().contains(m))
									cursor.addMessage(m);
							}
						}
						adapter.notifyDataSetChanged();
						if (feed.getResults().size() > 0) {
							endDate = new Date(feed.getCursor().getNextIndex());
						} else
							atEnd = true;
					}
				}
				// Only a pull-started refresh ends the indicator, and it does so even when the
				// load failed.
				if (fromPull) {
					refresh.onRefreshComplete();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// This ensures that if any messages are saved in the queue, they are
		// added to the cursor
		if (!queueMessages.isEmpty()) {
			for (WorldMessage m : queueMessages) {
				if (!cursor.getMessages().contains(m))
					cursor.addMessage(m);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = getListView();
		// Footers need the activity's inflater, so they are built here. The loading footer is
		// added before setListAdapter, because older ListView versions require footers to be added
		// first.
		loadingFooter = creatingLoadingView();
		loadMoreFooter = getLoadMore();
		listView.addFooterView(loadingFooter);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		adapter = new FeedAdapter(getActivity(), cursor);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatar loads pause during a fling. Any other state rebinds the visible rows so
				// that skipped avatars are loaded.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					adapter.setPaused(true);
				} else {
					adapter.setPaused(false);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});
		setListAdapter(adapter);
		refresh.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getFeedRefresh(true);
			}

		});

		// The empty view is added to the list's parent so it is in the layout; creating it also
		// sets the switcher that getFeed's callback uses.
		View empty = createEmptyView();
		((ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
	}

	private View createEmptyView() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.feed_empty_layout, null);
		switcher = (ViewSwitcher) v.findViewById(android.R.id.empty);
		return v;
	}

	private ListView getCurrentLV() {
		return getListView();
	}

	/**
	 * Tapping this footer swaps it for the loading footer and asks for the next page.
	 */
	private View getLoadMore() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.feedfeed_list, null);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getListView().removeFooterView(loadMoreFooter);
				getListView().addFooterView(loadingFooter);
				getFeed();
			}
		});
		return v;
	}

	private View creatingLoadingView() {
		return getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
	}

	/**
	 * Returns the live cursor the adapter reads, not a copy.
	 */
	public Cursor getCursor() {
		return cursor;
	}

}
