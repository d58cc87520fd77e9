/*
 * Shows the user's conversations in a pull-to-refresh list backed by ConversationsListAdapter, and
 * keeps them current in three ways: a saved copy plus a network load on start, a manual
 * pull-to-refresh, and local broadcasts when a one-to-one or group conversation changes. After a
 * successful network load, matchHallo fetches app users, drops those already in a one-to-one
 * conversation, and hands them to the adapter with the recipients of hidden conversations.
 * Separately, matchLocalContacts runs a HalloLocalContactsMatcher built from the session and the
 * Twitter and Facebook clients, and reruns it when either network connects. Receivers are
 * registered in onCreate and unregistered in onDestroy, which also releases the matcher and the
 * conversation source.
 */
package com.velvano.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.android.Facebook;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientNotifications;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloConversationSource;
import com.velvano.android.contactmatching.local.HalloLocalContactsMatcher;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.share.TwitterPoster;
import com.velvano.entity.Contact;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.SkinnyConversation;
import com.velvano.entity.SkinnyOneToOneConversation;
import com.velvano.entity.User;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.activity.RoboListActivity;

import twitter4j.Twitter;

public class ConversationsListActivity extends RoboListActivity {

	/**
	 * Found by R.id.listView; it supplies the pull gesture, the scroll listener and the refresh
	 * indicator that onRefreshComplete stops.
	 */
	protected PullToRefreshListView pullToRefreshView;

	/**
	 * Shared by every callback here; it holds the conversations plus the hallo, hidden and local
	 * lists pushed in by matchHallo and matchLocalContacts, and is paused during flings.
	 */
	protected ConversationsListAdapter listAdapter;

	/**
	 * Replaced on each matchLocalContacts call; onDestroy resets whichever instance is current.
	 */
	protected HalloLocalContactsMatcher localContactsMatcher;
	
	/**
	 * Static, so these maps are shared by every instance of the activity and keep their entries
	 * after it is destroyed.
	 */
	public static HashMap<Long,ArrayList<OneToOneMessage>> oneTooneErrors = new HashMap<Long,ArrayList<OneToOneMessage>>();
	public static HashMap<Long,ArrayList<GroupMessage>> groupErrors = new HashMap<Long,ArrayList<GroupMessage>>();
	/**
	 * Created in onCreate from the current session; every conversation load here, including those
	 * started by the receivers, goes through it, and onDestroy disposes it.
	 */
	protected HalloConversationSource conversationSource;
	
	/**
	 * matchLocalContacts starts matching only while this is true and shouldMatch() also holds.
	 */
	protected boolean validate=true;
	protected static boolean firstLoad=true;


