/*
 * Shows a parent world message at the top of a paged list of its replies. Reply pages are
 * requested through TapvoxClientService intents and come back as broadcasts to the receiver
 * registered in onStart. Each page is appended to one WorldMessageCursor, and RepliesAdapter reads
 * from that cursor. When the adapter binds the last row and no request is pending, it asks for the
 * next page; the loadingPage flag, which the receiver clears, keeps this to one request at a time.
 * A FeedSupportFragment under the tag "support" binds the message views, and the like and report
 * actions return through the same receiver.
 */
package com.velvano.android.activities.world;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.fragment.AlertDialogFragment;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;

public class RepliesFragment extends ListFragment {
	
	/**
	 * Number of replies asked for in each GetReplies request.
	 */
	private static final int PAGE_SIZE = 30;
	
	private FeedSupportFragment support;
	
	private RepliesAdapter adapter;
	
	private WorldMessage parentMessage;
	
	private ImageView likeButton;
	
	private ImageView reportOrDeleteButton;
	
	/**
	 * The service reports its results only by broadcast. Actions are matched by string, and a
	 * failed request is marked with the Failure category, not a separate action.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.tapvox.android.TapVoxClientService.GetReplies")) {
				// The flag is cleared on both success and failure, so the adapter can ask for a
				// page again afterwards.
				loadingPage = false;
				if(!intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure")) {
					PagedFeed replies = (PagedFeed) intent.getParcelableExtra("replies");
					// An empty page is the end of the replies.
					if(replies.getResults().isEmpty()) {
						getListView().removeFooterView(loadingFooter);
					}
					// Messages are appended before the server cursor is stored, so bindView reads
					// the next index that belongs to the page just added.
					cursor.addMessages(replies.getResults());
					cursor.setCursor(replies.getCursor());
				}
			} else if (intent.getAction().equals("com.tapvox.android.TapVoxClientService.LikeMessage")) {
				if(!intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure")) {
					// The returned message replaces the local parent, so the liked state shown
					// follows the server. Only the like icon is refreshed, not the rest of the
					// header.
					parentMessage = (WorldMessage) intent.getParcelableExtra("message");
					updateLikedButton();
				}
			} else if (intent.getAction().equals("com.tapvox.android.TapVoxClientService.ReportMessage")) {
				if(intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure")) {
					Toast toast = Toast.makeText(context, "An error occurred while sending your report", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(context, R.string.report_message_success_dialog_message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
		
	};
	
    /**
     * onCreate reads the parent from these arguments, so a fragment built without this factory has
     * no arguments to read.
     */
    public static final RepliesFragment createFragment(WorldMessage parent) {
    	RepliesFragment frag = new RepliesFragment();
    	Bundle args = new Bundle();
    	args.putParcelable("parent", parent);
    	frag.setArguments(args);
    	return frag;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        parentMessage = (WorldMessage) getArguments().getParcelable("parent");
        
        // An existing support fragment is reused by its tag. Only a newly added one gets this
        // fragment as its target.
        FragmentManager fm = getFragmentManager();
        support = (FeedSupportFragment)fm.findFragmentByTag("support");
        if(support == null) {
        	support = new FeedSupportFragment();
        	support.setTargetFragment(this, 0);
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.add(support, "support");
        	ft.commit();
        }
	}
    
    /**
     * A field initialised once per instance, so loaded replies survive view recreation until reset
     * is called.
     */
    private WorldMessageCursor cursor = new WorldMessageCursor();
    
    private boolean loadingPage = false;
    
    private void sendRepliesIntent(long index) {
    	TapvoxClientService.sendGetRepliesIntent(getActivity(), parentMessage, index, PAGE_SIZE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK reply reloads the list from index 0. The footer is removed before it is
		// added again, so it appears only once even if it was still attached.
		if(resultCode == Activity.RESULT_OK) {
			cursor.reset();
			sendRepliesIntent(0);
			getListView().removeFooterView(loadingFooter);
			getListView().addFooterView(loadingFooter);
		}	
	}

	private View loadingFooter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		
		View view = inflater.inflate(R.layout.world_replies_list, null);
		
		adapter = new RepliesAdapter(getActivity(), cursor);
		// The footer is inflated here and attached in onViewCreated.
		loadingFooter = creatingLoadingView();
		
		// Depends on support having been set in onCreate.
		support.bindMessageViews(view, parentMessage, false);
		
		//make the entire parent's view clickable to go back
		View layout = view.findViewById(R.id.world_message_layout);
		layout.setOnClickListener(new ClickHandler());
		
		likeButton = (ImageView) view.findViewById(R.id.world_post_message_like_button);
		// Must run after likeButton is looked up, because updateLikedButton uses it.
		updateLikedButton();
		likeButton.setOnClickListener(new LikeHandler());
		
		reportOrDeleteButton = (ImageView) view.findViewById(R.id.world_post_message_report_or_delete_button);
		reportOrDeleteButton.setOnClickListener(new ReportOrDeleteClickHandler());
		
		TextView snippet = (TextView) view.findViewById(R.id.world_message_snippet);	
		snippet.setMovementMethod(LinkMovementMethod.getInstance());
		
		return view;
	}

