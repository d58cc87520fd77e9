/*
 * Shows one world message with its replies, loads those replies in pages, and offers reply, like,
 * share and report or delete actions. onCreate reads the "parent" extra, and if that message has a
 * parent itself, it keeps it as replyMessage and moves up to its parent. reloadParent fetches a
 * fresh copy from the server and then calls fillView, which shows either a single-reply layout
 * with a "load all" button or the paged list. Paging state (endDate, atEnd, runningCall and the
 * shared cursor) is shared by gatherData, gatherDataPlusReply and the adapter's getView.
 * onActivityResult adds a newly posted reply.
 */
package com.velvano.android.activities.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.android.R;
import com.velvano.android.activities.fragment.FacebookShareWorldDialog;
import com.velvano.android.activities.fragment.TwitterShareWorldDialog;
import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloMessageRepliesSource;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.SharePickerItem;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;

import java.util.Date;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * Screen for one world message and its replies; it can be opened on a top-level message or on a
 * single reply.
 */
public class RepliesListActivity extends RoboFragmentActivity {
	
	/**
	 * Reused by the tag "support" when the activity is recreated; it binds message data to row and
	 * header views.
	 */
	private FeedSupportFragment support;
	private HalloWorldMessagesSource worldSource;
	/**
	 * Collects every loaded reply across pages; each RepliesAdapter created in this class wraps
	 * this same instance.
	 */
	private WorldMessageCursor cursor = new WorldMessageCursor();
	
	/**
	 * Upper limit on replies asked for in each loadReplies call.
	 */
	private static final Long PAGE_SIZE = 30L;
	/**
	 * Request code for the reply-creation screen, checked in onActivityResult.
	 */
	private static final int MESSAGE_SENT = 15;
	/**
	 * One footer row, added while a page is loading and removed once it arrives or nothing is
	 * left.
	 */
	private View loadingFooter;
	@InjectView(R.id.world_post_message_like_button)
	private ImageView likeButton;
	@InjectView(R.id.world_post_message_share_button)
	private ImageView shareButton;
	@InjectView(R.id.world_post_message_report_or_delete_button)
	private ImageView reportordeleteButton;
	/**
	 * The lower bound stays at the epoch; endDate starts at now and is moved to the creation time
	 * of the last reply in each page.
	 */
	private Date startDate;
	private Date endDate;
	
	private WorldMessage parentMessage;
	/**
	 * Non-null only when the activity was opened on a reply; it then holds that reply, and
	 * parentMessage holds its parent.
	 */
	private WorldMessage replyMessage = null;
	private RepliesAdapter adapter;
	private ListView listView;
	/**
	 * Set once a page comes back null or empty; after that no further page requests are made.
	 */
	private boolean atEnd = false;
	/**
	 * Set before each page request and cleared in its callback, so getView does not start a second
	 * overlapping load.
	 */
	private boolean runningCall = false;
	private boolean wasReply = false;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Custom title features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
        
        // get parent world message from bundle
        parentMessage = getIntent().getExtras().getParcelable("parent");
        
        FragmentManager fm = getSupportFragmentManager();
    	// Looking the fragment up first avoids adding a second copy after a configuration change.
    	support = (FeedSupportFragment)fm.findFragmentByTag("support");
    	if (support == null) {
    		support = new FeedSupportFragment();
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.add(support, "support");
    		ft.commit();
    	}

    	startDate = new Date(0);
		endDate = new Date();
		
		setContentView(R.layout.world_replies_list);     