	/**
	 * Reloads conversations when a one-to-one conversation changes; on a failed load the list is
	 * left as it was.
	 */
	private BroadcastReceiver changeOneReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.One2OneConversationModifiedNotification")) {	  
				conversationSource.loadMyConversations(new HalloClientCallback(){

					@SuppressWarnings("unchecked")
					@Override
					protected void completed(boolean success, Object result,
							Throwable ex) {
						if (success){
							final List<SkinnyConversation> myConversations = (List<SkinnyConversation>) result;
							listAdapter.setConversations(myConversations);
						}
					}

				});
			}
		}

	};
	/**
	 * Registered with the shared HALLO_INTENT_FILTER, so the action check picks out
	 * group-conversation and group changes from whatever that filter lets through before
	 * reloading.
	 */
	private BroadcastReceiver changeGroupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.GroupConversationModifiedNotification") ||
					intent.getAction().equals("com.velvano.notifications.GroupModifiedNotification")) {	  
				conversationSource.loadMyConversations(new HalloClientCallback() {

					@SuppressWarnings("unchecked")
					@Override
					protected void completed(boolean success, Object result,
							Throwable ex) {
						if (success){
							final List<SkinnyConversation> myConversations = (List<SkinnyConversation>) result;
							listAdapter.setConversations( myConversations);
						}
					}

				});
			}
		}

	};
	/**
	 * When Facebook or Twitter connects, the current matcher is reset and matchLocalContacts
	 * builds and runs a new one with the clients returned at that moment.
	 */
	private BroadcastReceiver socialNetworkConnectionsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.HalloFacebookConnectedNotification") || intent.getAction().equals("com.velvano.notifications.HalloTwitterConnectedNotification")) {	  
				// Skips the rematch if no matcher has been built yet.
				if(localContactsMatcher!=null){
					localContactsMatcher.reset();
					matchLocalContacts();
				}
			}
		}

	};
	/**
	 * Reacts only to the Twitter connection action, the one its filter registers, and reruns local
	 * matching the same way as the receiver above.
	 */
	private BroadcastReceiver twitterConnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.HalloTwitterConnectedNotification")) {	  
				if(localContactsMatcher!=null){
					localContactsMatcher.reset();
					matchLocalContacts();
				}
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById; the adapter receives the ViewSwitcher
		// with id android.R.id.empty from this layout.
		setContentView(R.layout.conversation_list_activity);
		listAdapter = new ConversationsListAdapter(this, (ViewSwitcher) findViewById(android.R.id.empty));

		// Registered with the local broadcast manager, so only broadcasts sent within this app
		// reach these receivers; all four are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(changeOneReceiver, new IntentFilter("com.velvano.notifications.One2OneConversationModifiedNotification"));
		LocalBroadcastManager.getInstance(this).registerReceiver(changeGroupReceiver, new IntentFilter(HalloClientNotifications.HALLO_INTENT_FILTER));
		LocalBroadcastManager.getInstance(this).registerReceiver(socialNetworkConnectionsReceiver, HalloClientNotifications.HALLO_INTENT_FILTER);
		LocalBroadcastManager.getInstance(this).registerReceiver(twitterConnectedReceiver, new IntentFilter("com.velvano.notifications.HalloTwitterConnectedNotification"));
	
		conversationSource = new HalloConversationSource(
				HalloClientSession.currentSession(), this);

		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.listView);
		
		setListAdapter(listAdapter);
		
		pullToRefreshView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pause the adapter while flinging, refresh once scrolling settles
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					listAdapter.setPaused(true);
				} else {
					// Idle and touch scrolling both land here, so any state other than a fling
					// unpauses the adapter and notifyDataSetChanged rebinds the visible rows.
					listAdapter.setPaused(false);
					listAdapter.notifyDataSetChanged();
				}
				
			}
		});

		// A pull always forces a network load and save; the refresh indicator is stopped on both
		// success and failure.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					final PullToRefreshBase<ListView> refreshView) {
				conversationSource
						.loadAndSaveMyConversations(new HalloClientCallback() {

							@SuppressWarnings("unchecked")
							@Override
							protected void completed(boolean success,
									Object result, Throwable ex) {
								if (success) {
									// onRefreshComplete touches the view, so it is posted to the
									// UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Call onRefreshComplete when the list has been refreshed.
											pullToRefreshView.onRefreshComplete();
										}
									});
									List<SkinnyConversation> myConversations = (List<SkinnyConversation>) result;
									listAdapter
											.setConversations(myConversations);
									// App-user matching runs 750 ms later through
									// delayedMatchHallo, not at once as in onStart.
									delayedMatchHallo();
								} else {
									// On failure the list keeps its current conversations and only
									// a short toast is shown.
									Toast.makeText(
											ConversationsListActivity.this,
											"Network error. Pull to refresh.",
											Toast.LENGTH_SHORT).show();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Call onRefreshComplete when the list has been refreshed.
											pullToRefreshView.onRefreshComplete();
										}
									});
								}
							}
						});

			}
		});

		matchLocalContacts();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeOneReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(socialNetworkConnectionsReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(twitterConnectedReceiver);
		
		// matchLocalContacts, called from onCreate, always assigns localContactsMatcher, so it is
		// non-null here.
		localContactsMatcher.reset();
		conversationSource.dispose();
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// isChild() is true when this activity is embedded in a parent activity; only then is the
		// shared title bar rebuilt with the logo and the search button and its line hidden.
		if(isChild()){

			ViewGroup wrapper = (ViewGroup) getWindow().getContainer().findViewById(R.id.title_component_container);
			wrapper.removeAllViews();

			ImageView logo = new ImageView(this);
			logo.setImageResource(R.drawable.logo);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			// 13 dp converted to pixels for this screen, e.g. 26 px at a density of 2.0; the int
			// cast drops any fraction.
			layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());


			wrapper.addView(logo, layoutParams);	

			getWindow().getContainer().findViewById(R.id.title_search_button_line).setVisibility(View.GONE); 
			ImageButton b2 = (ImageButton)  getWindow().getContainer().findViewById(R.id.title_search_button);
			b2.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		// Nothing loads while the source reports it is up to date; otherwise an empty list first
		// shows the saved copy, while a filled list goes straight to the network.
		if (!conversationSource.isUpToDate()) {
			if(listAdapter.isEmpty()){
				// Disabled until the network load below succeeds, so a manual refresh cannot start
				// while the saved and network loads are running.
				pullToRefreshView.setPullToRefreshEnabled(false);
				conversationSource
				.loadSavedConversation(new HalloClientCallback() {
					@SuppressWarnings("unchecked")
					@Override
					protected void completed(boolean success, Object result,
							Throwable ex) {
						if (success) {
							List<SkinnyConversation> myConversations = (List<SkinnyConversation>) result;
							listAdapter.setConversations(true,
									myConversations);
						}
						
						// The network load runs whether or not the saved copy loaded, so a failed
						// read still ends in a fresh load.
						conversationSource
						.loadAndSaveMyConversations(new HalloClientCallback() {
							@Override
							protected void completed(boolean success,
									Object result, Throwable ex) {
								if (success) {
									List<SkinnyConversation> myConversations = (List<SkinnyConversation>) result;
									listAdapter.setConversations(true,
											myConversations);
									matchHallo();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Re-enabling the pull gesture changes the view, so it
											// is posted to the UI thread.
											pullToRefreshView.setPullToRefreshEnabled(true);
										}
									});
								}
							}
						});
					}
				});
				
			} else {
			// With conversations already shown, only the network load runs; success also reruns
			// matchHallo, failure shows a toast.
			conversationSource
			.loadAndSaveMyConversations(new HalloClientCallback() {
				@SuppressWarnings("unchecked")
				@Override
				protected void completed(boolean success,
						Object result, Throwable ex) {
					if (success) {
						List<SkinnyConversation> myConversations = (List<SkinnyConversation>) result;
						listAdapter.setConversations(true, myConversations);
						matchHallo();
					} else {
						Toast.makeText(
								ConversationsListActivity.this,
								"Network error. Pull to refresh.",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			}

		} 
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	private void delayedMatchHallo(){
		// One-shot Timer: the task cancels it when it fires so its background thread ends, then
		// posts matchHallo to the UI thread.
		final Timer timer = new Timer();
		TimerTask matchHalloTask = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						matchHallo();
					}
				});
			}
		};

		// Fires once, 750 ms after scheduling.
		timer.schedule(matchHalloTask, 750);
	}

	/**
	 * Two chained loads: app users first, then hidden one-to-one conversations; if either fails,
	 * the adapter's hallo and hidden lists are left unchanged.
	 */
	private void matchHallo(){
		HalloAppContactsSource uconSource = new HalloAppContactsSource(
				HalloClientSession.currentSession(), this);
		uconSource.loadMySkinnyUsers(new HalloClientCallback() {

			@SuppressWarnings("unchecked")
			@Override
			protected void completed(boolean success,
					Object result, Throwable ex) {
				if (success) {
					final ArrayList<User> users = (ArrayList<User>) result;
					// Users already in a one-to-one conversation are not suggested again
					for (SkinnyConversation conv : listAdapter.getConversations()) {
						if (conv instanceof SkinnyOneToOneConversation){
							// remove drops the first user equal to what fatten() returns, so this
							// filter depends on User equality; a recipient not in the list leaves
							// it unchanged.
							users.remove(((SkinnyOneToOneConversation) conv).getRecipient().fatten());
						}
					}
					// The filtered users wait until this second load succeeds, then both lists are
					// set together, hidden list first.
					conversationSource.loadMySkinnyHiddenOneToOneConversations(new HalloClientCallback() {
						
						@Override
						protected void completed(boolean success, Object result, Throwable ex) {
							if (success) {
								// Only one-to-one conversations contribute a hidden user; other
								// kinds are skipped.
								ArrayList<User> hiddenUsers = new ArrayList<User>();
								for (SkinnyConversation conv : (ArrayList<SkinnyConversation>) result) {
									if (conv instanceof SkinnyOneToOneConversation){
										hiddenUsers.add(((SkinnyOneToOneConversation) conv).getRecipient().fatten());
									}
								}
								listAdapter.setHiddenList(hiddenUsers);
								listAdapter.setHalloList(users);
							}
						}
					});


					
				}
			}
		});
	}

	/**
	 * Builds a new matcher from the current session and the Twitter and Facebook objects on every
	 * call, replacing the previous one, and starts matching only when shouldMatch() and validate
	 * both hold.
	 */
	private void matchLocalContacts() {

		Twitter twit = TwitterPoster.getTwitterObject();
		Facebook fb = FacebookPoster.getFacebookObject();

		localContactsMatcher = new HalloLocalContactsMatcher(HalloClientSession.currentSession(), twit, fb, ConversationsListActivity.this);
		if (localContactsMatcher.shouldMatch() && validate) {
			localContactsMatcher.setCallback(new HalloLocalContactsMatcher.Callback() {

				@Override
				public void contactsFailedToMatch(Exception ex) {

				}

				@Override
				public void contactsAvailable(ArrayList<Contact> matchedContacts) {
					listAdapter.setLocalList(matchedContacts);
				}
			});

			localContactsMatcher.match();
		}

	}

}
