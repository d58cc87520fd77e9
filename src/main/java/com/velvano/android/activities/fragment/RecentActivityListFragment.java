/*
 * Shows the signed-in user's recent activity notifications in a pull-to-refresh list. onCreate
 * builds the image worker and the adapter and starts the first page load through getFeed.
 * onViewCreated connects the pull gesture to getFeedRefresh, which starts again from index zero
 * and replaces the list contents. Both loaders write into the adapter's live list and move
 * nextIndex forward using the server cursor. The text of each row comes from getMessageForType and
 * its tap action from getListenerForType, both chosen by notification type, and tapping a row's
 * avatar opens the actor's profile.
 */
package com.velvano.android.activities.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.NotificationsTabs;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloActivityNotificationsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.PagedRecentActivities;
import com.velvano.entity.RecentActivity;
import com.velvano.entity.WorldMessage;
import com.velvano.notifications.TapVoxNotificationType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;

/**
 * The fragment for the notification screen.
 */
public class RecentActivityListFragment extends RoboListFragment {

	/**
	 * Number of notifications requested in each load call.
	 */
	private static final Long PAGE_SIZE = 30L;
	private RecentActivityAdapter adapter;
	/**
	 * Index of the next page to request; starts at 0, is reset to 0 by getFeedRefresh, and is
	 * replaced by the cursor's next index after each successful load that returns results.
	 */
	private Long nextIndex = 0L;
	private HalloImageWorker iWork;
	/**
	 * Root view from onCreateView, kept so onViewCreated can attach the refresh listener and the
	 * refresh callback can stop the indicator.
	 */
	private PullToRefreshListView refresh;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		refresh= (PullToRefreshListView)inflater.inflate(R.layout.pull_to_refresh_standalone, null);
		return refresh;
	}
	
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Created before the adapter so that every row bound by getView already has an image loader.
	iWork= new HalloImageWorker(getActivity());
	adapter = new RecentActivityAdapter();
	setListAdapter(adapter);
	// Starts loading while the view does not exist yet; the callback only touches the adapter,
	// which setListAdapter has already installed.
	getFeed();
}
	
	
	@Override