        // Applying the custom title layout only works after setContentView has run.
        getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_logo_only);
        
        // Hidden until reloadParent succeeds. If the reload fails, fillView never runs; the user
        // is told and the screen closes.
        this.findViewById(R.id.world_reply_list_window).setVisibility(View.INVISIBLE);
        
        this.worldSource = new HalloWorldMessagesSource(HalloClientSession.currentSession(), this.getBaseContext());
        
        listView = (ListView) findViewById(R.id.world_reply_listView);
        listView.setOnScrollListener(scrollListener);
        
        loadingFooter = creatingLoadingView();
        
        // Example: opening on reply R of message P gives replyMessage = R and parentMessage = P.
        if (parentMessage.getParent() != null)
        {
        	replyMessage = parentMessage;
        	parentMessage = parentMessage.getParent();
        }
        
        reloadParent();
    }
	
	/**
	 * Replaces parentMessage with the server's copy by id before any view is filled, so counts and
	 * the liked state are current.
	 */
	private void reloadParent() {
		this.worldSource.loadMessageForMessageId("" + parentMessage.getId(), new HalloClientCallback() {
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if (success) {
					parentMessage = (WorldMessage)data;
					fillView();
				}
				else {
					Toast toast = Toast.makeText(RepliesListActivity.this, "Failed to load message", Toast.LENGTH_SHORT);
					toast.show();
					RepliesListActivity.this.finish();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MESSAGE_SENT && resultCode == Activity.RESULT_OK) {
			WorldMessage newMessage = data.getExtras().getParcelable("message");
			listView.setVisibility(View.VISIBLE);
			if (adapter != null) {
				cursor.addMessage(newMessage);
				// add reply count by 1
				parentMessage.setReplyCount(parentMessage.getReplyCount() + 1);
				TextView tv = (TextView)findViewById(R.id.reply_list_view).findViewById(R.id.world_message_replies);
				tv.setText(""+parentMessage.getReplyCount());
				adapter.notifyDataSetChanged();
			}
			else { // reply created from single reply view

				findViewById(R.id.world_reply_parent_message).setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.setDividerHeight(0);
				listView.addFooterView(loadingFooter);
				adapter = new RepliesAdapter(this.getBaseContext(), cursor);
				runningCall = true;
				// runningCall is set first so that getView on the new adapter does not start a
				// second load alongside this one.
				gatherDataPlusReply(newMessage);
				listView.setAdapter(adapter);
				findViewById(R.id.load_all_replies).setVisibility(View.GONE);
				
				// add reply count by 1
				parentMessage.setReplyCount(parentMessage.getReplyCount() + 1);
				TextView tv = (TextView)findViewById(R.id.reply_list_view).findViewById(R.id.world_message_replies);
				tv.setText("" + parentMessage.getReplyCount());
			}
		}
	}

	private View creatingLoadingView() {
		return getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
	}
	
	/**
	 * Works like gatherData, but after adding the page it removes m and appends it again, so the
	 * new reply sits after the fetched messages.
	 */
	private void gatherDataPlusReply(final WorldMessage m) {
		if (!atEnd) {
			HalloMessageRepliesSource source = new HalloMessageRepliesSource(parentMessage, HalloClientSession.currentSession(), getBaseContext());
			source.loadReplies(startDate, endDate, PAGE_SIZE, new HalloClientCallback() {
				@Override
				protected void completed(boolean success, Object data, Throwable ex) {
					if (success) {
						PagedFeed feed = (PagedFeed)data;
						listView.removeFooterView(loadingFooter);
						if (feed.getResults() != null) {
							cursor.addMessages(feed.getResults());
							cursor.removeMessage(m);
							cursor.addMessage(m);
							cursor.setCursor(feed.getCursor());
							adapter.notifyDataSetChanged();
							// Example: a page of 30 replies moves endDate to the createdOn of the
							// 30th. An empty page sets atEnd instead.
							if (feed.getResults().size() > 0 && !atEnd)
								endDate = ((WorldMessage)feed.getResults().get(feed.getResults().size() - 1)).getCreatedOn();
							else
								atEnd = true;
						}
						else
						{
							atEnd = true;
						}
					}
					// Cleared even on failure, so reaching the last row again retries the load. A
					// failed call leaves atEnd and the footer unchanged.
					runningCall = false;
				}
			});
		} else {
			// Nothing is left to fetch, so only the footer is removed.
			listView.removeFooterView(loadingFooter);
		}
	}
	
	/**
	 * Requests the next page in the startDate..endDate window, adds it to the shared cursor, and
	 * advances endDate or marks the end.
	 */
	private void gatherData() {
		if (!atEnd) {
			HalloMessageRepliesSource source = new HalloMessageRepliesSource(parentMessage, HalloClientSession.currentSession(), getBaseContext());
			source.loadReplies(startDate, endDate, PAGE_SIZE, new HalloClientCallback() {
				@Override
				protected void completed(boolean success, Object data, Throwable ex) {
					if (success) {
						PagedFeed feed = (PagedFeed)data;
						listView.removeFooterView(loadingFooter);
						if (feed.getResults() != null) {
							cursor.addMessages(feed.getResults());
							cursor.setCursor(feed.getCursor());
							adapter.notifyDataSetChanged();
							if (feed.getResults().size() > 0 && !atEnd)
								endDate = ((WorldMessage)feed.getResults().get(feed.getResults().size() - 1)).getCreatedOn();
							else
								atEnd = true;
						}
						else
						{
							atEnd = true;
						}
					}
					runningCall = false;
				}
			});
		} else {
			listView.removeFooterView(loadingFooter);
		}
	}
	
	/**
	 * Shows the window once the parent has loaded, builds either the single-reply or the list
	 * layout, and wires every action button.
	 */
	private void fillView() {
		findViewById(R.id.world_reply_list_window).setVisibility(View.VISIBLE);
		
		// Single-reply mode: the list is hidden, the parent is bound into the header, and the
		// reply is bound into its own view below it.
		if (replyMessage != null)
		{
			listView.setVisibility(View.GONE);
			// With fewer than 2 replies, the shown reply is the only one, so "load all" is hidden;
			// INVISIBLE keeps its space in the layout.
			if (parentMessage.getReplyCount() < 2)
				findViewById(R.id.load_all_replies).setVisibility(View.INVISIBLE);
			View replyView = findViewById(R.id.world_reply_parent_message);
			replyView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the parent makes the new activity's onCreate treat this reply as
					// the top message and skip the swap.
					replyMessage.setParent(null);
					Intent intent2 = new Intent(getBaseContext(), RepliesListActivity.class);
					Bundle b = new Bundle(); 
					b.putParcelable("parent", replyMessage);
					intent2.putExtras(b);
					startActivity(intent2);
				}
			});
			support.bindMessageViews(findViewById(R.id.reply_list_view), parentMessage, false, this);
			TextView newtv = (TextView)findViewById(R.id.reply_list_view).findViewById(R.id.world_message_snippet);
			newtv.setMovementMethod(LinkMovementMethod.getInstance());
			support.bindMessageViews(replyView, replyMessage, false, this);
		}
		else
		{
			// List mode: the footer is added and the first page is requested before the adapter is
			// attached.
			listView.addFooterView(loadingFooter);
			adapter = new RepliesAdapter(this, cursor);
			runningCall = true;
			gatherData();
			// With no replies, the replies header is hidden.
			if (parentMessage.getReplyCount() == 0) {
				findViewById(R.id.world_replies_replies).setVisibility(View.GONE);
			}
			findViewById(R.id.load_all_replies).setVisibility(View.GONE);
			support.bindMessageViews(findViewById(R.id.reply_list_view), parentMessage, false, this);
			TextView newtv = (TextView)findViewById(R.id.reply_list_view).findViewById(R.id.world_message_snippet);
			newtv.setMovementMethod(LinkMovementMethod.getInstance());
			findViewById(R.id.world_reply_parent_message).setVisibility(View.GONE);
			listView.setAdapter(adapter);
			listView.setDividerHeight(0);
		}
		
		// Replies always target parentMessage, even in single-reply mode; the result comes back to
		// onActivityResult with MESSAGE_SENT.
		findViewById(R.id.world_post_message_reply_button).setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent(getBaseContext(), WorldMessageCreationActivity.class);
        		Bundle b = new Bundle(); 
        		b.putParcelable("parent", parentMessage);
        		b.putBoolean("replyFlag", true);
                intent.putExtras(b);
        		startActivityForResult(intent, MESSAGE_SENT); 
        	}
        });
		
		// Switches the single-reply layout to the full list, using a new adapter over the same
		// cursor, and starts the first page.
		findViewById(R.id.load_all_replies).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				findViewById(R.id.world_reply_parent_message).setVisibility(View.GONE);
				findViewById(R.id.world_replies_replies).setVisibility(View.VISIBLE);
				
				listView.setVisibility(View.VISIBLE);
				listView.setDividerHeight(0);
				listView.addFooterView(loadingFooter);
				
				adapter = new RepliesAdapter(getBaseContext(), cursor);
				runningCall = true;
				gatherData();
				listView.setAdapter(adapter);
			}
		});
		
		// A null liked value is treated as not liked.
		if(parentMessage.getLiked() != null && parentMessage.getLiked())
		{
			likeButton.setImageResource(R.drawable.reply_feedlikeicon_active);
		}
		else
		{
			likeButton.setImageResource(R.drawable.reply_feedlikeicon_inactive);
		}
		
		// The liked flag, the count and the icon change only after the server call succeeds.
		// Example: liked with 5 likes, then unlike succeeds, gives 4 and the inactive icon.
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentMessage.getLiked() == null)
				{
					parentMessage.setLiked(false);
				}
				
				if (parentMessage.getLiked()) {
					worldSource.unlikeWorldMessage(parentMessage, new HalloClientCallback() {						
						@Override
						protected void completed(boolean success, Object data, Throwable ex) {
							if (success)
							{
								parentMessage.setLiked(false);
								parentMessage.setLikeCount(parentMessage.getLikeCount() - 1);
								TextView tv = (TextView)findViewById(R.id.reply_list_view).findViewById(R.id.world_message_likes);
								tv.setText("" + parentMessage.getLikeCount());
								likeButton.setImageResource(R.drawable.reply_feedlikeicon_inactive);
							}
						}
					});
				}
				else {
					worldSource.likeWorldMessage(parentMessage, new HalloClientCallback() {						
						@Override
						protected void completed(boolean success, Object data, Throwable ex) {
							if (success)
							{
								parentMessage.setLiked(true);
								parentMessage.setLikeCount(parentMessage.getLikeCount() + 1);
								TextView tv = (TextView)findViewById(R.id.reply_list_view).findViewById(R.id.world_message_likes);
								tv.setText("" + parentMessage.getLikeCount());
								likeButton.setImageResource(R.drawable.reply_feedlikeicon_active);
							}
						}
					});
				}
			}
		});
		
		// The array order matches the dialog's item index: 0 is Facebook and 1 is Twitter.
		final SharePickerItem[] items = new SharePickerItem[2];
		items[0] = new SharePickerItem("Facebook", R.drawable.facebookshareicon);
		items[1] = new SharePickerItem("Twitter", R.drawable.twittershareicon);
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				final User cuser = HalloClientSession.currentSession().getSessionUser();
				ListAdapter adapter = new SharePickArrayAdapter(
					    v.getContext(),
					    android.R.layout.select_dialog_item,
					    android.R.id.text1,
					    items);

				new AlertDialog.Builder(v.getContext())
					.setTitle("Share with the World")
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// If sharing is not enabled for the chosen service, share settings
							// open instead of the share dialog.
							if(item == 0 && cuser.getFacebookSharingEnabled())
							{
								FacebookShareWorldDialog.createInstance(parentMessage).show(getSupportFragmentManager(), "dialog");
							}
							else if (item == 0)
							{
								Intent intent = new Intent(RepliesListActivity.this, ShareSettingsActivity.class);
								startActivity(intent);
							}
							else if(item == 1 && cuser.getTwitterSharingEnabled())
							{
								TwitterShareWorldDialog.createInstance(parentMessage).show(getSupportFragmentManager(), "dialog");
							}
							else if (item==1)
							{
								Intent intent = new Intent(RepliesListActivity.this, ShareSettingsActivity.class);
								startActivity(intent);
							}
						}
					}).show();
			}
		});

		
		// If this user posted the world message, give them a delete button
		if(parentMessage.getSender().equals(HalloClientSession.currentSession().getSessionUser())){
			// The sender is compared with the session user to choose between a delete button and a
			// report button.
			reportordeleteButton.setImageResource(R.drawable.reply_feeddeleteicon);
			reportordeleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(RepliesListActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("Are you sure you want to delete this message?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteWM();
						}
					})
					.setNegativeButton("Cancel", null).show();
				}
			});
		}
		else
		{
			reportordeleteButton.setImageResource(R.drawable.reply_feedreporticon);			
			reportordeleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(RepliesListActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("Are you sure you want to report this message?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reportWM();
						}
					})
					.setNegativeButton("Cancel", null).show();
				}
			});
		}
	}
	
	/**
	 * On success it closes the screen and removes parentMessage from the static queueMessages of
	 * ProfileFeedFragment and FeedFeedFragment. On failure it only shows a toast.
	 */
	private void deleteWM()
	{
		worldSource.deleteWorldMessage(parentMessage, new HalloClientCallback() {
			
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success)
				{
					RepliesListActivity.this.finish();
					ProfileFeedFragment.queueMessages.remove(parentMessage);
					FeedFeedFragment.queueMessages.remove(parentMessage);
				}
				else
				{
					Toast toast = Toast.makeText(RepliesListActivity.this, "Failed to delete message", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}
	
	/**
	 * Either way it only shows a toast; the screen stays open.
	 */
	private void reportWM(){
		worldSource.reportWorldMessage(parentMessage, new HalloClientCallback() {
			
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success)
				{
					Toast toast = Toast.makeText(RepliesListActivity.this, "Message has been reported to the Hallo team", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					Toast toast = Toast.makeText(RepliesListActivity.this, "Failed to report message", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}
	
	private ListView getCurrentLV() {
		return listView;
	}
	
	/**
	 * During a fling the adapter is paused, and bindView passes that flag to bindMessageViews.
	 * When the fling ends, notifyDataSetChanged rebinds the visible rows without the pause.
	 */
	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (adapter != null) {
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					adapter.setPaused(true);
				}
				else {
					adapter.setPaused(false);
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem ,int visibleItemCount, int totalItemCount) {
		}
	};	
	
	/**
	 * Cursor adapter over the shared WorldMessageCursor that also drives infinite scrolling from
	 * getView.
	 */
	private class RepliesAdapter extends CursorAdapter {
		private boolean paused = false;
		
		public RepliesAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		public void setPaused(boolean paused) {
			this.paused = paused;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			support.bindMessageViews(view, cursor, paused);
			// The row's WorldMessage is read from the cursor and captured, so tapping the row
			// opens a new replies screen on it with its parent cleared.
			final WorldMessage message = (WorldMessage)((WorldMessageCursor)cursor).get(10);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					message.setParent(null);
					Intent intent2 = new Intent(getBaseContext(), RepliesListActivity.class);
					Bundle b = new Bundle(); 
					b.putParcelable("parent", message);
					intent2.putExtras(b);
					startActivity(intent2);					
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			// Link handling and the timestamp style are set once for each inflated row; bindView
			// then reuses the row.
			View view =  LayoutInflater.from(context).inflate(R.layout.world_reply_message_row, root, false);
			TextView newtv = (TextView)view.findViewById(R.id.world_message_snippet);
			newtv.setMovementMethod(LinkMovementMethod.getInstance());
			TextView tv = (TextView) view.findViewById(R.id.world_message_timestamp);
			tv.setTextAppearance(context, R.style.TapVoxTextAppearanceWorldMessageTimestamp);
			
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When the last row is requested, the next page starts unless everything is loaded or
			// a call is already running; otherwise the footer is removed.
			if (position == getCount() - 1) {
				if (!atEnd && !runningCall) {
					getCurrentLV().addFooterView(loadingFooter);
					runningCall = true;
					gatherData();
				}
				else {
					getCurrentLV().removeFooterView(loadingFooter);
				}
			}
			return super.getView(position, convertView, parent);
		}
	}
	
	/**
	 * Only delegates to the superclass; paging state is not reset here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Only delegates to the superclass; pending callbacks are not cancelled here.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
}
