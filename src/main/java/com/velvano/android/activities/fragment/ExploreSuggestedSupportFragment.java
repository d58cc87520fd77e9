/*
 * Shows a list of users, each row with the user's name, username, avatar and a subscribe or
 * subscribed button, and keeps those rows current. The SubscriptionAdapter owns the user list,
 * which callers fill through addUsers, addUser or setUsers. Local broadcasts for subscribing and
 * unsubscribing swap the matching user into the list, so the row redraws with the new status.
 * Button clicks only send the request and ignore its result, so row changes come from those
 * broadcasts. While the list flings, rows show only avatars already in the image cache.
 */
package com.velvano.android.activities.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloSubscriptionsSource;
import com.velvano.android.media.ImageCacheFragment;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.Subscription;
import com.velvano.entity.SubscriptionStatus;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment listing suggested users with buttons to subscribe to them.
 *
 */
public class ExploreSuggestedSupportFragment extends ListFragment {

	public static final int PAGE_SIZE = 30;
	protected SubscriptionAdapter adapter;
	private HalloImageWorker iWork;
	protected View loadingFooter = null;
	private User me;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Held for the whole fragment life and compared with each row's user to hide both buttons
		// on the user's own row.
		me = HalloClientSession.currentSession().getSessionUser();

		iWork = new HalloImageWorker(getActivity());

        // Both receivers stay registered from here until onDestroy, so the list follows
        // subscription changes made on other screens while this fragment exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subReceiver, new IntentFilter("com.velvano.notifications.SubscribedToUserNotification"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unsubReceiver, new IntentFilter("com.velvano.notifications.UnsubscribedFromUserNotification"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unsubReceiver);