public void onResume() {
		// Needs a view with id title_text in the host activity's layout; if there is none,
		// findViewById returns null and setText throws.
		TextView titleLabel = (TextView) getActivity().findViewById(
				R.id.title_text);
		titleLabel.setText("Notifications");
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A pull gesture reloads from the first page instead of appending the next one.
		refresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView){
				getFeedRefresh();
			}
		});
		
		
			// The placeholder is added to the list's parent so it is on screen, and setEmptyView
			// shows it only while the adapter count is 0. This covers the wait before the first
			// load and also a load that fails or brings nothing.
			View empty = createEmptyView();
			((ViewGroup) getListView().getParent()).addView(empty);
			getListView().setEmptyView(empty);
			// Draws a one-pixel divider in the app's light gray between rows.
			getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.tapvox_lightgray4)));
			getListView().setDividerHeight(1);
		
	}

	/**
	 * Builds the placeholder from the subs_like_list layout, with loading text and an image.
	 */
	private View createEmptyView() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.subs_like_list, null);
		TextView t = (TextView)v.findViewById(R.id.empty_list_text);
		t.setText("Loading Notifications");
		
		ImageView emptyView = (ImageView)v.findViewById(R.id.conv_empty_message);
		emptyView.setImageResource(R.drawable.emptyrequests);
		return v;
	}

	/**
	 * Backs the list with one ArrayList that the loaders change directly through getActivities;
	 * each change is followed by notifyDataSetChanged. Item ids are simply positions.
	 */
	private class RecentActivityAdapter extends BaseAdapter {

		ArrayList<RecentActivity> activities = new ArrayList<RecentActivity>();


		@Override
		public int getCount() {
			return activities.size();
		}

		@Override
		public Object getItem(int pos) {
			return activities.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Returns the live list, so changes made by callers appear only after
		 * notifyDataSetChanged.
		 */
		public ArrayList<RecentActivity> getActivities() {
			return activities;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Final so the click listeners created below can capture the item for this position.
			final RecentActivity reAct = activities.get(position);

			// A recycled row is reused as it is; a new one is inflated only when the list has none
			// to give.
			if (convertView == null) {
				// inflate the layout
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.recent_activity_row,
						null);
			}

			TextView mex = (TextView) convertView
					.findViewById(R.id.recent_activity_message_view);
			mex.setText(getMessageForType(reAct));
			ImageView actor_img = (ImageView) convertView
					.findViewById(R.id.recent_activity_actor_image);
			// The avatar address is built from the actor by ImageUtils.getPathUrl and handed to
			// the worker together with the target view.
			iWork.loadImage(ImageUtils.getPathUrl(reAct.getActor()), actor_img);
			// A new listener is set on every bind, replacing the one left by the item a recycled
			// row showed before.
			actor_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecentActivityListFragment.this
							.getActivity(), ProfileStandaloneActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("user", reAct.getActor());
					intent.putExtras(b);
					// If the profile activity is already in the task, the activities above it are
					// cleared and it receives this intent instead of a new copy being stacked. The
					// row-tap path in getListenerForType does not set this flag.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}
			});

			// Can be null for types without an action, which also removes a listener left on a
			// recycled row.
			convertView.setOnClickListener(getListenerForType(reAct));

			return convertView;
		}

	}

	/**
	 * Requests PAGE_SIZE items starting at nextIndex. On success with results, they are inserted
	 * at index 0, above the rows already shown. A failure or null results leave both the list and
	 * nextIndex unchanged.
	 */
	protected void getFeed() {
		HalloActivityNotificationsSource source = new HalloActivityNotificationsSource(
				HalloClientSession.currentSession(), this.getActivity()
						.getBaseContext());
		source.loadMyRecentActivityNotifications(nextIndex, PAGE_SIZE,
				new HalloClientCallback() {

					@Override
					protected void completed(boolean success, Object data,
							Throwable ex) {

						if (success) {
							// On success the payload is expected to be a PagedRecentActivities;
							// any other type would throw ClassCastException here.
							PagedRecentActivities acts = (PagedRecentActivities) data;
							if (acts.getResults() != null) {
								adapter.getActivities()
										.addAll(0, acts.getResults());
								adapter.notifyDataSetChanged();
								// Following loads start where the server's cursor says this page
								// ended.
								nextIndex = acts.getCursor().getNextIndex();
							}
						}
					}
				});

	}

	/**
	 * Sets nextIndex to 0 before the request so that the first page is fetched again. On success
	 * the list is cleared and refilled with that page, so rows are not duplicated.
	 */
	protected void getFeedRefresh() {
		
		nextIndex = 0L;
		HalloActivityNotificationsSource source = new HalloActivityNotificationsSource(
				HalloClientSession.currentSession(), this.getActivity()
						.getBaseContext());
		source.loadMyRecentActivityNotifications(nextIndex, PAGE_SIZE,
				new HalloClientCallback() {

					@Override
					protected void completed(boolean success, Object data,
							Throwable ex) {

						if (success) {
							PagedRecentActivities acts = (PagedRecentActivities) data;
							if (acts.getResults() != null) {
								adapter.getActivities().clear();
								adapter.notifyDataSetChanged();
								adapter.getActivities()
										.addAll(0, acts.getResults());
								adapter.notifyDataSetChanged();
								nextIndex = acts.getCursor().getNextIndex();
							}
						}
						// stop the pull-to-refresh indicator whatever the outcome
						refresh.onRefreshComplete();
					}
				});

	}

	/**
	 * Chooses a tap action by notification type. Follow, connection and "friend joined" types open
	 * the actor's profile, a connection request switches the host's tab, and reply, like and
	 * mention open the message thread. Any other type, including one-to-one messages, returns
	 * null. compareTo returning 0 on an enum means the two constants are the same.
	 */
	private View.OnClickListener getListenerForType(final RecentActivity act) {
		View.OnClickListener listener = null;
		TapVoxNotificationType type = act.getNotificationType();

		if (type.compareTo(TapVoxNotificationType.NEW_SUBSCRIBER) == 0
				|| type.compareTo(TapVoxNotificationType.NEW_CONNECTION) == 0
				|| type.compareTo(TapVoxNotificationType.NEW_ADDRESS_BOOK_CONTACT_JOINED) == 0
				|| type.compareTo(TapVoxNotificationType.NEW_FACEBOOK_FRIEND_JOINED) == 0
				|| type.compareTo(TapVoxNotificationType.NEW_TWITTER_FRIEND_JOINED) == 0) {
			listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecentActivityListFragment.this
							.getActivity(), ProfileStandaloneActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("user", act.getActor());
					intent.putExtras(b);

					startActivity(intent);

				}
			};
		} else if (type
				.compareTo(TapVoxNotificationType.NEW_CONNECTION_REQUEST) == 0) {

			// Casts the host to NotificationsTabs, so this action works only when the fragment
			// sits inside that activity; any other host throws ClassCastException on tap.
			listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((NotificationsTabs) getActivity()).switchTab();

				}
			};

		} else if (type.compareTo(TapVoxNotificationType.NEW_REPLY) == 0
				|| type.compareTo(TapVoxNotificationType.NEW_LIKE) == 0
				|| type.compareTo(TapVoxNotificationType.NEW_MENTION) == 0) {

			listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(),
							GroupedReplyListActivity.class);
					Bundle b = new Bundle();
					// The notification's target message is passed under the key "parent" for the
					// reply thread screen.
					WorldMessage msg = act.getMessageTarget();
					b.putParcelable("parent", msg);
					intent.putExtras(b);
					startActivity(intent);

				}
			};

		}

		return listener;
	}

	private static CharSequence getMessageForType(RecentActivity act) {
		CharSequence sequence;
		TapVoxNotificationType type = act.getNotificationType();

		if (type.compareTo(TapVoxNotificationType.NEW_ONE_TO_ONE_MESSAGE) == 0) {

			SpannableString spanStr = new SpannableString("@"
					+ act.getActor().getUserName());
			// The span covers all of spanStr, from 0 to its length, with no flags.
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					" sent you a personal message");
			// TextUtils.concat keeps the spans of its parts, so the color stays on the name only.
			sequence = TextUtils.concat(spanStr, normStr);

		}

		else if (type.compareTo(TapVoxNotificationType.NEW_MENTION) == 0) {

			// In the mention, like and reply branches the colored part is the trailing "audio
			// post", and the actor's name stays plain.
			SpannableString spanStr = new SpannableString("audio post");
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString("@"
					+ act.getActor().getUserName() + " mentioned you in an ");
			sequence = TextUtils.concat(normStr, spanStr);

		} else if (type.compareTo(TapVoxNotificationType.NEW_SUBSCRIBER) == 0) {

			SpannableString spanStr = new SpannableString("@"
					+ act.getActor().getUserName());
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					" is now following you");
			sequence = TextUtils.concat(spanStr, normStr);
		}

		else if (type.compareTo(TapVoxNotificationType.NEW_CONNECTION_REQUEST) == 0) {

			SpannableString spanStr = new SpannableString("@"
					+ act.getActor().getUserName());
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					" sent you a friend request");
			sequence = TextUtils.concat(spanStr, normStr);
		}

		else if (type.compareTo(TapVoxNotificationType.NEW_CONNECTION) == 0) {

			SpannableString spanStr = new SpannableString("@"
					+ act.getActor().getUserName());
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					" approved your friend request");
			sequence = TextUtils.concat(spanStr, normStr);

		}

		else if (type.compareTo(TapVoxNotificationType.NEW_LIKE) == 0) {

			SpannableString spanStr = new SpannableString("audio post");
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString("@"
					+ act.getActor().getUserName() + " liked your ");
			sequence = TextUtils.concat(normStr, spanStr);

		} else if (type.compareTo(TapVoxNotificationType.NEW_REPLY) == 0) {

			SpannableString spanStr = new SpannableString("audio post");
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString("@"
					+ act.getActor().getUserName() + " replied to your ");
			sequence = TextUtils.concat(normStr, spanStr);

		} else if (type
				.compareTo(TapVoxNotificationType.NEW_ADDRESS_BOOK_CONTACT_JOINED) == 0) {

			// The address-book and Facebook branches use the displayed name without "@", while the
			// Twitter branch uses "@" plus the user name.
			SpannableString spanStr = new SpannableString(act.getActor()
					.getDisplayedName());
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					"Your address book contact ");
			SpannableString normStr2 = new SpannableString(" just joined Hallo");
			sequence = TextUtils.concat(normStr, spanStr, normStr2);

		} else if (type
				.compareTo(TapVoxNotificationType.NEW_FACEBOOK_FRIEND_JOINED) == 0) {

			SpannableString spanStr = new SpannableString(act.getActor()
					.getDisplayedName());
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					"Your Facebook friend ");
			SpannableString normStr2 = new SpannableString(" just joined Hallo");
			sequence = TextUtils.concat(normStr, spanStr, normStr2);

		} else if (type
				.compareTo(TapVoxNotificationType.NEW_TWITTER_FRIEND_JOINED) == 0) {

			SpannableString spanStr = new SpannableString("@"
					+ act.getActor().getUserName());
			spanStr.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3397d7")),
					0 /* start */, spanStr.length() /* end */, 0 /* flags */);
			SpannableString normStr = new SpannableString(
					"Your Twitter friend ");
			SpannableString normStr2 = new SpannableString(" just joined Hallo");
			sequence = TextUtils.concat(normStr, spanStr, normStr2);

		}

		else {

			// Fallback text for any type not handled above, with no coloring.
			sequence = new SpannableString("No notification available");
		}

		return sequence;

	}

}
