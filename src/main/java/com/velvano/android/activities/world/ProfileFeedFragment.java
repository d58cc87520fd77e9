/*
 * Shows one user's world messages as a paged list, merged with messages held locally in two static
 * lists: queued and failed. Pages come from a user-feed source into a WorldMessageCursor. Messages
 * already in the list that a page contains again are removed first, then the page is appended. A
 * local deletion broadcast either removes one message or, when none is attached, reloads from
 * index 0. On the session user's own profile, onResume merges queued and failed messages; tapping
 * a failed message offers a resend and long-pressing it offers deletion. The first load starts in
 * onCreate, and its callback uses the switcher, adapter and footer that onViewCreated sets up.
 */
package com.velvano.android.activities.world;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserFeedMessagesSource;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class ProfileFeedFragment extends ListFragment {
	/**
	 * Static, so all instances share it. Queued messages are merged into the owner's profile on
	 * resume and dropped when a page that contains them arrives.
	 */
	public static ArrayList<WorldMessage> queueMessages = new ArrayList<WorldMessage>();
	/**
	 * Failed messages, merged into the owner's profile on resume; a successful resend or a delete
	 * removes them.
	 */
	public static ArrayList<WorldMessage> errorMessages = new ArrayList<WorldMessage>();
	
	public static final Long PAGE_SIZE = 30L;
	
	protected int containerId;
	protected String clientAction;
	private User user;
	private FeedSupportFragment support;
	/**
	 * Offset of the next page; set from the returned cursor's next index and reset to 0 on a full
	 * reload.
	 */
	private Long startIndex = 0L;
	
	private WorldMessageCursor cursor = new WorldMessageCursor();
	
	private View loadingFooter;
	private boolean atEnd = false;
	/**
	 * True while a page load is in flight; only a completion that arrives while attached to an
	 * activity clears it.
	 */
	private boolean runningCall = false;
	
	private FeedAdapter adapter;	
  private ViewSwitcher switcher;
  private PullToRefreshListView refresh;
  
  /**
   * The user is passed as a parcelable; onCreate reads it back, and it selects the feed and
   * decides the own-profile checks.
   */
  public static final ProfileFeedFragment createInstance(int containerId, String clientAction, User user) {
		ProfileFeedFragment frag = new ProfileFeedFragment();
		Bundle args = new Bundle();
		args.putInt("containerId", containerId);
		args.putString("clientAction", clientAction);
		args.putParcelable("user", user);
		frag.setArguments(args);
		return frag;
  }

  /**
   * The empty body does not call super, so nothing is written to outState.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);

  	Bundle args = getArguments();
  	containerId = args.getInt("containerId");
  	clientAction = args.getString("clientAction");
  	user = args.getParcelable("user");
    FragmentManager fm = getFragmentManager();
    support = (FeedSupportFragment)fm.findFragmentByTag("support");
    if (support == null) {
      support = new FeedSupportFragment();
      support.setTargetFragment(this, 0);
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(support, "support");
      // Committed only while attached to an activity, and allowed even after state has been saved.
      if(getActivity()!=null)ft.commitAllowingStateLoss();
    }
    // Registered here and unregistered in onDestroy, so the receiver lives as long as the
    // fragment.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageDeleteChange, new IntentFilter("com.velvano.notifications.WorldMessageDeletedNotification"));

  	getFeed();
  }
  
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageDeleteChange);
		super.onDestroy();
	}
	
	private BroadcastReceiver messageDeleteChange = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			if(intent.getAction().equals("com.velvano.notifications.WorldMessageDeletedNotification")){
				WorldMessage wm;
				wm = intent.getParcelableExtra("message");
				if(wm!=null){
					// Removal relies on WorldMessage equality, not identity.
					cursor.getMessages().remove(wm);
					if(adapter!=null)adapter.notifyDataSetChanged();
				}else{
		  			// With no message attached, the list is rebuilt: paging restarts at 0, the end
		  			// flag is cleared and the first page is fetched again.
		  			startIndex=0L;
		  			atEnd = false;
		  			cursor.getMessages().clear();
		  			if(adapter!=null)adapter.notifyDataSetChanged();
		  			getFeed();
		  	  	}
	  	  	}
	  	} 
	};
  
  protected void getFeed() {
		if(!atEnd){
			HalloUserFeedMessagesSource source =
					new HalloUserFeedMessagesSource(user, 
		                  HalloClientSession.currentSession(), getActivity().getBaseContext());
				source.loadFeedMessages(startIndex, PAGE_SIZE, new HalloClientCallback() {

					@Override
					protected void completed(boolean success, Object data, Throwable ex) {
						// Once the fragment is detached, the callback does nothing at all,
						// including leaving runningCall unchanged.
						if(getActivity()!=null){
							// The empty view moves from its first child to the next on the first
							// response, whether or not it succeeded.
							if(switcher.getDisplayedChild() == 0)
								switcher.showNext();
							if(success) {
								// The loading footer is removed only on success.
								getListView().removeFooterView(loadingFooter);
								PagedFeed feed = (PagedFeed)data;
								if(feed.getResults() != null) {
									// Example: a queued message added on resume and also present
									// in this page is removed from the list and the queue, then
									// appended again in page order.
									if(!cursor.getMessages().isEmpty()){
										cursor.getMessages().removeAll(feed.getResults());
										queueMessages.removeAll(feed.getResults());
									}
									cursor.addMessages(feed.getResults());
									cursor.setCursor(feed.getCursor());
									adapter.notifyDataSetChanged();
									// A next index of 0 means the last page.
									if(feed.getCursor().getNextIndex()!=0){
										startIndex=feed.getCursor().getNextIndex();
									}else{
										atEnd = true;
									}
				
								}
							}
							runningCall = false;
						}
					}
	  	});
		}else {
			// At the end, the footer that getView just added is removed and no request is made.
			getListView().removeFooterView(loadingFooter);
		}
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState){
  	super.onViewCreated(view, savedInstanceState);
  	ListView listView = getListView();
  	listView.setDivider(null);
  	listView.setDividerHeight(0);
  	
  	loadingFooter = creatingLoadingView();
  	// The footer is added before the adapter is set on the list.
  	listView.addFooterView(loadingFooter);
  	
  	// The empty view is placed in the list's parent and registered, so it shows while the cursor
  	// has no rows.
  	View empty = createEmptyView();
  	((ViewGroup)getListView().getParent()).addView(empty);
  	getListView().setEmptyView(empty);

  	adapter = new FeedAdapter(getActivity(), cursor);
  	setListAdapter(adapter);
  }
  
	private View createEmptyView() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.profile_empty_view, null);
  	switcher = (ViewSwitcher)v.findViewById(android.R.id.empty);
  	
  	v.findViewById(R.id.conv_empty_feeds).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WorldMessageCreationActivity.class);
				getActivity().startActivity(intent);
			}
		});
  	ImageView iv= (ImageView)v.findViewById(R.id.conv_empty_feeds);
  	// Only on the session user's own profile does the empty image start message creation; on other
  	// profiles the tap listener is cleared.
  	if(user.equals(HalloClientSession.currentSession().getSessionUser())){
  		iv.setImageResource(R.drawable.emptyprofile);
  	}else {
  		iv.setImageResource(R.drawable.emptyotherprofile);
  		v.findViewById(R.id.conv_empty_feeds).setOnClickListener(null);
  	}
  	return v;
	}

  public ListView getCurrentLV(){
  	return getListView();
  }
  
  private View creatingLoadingView(){
  	return getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
  }
  
  @Override
  public  void onResume(){
  	super.onResume();
  	
  	// Queued messages are appended after the loaded ones; the contains check keeps an entry from
  	// being added twice across resumes.
  	if(user.equals(HalloClientSession.currentSession().getSessionUser()) && !queueMessages.isEmpty()){
  		for(WorldMessage m : queueMessages){
  			if(!cursor.getMessages().contains(m)){
  				cursor.addMessage(m);
  			}
  		}
  		
  	}
  	// Failed messages are merged the same way, but only on the owner's profile.
  	if(user.equals(HalloClientSession.currentSession().getSessionUser())){
  		for(WorldMessage m : errorMessages){
  			if(!cursor.getMessages().contains(m)){
  				cursor.addMessage(m);
  			}
  		}
  		
  	}
  	// One notification covers both merges.
  	adapter.notifyDataSetChanged();  
  }

	public Cursor getCursor() {
    return cursor;
  }

	private class ClickHandler implements View.OnClickListener{
		private WorldMessage parent;
		
		public ClickHandler(WorldMessage parent) {
			this.parent = parent;
		}
		
		@Override
		public void onClick(View v) {
			// A failed message offers a resend instead of opening replies.
			if(parent.getIsError()){
				new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Try Again")
					.setMessage("Your message was not sent. Tap Try Again to send this message.")
					.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
			  		@Override
						public void onClick(DialogInterface dialog, int which) {
			  			
							HalloWorldMessagesSource msource = new HalloWorldMessagesSource(HalloClientSession.currentSession(), getActivity());
							
							try {
					  			// Exceptions thrown while starting the post are ignored, and the
					  			// dialog is dismissed either way.
					  			msource.postWorldMessage(parent, new HalloClientCallback() {
									@Override
										protected void completed(boolean success, Object data,Throwable ex) {
										// on success the failed copy is replaced by the posted message
										if(success){
											WorldMessage msg = (WorldMessage) data;
											errorMessages.remove(parent);
											cursor.removeMessage(parent);
											cursor.addMessage(msg);
								  			adapter.notifyDataSetChanged();
								  		}
									}
								});
					  		} catch (Exception e) {}
		  		
			  			dialog.dismiss();
						}
						})
				.setNegativeButton("Cancel", null)
				.show();
			}else {
				Intent intent = new Intent(getActivity(), GroupedReplyListActivity.class);
				Bundle b =  new Bundle();
				b.putParcelable("parent", parent);
				intent.putExtras(b);
				getActivity().startActivity(intent);
			}
		}
  }
	  
  /**
   * Like the popular feed's adapter but never paused, with a long-press delete added for failed
   * messages.
   */
  private class FeedAdapter extends CursorAdapter{
  	
	  public FeedAdapter(Context context, Cursor c) {
			super(context, c);
		}
	  
	  @Override
	  public void bindView(View view, Context context, Cursor cursor) {
		  support.bindMessageViews(view, cursor, false);
	  	final WorldMessageCursor messageCursor = (WorldMessageCursor)cursor;
	  	final View layout = view.findViewById(R.id.world_message_layout);
	  	// column 10 holds the message object itself
	  	final WorldMessage message = (WorldMessage) messageCursor.get(WorldMessageCursor.MESSAGE_OBJECT);
	  	layout.setOnClickListener(new ClickHandler(message));
	  	// A long press on a failed message is consumed. For other messages it is left unconsumed,
	  	// so the touch can still end in the click handler.
	  	layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(message.getIsError()){
						new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Delete Message")
							.setMessage("Delete this message?")
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					  		@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removing the message from the static error list as well
									// keeps a later onResume from adding it back.
									errorMessages.remove(message);
									messageCursor.removeMessage(message);
								}
								})
							.setNegativeButton("Cancel", null)
							.show();
					}
					return message.getIsError();
				}
			});
	  	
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
	  	// Last row requested with more pages left and no load running starts the next page.
	  	if(position == getCount()-1 && !atEnd && !runningCall){
	  		// The footer is removed before it is added, so the list never holds it twice.
	  		getCurrentLV().removeFooterView(loadingFooter);
	  		getCurrentLV().addFooterView(loadingFooter);
	  		runningCall = true;
	  		getFeed();
	  	}
			
	  	return super.getView(position, convertView, parent);
	  }
	  
	}

}
