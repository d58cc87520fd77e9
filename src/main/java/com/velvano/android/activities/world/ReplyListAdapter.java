/*
 * Backs a list view that shows one message thread: the chain of parent messages first, then the
 * root message, then its replies, with positions mapped onto three row layouts. Callers fill it
 * through setRoot, addParents or addParent, addReplies or addReply and addLikers, and each of
 * these calls notifyDataSetChanged so the list redraws. getView inflates or reuses a row for each
 * type and hands it to a fill method, and every row gets its common fields from
 * support.bindMessageViews. The root row also carries the reply, like, share and delete-or-report
 * controls, which call wSource and update the row once the call succeeds.
 */
package com.velvano.android.activities.world;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvano.android.R;
import com.velvano.android.activities.LikersActivity;
import com.velvano.android.activities.fragment.FacebookShareWorldDialog;
import com.velvano.android.activities.fragment.TwitterShareWorldDialog;
import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.entity.SharePickerItem;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class ReplyListAdapter extends BaseAdapter{
	
	/**
	 * Hosting activity, used to start other screens and show dialogs and toasts; it is finished
	 * after the root message is deleted.
	 */
	protected FragmentActivity mActivity;
	/**
	 * Message the thread centers on; the liked-by link, the Open Graph like URL, deletion and
	 * reporting all act on it.
	 */
	protected WorldMessage root;
	protected LayoutInflater inflater;
	protected FeedSupportFragment support;
	/**
	 * Parent messages shown above the root, in list order.
	 */
	protected List<WorldMessage> parents = new ArrayList<WorldMessage>();
	/**
	 * Replies shown below the root.
	 */
	protected List<WorldMessage> replies = new ArrayList<WorldMessage>();
	/**
	 * Users for the liked-by line; only the first two are read.
	 */
	protected List<User> likers = new ArrayList<User>();
	protected HalloWorldMessagesSource wSource;
    /**
     * Stored here and passed to every bindMessageViews call; the adapter reads it nowhere else.
     */
    protected boolean paused = false;
    /**
     * Analytics client, created only by the three-argument constructor.
     */
    protected MPMetrics mpMetrics;
	
	/**
	 * Sets only the activity, support fragment and inflater, so wSource and mpMetrics stay null.
	 * The like action uses both of them, and delete and report use wSource.
	 */
	public ReplyListAdapter(FragmentActivity mActivity,FeedSupportFragment support){
		this.mActivity=mActivity;
		this.support = support;
		this.inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ReplyListAdapter(FragmentActivity mActivity, FeedSupportFragment support, HalloWorldMessagesSource wSource){
		this.mActivity=mActivity;
		this.support = support;
		this.wSource = wSource;
		this.inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mpMetrics = MPMetrics.getInstance(mActivity, Settings.getMixpanelApiToken());
	}
	
	public void addParents(List<WorldMessage> wm){
		this.parents.addAll(wm);
		notifyDataSetChanged();
	}
	
	public void addParent(WorldMessage wm){
		this.parents.add(wm);
		notifyDataSetChanged();
	}
	
	public void setRoot(WorldMessage root){
		this.root=root;
		notifyDataSetChanged();
	}
	
	/**
	 * Inserts at the front so the newest reply is drawn directly below the root; addReplies
	 * instead appends in the order given.
	 */
	public void addReply(WorldMessage wm){
		this.replies.add(0,wm);
		notifyDataSetChanged();
	}
	
	public void addReplies(List<WorldMessage> replies){
		this.replies.addAll(replies);
		notifyDataSetChanged();
	}
	
	public void clearReplies(){
		this.replies.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * View type ids; they must stay within 0 to getViewTypeCount()-1 because the list uses them to
	 * index its pools of recycled views.
	 */
	private static final int GROUP=0;
	private static final int ROOT=1;
	private static final int REPLY=2;
	
	/**
	 * Same mapping as getItemViewType; getView uses it to pick the fill method for rows that are
	 * not the root.
	 */
	private int getMessageType(int position){
		if(position < parents.size())
			return GROUP;
		else if (position < parents.size()+1)
			return ROOT;
		return REPLY;
	}
	
	@Override
	public int getCount() {
		// Parents sit at 0 to p-1, the root at p and replies from p+1. With 2 parents and 3
		// replies the count is 6: positions 0 and 1 are parents, 2 is the root and 3 to 5 are
		// replies.
		return parents.size()+1+replies.size();
	}

	@Override
	public WorldMessage getItem(int position) {
		if(position < parents.size())
			return parents.get(position);
		else if (position < parents.size()+1)
			return root;
		else if (position < getCount())
			return replies.get(position-(parents.size()+1));
		else
			return root;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever rows are added above a position.
		return position;
	}
	
	@Override
	public int getViewTypeCount(){
		return 3;
	}
	
	@Override
	public int getItemViewType(int position){
		if(position < parents.size())
			return GROUP;
		else if (position < parents.size()+1)
			return ROOT;
		else
			return REPLY;
	}
	
	public int getRepliesSize(){
		return replies.size();
	}
	
	public int getParentsSize(){
		return parents.size();
	}
	
	public boolean isPaused(){
		return paused;
	}
	
	public void setPaused(boolean paused){
		this.paused = paused;
	}
	
	public void addLikers(List<User> likers) {
		this.likers.addAll(likers);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final int type = this.getItemViewType(position);
		// A recycled view already matches the type, because the list only hands back views with
		// the same getItemViewType; inflation happens only for fresh rows.
		if(v==null){
			if(type == ROOT)
				v = inflater.inflate(R.layout.world_post_message_row, null);
			else
				if(type==REPLY)
					v = inflater.inflate(R.layout.world_group_reply_message_row, null);
				else
					v = inflater.inflate(R.layout.world_group_parent_message_row, null);
		}
		if(type == ROOT)
			fillRootView(position,v);
		else{
			int mType = this.getMessageType(position);
			if(mType==GROUP){
				fillParentView(position,v);
			}
			else if(mType==REPLY){
				fillReplyView(position,v);
			}
		}
		return v;
	}
	
	/**
	 * Binds the root row. Besides the common fields it sets the liked-by line, the in-reply-to
	 * line, the replies header and the click handlers for reply, like, share and delete or report.
	 * The handlers are attached again on every bind because rows are reused.
	 */
	private void fillRootView(int position, View v){
		final WorldMessage wm = this.getItem(position);
		//bind the views shared in common
		support.bindMessageViews(v, wm, paused);
		//don't need the in reply to for the root post
		v.findViewById(R.id.world_in_reply_to).setVisibility(View.INVISIBLE);
		
		
		// bind the liked-by views
		View.OnClickListener likerListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// Passes root rather than wm; in this row they are the same object, since getItem
				// returns root at the root position.
				b.putParcelable("root", root);
				Intent i = new Intent(mActivity, LikersActivity.class);
				i.putExtras(b);
				mActivity.startActivity(i);
			}
		};
		
		TextView likedByText = (TextView) v.findViewById(R.id.liked_by_text);
		View likedByLine = (View) v.findViewById(R.id.liked_by_line);

		// The liked-by text is built from the first two loaded likers plus root's like count. With
		// two likers and a like count of 5, the text reads "A, B and 3 others liked this."
		switch (likers.size()) {
		case 0:
			likedByLine.setVisibility(View.GONE);
			likedByText.setVisibility(View.GONE);
			// Clears the listener so a reused row does not keep opening the likers screen.
			likedByText.setOnClickListener(null);
			break;
		case 1:
			likedByLine.setVisibility(View.VISIBLE);
			likedByText.setOnClickListener(likerListener);
			likedByText.setVisibility(View.VISIBLE);
			likedByText.setText(likers.get(0).getUserName() + " liked this.");
			break;
		case 2:
			likedByText.setOnClickListener(likerListener);
			if(root.getLikeCount() == 2){
				likedByLine.setVisibility(View.VISIBLE);
				likedByText.setVisibility(View.VISIBLE);
				likedByText.setText(likers.get(0).getUserName() + " and " + likers.get(1).getUserName() + " liked this.");
			}
			else{
				likedByLine.setVisibility(View.VISIBLE);
				likedByText.setVisibility(View.VISIBLE);
				likedByText.setText(likers.get(0).getUserName() + ", " + likers.get(1).getUserName() + " and " + (root.getLikeCount()-2) + " others liked this.");
			}
			break;
		}
		
		final ImageView likeButton = (ImageView) v.findViewById(R.id.world_post_message_like_button);
		final ImageView shareButton = (ImageView) v.findViewById(R.id.world_post_message_share_button);
		ImageView reportOrDeleteButton = (ImageView) v.findViewById(R.id.world_post_message_report_or_delete_button);
		final TextView messageLikes =(TextView) v.findViewById(R.id.world_message_likes);
		TextView repliesText = (TextView) v.findViewById(R.id.world_replies_replies);
		ImageView repliesArrow = (ImageView) v.findViewById(R.id.world_replies_arrow);
		
		if(wm.getParent() != null){
			TextView tv = (TextView) v.findViewById(R.id.in_reply_to_text);
			tv.setText("In reply to " + wm.getParent().getSender().getUserName());
		}
		else{
			((View) v.findViewById(R.id.in_reply_to_line)).setVisibility(View.GONE);
			((View) v.findViewById(R.id.in_reply_to_text)).setVisibility(View.GONE);
		}
		
		// The replies header shows only once at least one reply is loaded.
		if(replies.isEmpty()){
			repliesText.setVisibility(View.GONE);
			repliesArrow.setVisibility(View.GONE);
		} else {
			repliesText.setVisibility(View.VISIBLE);
			repliesArrow.setVisibility(View.VISIBLE);
			repliesText.setText("Replies to " + wm.getSender().getUserName());
		}
		
		v.findViewById(R.id.world_post_message_reply_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mActivity, WorldMessageCreationActivity.class);
				Bundle b = new Bundle();
				
				b.putParcelable("parent", wm);
				b.putBoolean("replyFlag", true);
				
				intent.putExtras(b);
				
				// The result comes back to the hosting activity's onActivityResult under request
				// code 15.
				mActivity.startActivityForResult(intent, 15);
			}
		});
		// A null liked value counts as not liked.
		if(wm.getLiked() != null && wm.getLiked()){
			likeButton.setImageResource(R.drawable.reply_feedlikeicon_active);
		} else{
			likeButton.setImageResource(R.drawable.reply_feedlikeicon_inactive);
		}
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(wm.getLiked() == null){
					// Turns null into false so the next check does not unbox null.
					wm.setLiked(false);
				}
				if(wm.getLiked()){
					wSource.unlikeWorldMessage(wm, new HalloClientCallback() {
						@Override
						protected void completed(boolean success, Object data, Throwable ex) {
							// The liked state, count and icon change only after the server
							// confirms; on failure the row stays as it was.
							if(success){
								wm.setLiked(false);
								wm.setLikeCount(wm.getLikeCount() - 1);
								messageLikes.setText("" + wm.getLikeCount());
								likeButton.setImageResource(R.drawable.reply_feedlikeicon_inactive);
							}
						}
					});
				} else {
					// Tracks the like and flushes before the request is sent, so the event is
					// recorded even if the like then fails.
					mpMetrics.track("world_like", null);
			        mpMetrics.flushAll();
					wSource.likeWorldMessage(wm, new HalloClientCallback() {
						@Override
						protected void completed(boolean success, Object data, Throwable ex) {
							if(success){
								wm.setLiked(true);
								wm.setLikeCount(wm.getLikeCount() + 1);
								messageLikes.setText("" + wm.getLikeCount());
								likeButton.setImageResource(R.drawable.reply_feedlikeicon_active);
								
								// The Open Graph like is posted only when a valid Facebook session
								// exists and the current user has the setting enabled; it targets
								// a URL built from the root sender's name and the root id.
								Facebook fb = FacebookPoster.getFacebookObject();
								if (fb != null && fb.isSessionValid()) {
									if (Settings.getInstance().getOGLikeEnabled(HalloClientSession.currentSession().getSessionUser().getUserName())) {
										Bundle bundle = new Bundle();
										String fbUrl = "http://sampleapp.example/" + root.getSender().getUserName() + 
												"/messages/" + root.getId() + "/";
										bundle.putString("object", fbUrl);
										AsyncFacebookRunner runner = new AsyncFacebookRunner(fb);
										runner.request("me/og.likes", bundle, "POST",
												new AsyncFacebookRunner.RequestListener() {
										            // Every outcome of the Facebook request is ignored,
										            // because the local like is already committed.
										            public void onComplete(String response, Object state) {}
										            public void onIOException(IOException e, Object state) {}
										            public void onFileNotFoundException(FileNotFoundException e, Object state) {}
										            public void onMalformedURLException(MalformedURLException e, Object state) {}
										            public void onFacebookError(FacebookError e, Object state) {}
										        }, null);

									}
								}
								
							}
						}
					});
				}
			}
		});
		// Order matters: in the dialog, item index 0 is Facebook and 1 is Twitter, matching the
		// checks below.
		SharePickerItem items[] = new SharePickerItem[]{ new SharePickerItem("Facebook", R.drawable.facebookshareicon),
		new SharePickerItem("Twitter", R.drawable.twittershareicon)};
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final User cUser = HalloClientSession.currentSession().getSessionUser();
				ListAdapter pickAdapter = new SharePickArrayAdapter(v.getContext(),
						android.R.layout.select_dialog_item, android.R.id.text1,items);
			    new AlertDialog.Builder(v.getContext())
			    .setTitle("Share with the World")
			    .setAdapter(pickAdapter, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	// If the user has not enabled sharing for the chosen network, the settings
			        	// screen opens instead of the share dialog.
			        	if(item == 0 && cUser.getFacebookSharingEnabled()){
			    			FacebookShareWorldDialog.createInstance(wm).
			    			show(mActivity.getSupportFragmentManager(), "dialog");

			        	} else if (item == 0){
			        		Intent intent = new Intent(mActivity, ShareSettingsActivity.class);
			        		mActivity.startActivity(intent);
			        	} else if (item == 1 && cUser.getTwitterSharingEnabled()){
			        		TwitterShareWorldDialog.createInstance(wm).
			        		show(mActivity.getSupportFragmentManager(), "dialog");
			        	} else if (item == 1) {
			        		Intent intent = new Intent(mActivity, ShareSettingsActivity.class);
			        		mActivity.startActivity(intent);
			        	}
			        }
			    }).show();
			}
		});
		// Messages the current user sent get a delete action; anyone else's get a report action.
		// Each waits behind a confirmation dialog.
		if (wm.getSender().equals(HalloClientSession.currentSession().getSessionUser())) {
			reportOrDeleteButton.setImageResource(R.drawable.reply_feeddeleteicon);
			reportOrDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        new AlertDialog.Builder(mActivity)
					 .setIcon(android.R.drawable.ic_dialog_alert)
					 .setMessage("Are you sure you want to delete this message?")
					 .setPositiveButton("Yes", new DialogInterface.OnClickListener()
					 {
						public void onClick(DialogInterface dialog, int which) 
						{
							deleteWM();
						}
					 })
					 .setNegativeButton("Cancel", null)
					 .show();
				}
			});
		} else {
			reportOrDeleteButton.setImageResource(R.drawable.reply_feedreporticon);
			reportOrDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        new AlertDialog.Builder(mActivity)
					 .setIcon(android.R.drawable.ic_dialog_alert)
					 .setMessage("Are you sure you want to report this message?")
					 .setPositiveButton("Yes", new DialogInterface.OnClickListener()
					 {
						public void onClick(DialogInterface dialog, int which) 
						{
							reportWM();
						}
					 })
					 .setNegativeButton("Cancel", null)
					 .show();
				}
			});
		}
	}
	
	/**
	 * Deletes the root message. On success it finishes the screen and drops the message from the
	 * static queues of both feed fragments; on failure it only shows a toast.
	 */
	private void deleteWM(){
		wSource.deleteWorldMessage(root, new HalloClientCallback() {
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success){
					Toast.makeText(mActivity, "Your message will be deleted shortly.", Toast.LENGTH_SHORT).show();
					mActivity.finish();
					ProfileFeedFragment.queueMessages.remove(root);
					FeedFeedFragment.queueMessages.remove(root);
				}
				else{
					Toast.makeText(mActivity, "Failed to delete message", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Reports the root message; only a toast reflects the outcome.
	 */
	private void reportWM(){
		wSource.reportWorldMessage(root, new HalloClientCallback() {
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success){
					Toast.makeText(mActivity, "Message has been reported to the Sampleapp team", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(mActivity, "Failed to report message", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Binds a parent row; tapping it opens that parent in its own thread screen.
	 */
	private void fillParentView(int position, View v){
		final WorldMessage wm = this.getItem(position);
				
		support.bindMessageViews(v, wm, paused);
		
		//set the onclick listener for the group
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,GroupedReplyListActivity.class);
				Bundle b = new Bundle();
				
				b.putParcelable("parent", wm);
				
				intent.putExtras(b);
				
				mActivity.startActivity(intent);
			}
		});
		final LinearLayout ll = (LinearLayout) v.findViewById(R.id.reply_border_layout);
		// Picks a border by position so the parents render as one stacked block: a full border for
		// a single parent, otherwise top, bottom or middle. Parents start at position 0, so the
		// position equals the index in parents; with 3 parents, 0 gets the top border, 2 the
		// bottom and 1 the middle.
		if(parents.size() == 1) {
			ll.setBackgroundResource(R.drawable.world_reply_border);
		} else if (position == 0){
			ll.setBackgroundResource(R.drawable.world_parent_top_border);
		}
		else if (position == parents.size()-1){
			ll.setBackgroundResource(R.drawable.world_parent_bottom_border);
		}
		else{
			ll.setBackgroundResource(R.drawable.world_parent_middle_border);
		}
	}

	/**
	 * Binds a reply row; tapping it opens that reply as the parent of a new thread screen.
	 */
	private void fillReplyView(final int position, View v){
		final WorldMessage wm = this.getItem(position);
		//set the display attributes
		support.bindMessageViews(v, wm, paused);
		
		// Shows the note with the root sender's name; a null flag counts as false.
		if(wm.getRepliedToByParentSender() != null && wm.getRepliedToByParentSender()){
			v.findViewById(R.id.replied_to_line).setVisibility(View.VISIBLE);
			TextView tv = (TextView) v.findViewById(R.id.replied_to_text);
			tv.setVisibility(View.VISIBLE);
			tv.setText(root.getSender().getUserName() + " has replied to this post!");
		}
		else{
			v.findViewById(R.id.replied_to_line).setVisibility(View.GONE);
			v.findViewById(R.id.replied_to_text).setVisibility(View.GONE);
		}
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, GroupedReplyListActivity.class);
				Bundle b = new Bundle();
				
				b.putParcelable("parent", wm);
				
				intent.putExtras(b);
				
				mActivity.startActivity(intent);
			}
		});
	}

}