	private void updateLikedButton() {
		if(parentMessage.getLiked()) {
			likeButton.setImageResource(R.drawable.reply_feedlikeicon_active);
		} else {
			likeButton.setImageResource(R.drawable.reply_feedlikeicon_inactive);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = getListView();
		listView.setDivider(getResources().getDrawable(R.color.tapvox_gray4));
		listView.setDividerHeight(1);
		
		// The footer is added before setListAdapter, which older ListView versions require.
		if(loadingFooter != null) {
			listView.addFooterView(loadingFooter);
		}
		
		setListAdapter(adapter);
	}
	
	private View creatingLoadingView() {
		return getActivity().getLayoutInflater().inflate(R.layout.world_message_loading_row, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().registerReceiver(receiver, TapvoxClientService.INTENT_FILTER);
		// The receiver was unregistered while stopped, so a pending response may have been lost.
		// Clearing the flag lets paging start again.
		loadingPage = false;
		// The first page is fetched only when nothing is loaded yet, so coming back to the
		// fragment does not repeat rows.
		if(cursor.getCount() == 0) {
			sendRepliesIntent(0);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart so no broadcast reaches a stopped fragment.
		getActivity().unregisterReceiver(receiver);
		support.playMessage(null);
	}
	
	private class ClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Tapping the parent header pops the back stack and returns to the previous screen.
			getFragmentManager().popBackStack();
		}
		
	}
	
	private class LikeHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A like is sent only when the message is not yet liked; tapping a liked message does
			// nothing.
			if(!parentMessage.getLiked()) {
				TapvoxClientService.sendLikeMessageIntent(getActivity(), parentMessage);
			}
		}
		
	}

	
	private class ReportOrDeleteClickHandler implements View.OnClickListener, DialogInterface.OnClickListener {

		@Override
		public void onClick(View v) {
			User me = TapvoxClientService.getMe(getActivity());
			// Reporting is offered only for other users' messages; tapping the button on your own
			// message does nothing here.
			if(!me.equals(parentMessage.getSender())) {
				// This handler serves as both button listeners of the dialog, and its dialog
				// onClick below picks the action.
				DialogFragment dialogFragment = AlertDialogFragment.newInstance(
						R.string.report_message_confirmation_dialog_title, 
						R.string.report_message_confirmation_dialog_message, 
						R.string.report_message_confirmation_dialog_positive_text, 
						R.string.report_message_confirmation_dialog_negative_text, 
						this, 
						this);
				
				dialogFragment.show(getFragmentManager(), "report_message_confirmation_dialog");
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The outcome toast is shown later by the receiver, not here.
				TapvoxClientService.sendReportMessageIntent(getActivity(), parentMessage);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				//do nothing
			}				
		}
		
	}

	public class RepliesAdapter extends CursorAdapter {

		public RepliesAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			support.bindMessageViews(view, cursor, true);
			
			WorldMessageCursor messageCursor = (WorldMessageCursor) cursor;
			
			// A next index of 0 means the server has no further pages, so the footer is removed
			// instead of sending a request.
			if(messageCursor.getCursor().getNextIndex() == 0) {
				getListView().removeFooterView(loadingFooter);
			}
			else if(cursor.isLast() && !loadingPage) {
				loadingPage = true;
				sendRepliesIntent(messageCursor.getCursor().getNextIndex());
			}	
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			// Reply rows reuse the message row views but hide the like and reply counts and use a
			// darker snippet style.
			View view = LayoutInflater.from(context).inflate(R.layout.world_reply_message_row, root, false);
			
			//hide the items for likes and replies for replies list
			View likes = view.findViewById(R.id.world_message_likes);
			likes.setVisibility(View.GONE);
			
			View replies = view.findViewById(R.id.world_message_replies);
			replies.setVisibility(View.GONE);
			
			TextView snippet = (TextView) view.findViewById(R.id.world_message_snippet);	
			snippet.setMovementMethod(LinkMovementMethod.getInstance());
			snippet.setTextAppearance(context, R.style.TapVoxTextAppearanceWorldMessageSnippetDark);
			
			TextView timestamp = (TextView) view.findViewById(R.id.world_message_timestamp);
			timestamp.setTextAppearance(context, R.style.TapVoxTextAppearanceWorldMessageTimestamp);
			
			return view;
		}
		
	}

}