		super.onDestroy();
	}


	private BroadcastReceiver subReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.SubscribedToUserNotification")){
				// The extra is a Subscription, and its user carries the new status that getView
				// reads to choose which button to show.
				Subscription s = intent.getParcelableExtra("subscription");
				User u = s.getUser();
				adapter.update(u);
			}
		}
	};

	private BroadcastReceiver unsubReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.UnsubscribedFromUserNotification")){
				Subscription s = (Subscription)intent.getParcelableExtra("subscription");
				User u = s.getUser();
				adapter.update(u);
			}
		}
	};


	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		adapter = createAdapter();

		// Inflated with no parent, so the row takes its size from the list once it is added as a
		// footer.
		loadingFooter = getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);

		// The footer is added before setListAdapter because older ListView versions only accept
		// footers before an adapter is set.
		getListView().addFooterView(loadingFooter);
		getListView().setDivider(getResources().getDrawable(R.drawable.contactline));
		setListAdapter(adapter);


		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// A fling pauses avatar loading. Any other state (idle or touch scrolling) resumes
				// it, and notifyDataSetChanged rebinds the visible rows so avatars skipped during
				// the fling get loaded.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					adapter.setPaused(true);
				}else {
					adapter.setPaused(false);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
	}

	/**
	 * Overridable factory, so a subclass can supply its own SubscriptionAdapter.
	 */
	protected SubscriptionAdapter createAdapter() {
		return new SubscriptionAdapter();

	}

	public class SubscriptionAdapter extends BaseAdapter implements ImageCacheFragment.ImageLoadCallback {



		/**
		 * Every read and change of the list goes through these methods. Each change calls
		 * notifyDataSetChanged so the ListView rebinds its rows.
		 */
		private List<User> users = new ArrayList<User>();
		protected boolean paused = false;

		public void setPaused(boolean paused) {
			this.paused = paused;
		}
		public void addUsers(List<User> moreUsers) {
			if(moreUsers != null){
				users.addAll(moreUsers);
			}
			notifyDataSetChanged();
		}

		public void addUser(User moreUser) {
			if(moreUser != null){
				users.add(moreUser);
			}
			notifyDataSetChanged();
		}

		public void setUsers(List<User> newUsers){
			// The given list is kept as is, not copied, so later adds and updates work on the
			// caller's list.
			users = newUsers;
			notifyDataSetChanged();
		}


		public void update(User thatUser) {
			// The lookup relies on User.equals, so an updated copy of a user can replace the old
			// entry. For example, with [A, B, C] and a new B that equals B, the index is 1, B is
			// removed and the new B goes back in at index 1, keeping its row position. A user not
			// in the list leaves it unchanged.
			int sPos = users.indexOf(thatUser);
			if (sPos>=0) {
				users.remove(sPos);
				users.add(sPos, thatUser);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are user ids, which is what hasStableIds promises the ListView.
			return getItem(position).getId();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view and listener below is reset on each bind rather
			// than only when the row is first inflated.
			View row = convertView;
			if(row == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				row = inflater.inflate(R.layout.world_subscription_row, parent, false);
			}

			ImageView image = (ImageView) row.findViewById(R.id.world_subscription_image);
			TextView nameView = (TextView) row.findViewById(R.id.world_subscription_user);
			TextView usernameView = (TextView) row.findViewById(R.id.world_subscription_username);

			View subscribeButton = row.findViewById(R.id.world_subscription_subscribe_button);
			View subscribedButton = row.findViewById(R.id.world_subscription_subscribed_button);
			
			final User subscribedUser = getItem(position);

			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rechecks against the current session user at click time. Tapping your own
					// avatar opens nothing.
					if(!subscribedUser.equals(HalloClientSession.currentSession().getSessionUser())){
						Intent invite = new Intent(getActivity(), ProfileStandaloneActivity.class);
						Bundle b = new Bundle();
						b.putParcelable("user", subscribedUser);
						invite.putExtras(b);
						startActivity(invite);
					}
				}
			});
			
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//open the profile of this user
					if(!subscribedUser.equals(HalloClientSession.currentSession().getSessionUser())){
						Intent invite = new Intent(getActivity(), ProfileStandaloneActivity.class);
						Bundle b = new Bundle();
						b.putParcelable("user", subscribedUser);
						invite.putExtras(b);
						startActivity(invite);
					}
				}
			});

			// One handler serves both buttons, and its onClick picks subscribe or unsubscribe from
			// the clicked view's id.
			ClickHandler handler = new ClickHandler(subscribedUser);
			subscribeButton.setOnClickListener(handler);
			subscribedButton.setOnClickListener(handler);
			
			// INVISIBLE rather than GONE keeps the button space, so names line up across rows. The
			// user's own row hides both buttons, a SUBSCRIBED user shows the subscribed button,
			// and any other status shows the subscribe button.
			if(subscribedUser.equals(me)){
				subscribeButton.setVisibility(View.INVISIBLE);
				subscribedButton.setVisibility(View.INVISIBLE);
			} else {
				
				boolean isSubscribed = (subscribedUser.getSubscriptionStatus() == SubscriptionStatus.SUBSCRIBED);
				if (isSubscribed) {
					subscribeButton.setVisibility(View.INVISIBLE);
					subscribedButton.setVisibility(View.VISIBLE);
				} else {
					subscribeButton.setVisibility(View.VISIBLE);
					subscribedButton.setVisibility(View.INVISIBLE);
				}
			}

			if(!paused){

				iWork.loadImage(ImageUtils.getPathUrl(subscribedUser), image);

			}else{

				// While paused, only avatars already in the cache are loaded. Otherwise the image
				// is cleared so a recycled row does not keep the previous user's avatar.
				if(iWork.hasKey(ImageUtils.getPathUrl(subscribedUser))){
					iWork.loadImage(ImageUtils.getPathUrl(subscribedUser), image);

				}else{
					image.setImageResource(android.R.color.transparent);
				}
			}

			nameView.setText(String.format("%s %s", subscribedUser.getFirstName(),
					subscribedUser.getLastName()));
			usernameView.setText(subscribedUser.getUserName());

			return row;
		}

		@Override
		public void imageLoaded(Bitmap bitmap) {
			// Redraws the list when an image finishes loading so it appears in its row.
			notifyDataSetChanged();
		}
		
		private class ClickHandler implements View.OnClickListener {
			
			private User user;
			
			public ClickHandler(User user){
				this.user = user;
			}

			@Override
			public void onClick(View v) {
				// A new subscriptions source is built on every click, tied to the fragment's user
				// and the current session.
				HalloSubscriptionsSource subsSource = new HalloSubscriptionsSource(me, HalloClientSession.currentSession(), getActivity().getBaseContext());
				switch(v.getId()){
				case R.id.world_subscription_subscribe_button:
					subsSource.subscribeMeToUser(user, new HalloClientCallback() {

						@Override
						protected void completed(boolean result, Object source, Throwable error) {}
					});
					break;
				case R.id.world_subscription_subscribed_button:
					subsSource.unsubscribeMeFromUser(user, new HalloClientCallback() {

						@Override
						protected void completed(boolean result, Object source, Throwable error) {}
					});
					break;
				}
			}
		}
	}
}
