/*
 * Feeds a chat list with one-to-one messages, choosing one of four row kinds by whether a message
 * is audio or text and whether the session user sent it. getView inflates a right or left base
 * row, fills its ViewStub with the audio bar or text layout, and caches the child lookups in a
 * holder stored as the row's tag. It then calls the bindCellView overload for that holder type.
 * Audio rows also pass their widgets to the injected audio player, both to restore playback state
 * and to handle play taps. Long presses and retry taps call back into the hosting conversation
 * activity through the context field.
 */
package com.velvano.android.activities.onetoone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.velvano.android.R;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.media.PrivateAudioMessagePlayer;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.OneToOneTextMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OneToOneConversationAdapter extends BaseAdapter {
	

	@Inject protected LayoutInflater inflater;
	@Inject protected HalloImageWorker iWork;
	@Inject protected Injector injector;
	@Inject protected PrivateAudioMessagePlayer<OneToOneAudioMessage> aPlayer;
	@Inject protected TimerTask tTask;
	@Inject protected HalloClientSession currentSession;
	@Inject protected Resources resources;
	@Inject protected Context context;

	/**
	 * Backing list shared by every method here; index order is display order, so index 0 is the
	 * top row.
	 */
	@Inject protected List<OneToOneMessage> messages;
	
	/**
	 * Sets only the context; the other fields are expected to be filled by injection.
	 */
	@Inject
	public OneToOneConversationAdapter(final Context context){
		this.context = context;
		
	}
	
	/**
	 * Sets only the list; fields marked for injection are not assigned by this constructor.
	 */
	public OneToOneConversationAdapter(List<OneToOneMessage> messages) {
		this.messages = messages;
		
	}
	
	// Adds new message to the adapter
	public void addMessage(OneToOneMessage message) {
		messages.add(message);
		this.notifyDataSetChanged();
	}
	
	
	public boolean isEmpty(){
		return messages.isEmpty();
	}

	// Inserts a list of messages at the start of the adapter
	public void addMessages(List<OneToOneMessage> messages) {
		// Keeps the order of the given list and shifts every existing message down by its size, so
		// positions captured earlier now point at different messages.
		this.messages.addAll(0, messages);
		this.notifyDataSetChanged();
		
	}
	
	// Appends a list of messages to the end of the adapter
		public void addFrontMessages(List<OneToOneMessage> messages) {
			this.messages.addAll(messages);
			this.notifyDataSetChanged();
			
		}

	public PrivateAudioMessagePlayer getaPlayer() {
		return aPlayer;
	}
	// Removes a message from the adapter 
	public void removeMessage(OneToOneMessage message) {
		this.messages.remove(message);
		this.notifyDataSetChanged();
	}

	// Returns the list of messages of this adapter to access these items anywhere
	public ArrayList<OneToOneMessage> getArrayListMessages() {
		// Returns the live backing list, not a copy; the cast throws ClassCastException if the
		// injected list is not an ArrayList.
		return (ArrayList<OneToOneMessage>) this.messages;
	}

	public int getCount() {
		return messages.size();
	}

	public OneToOneMessage getItem(int position) {
		return messages.get(position);
	}

	/**
	 * The id is just the position, so it changes whenever messages are inserted in front.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps each message to 0 (own audio), 1 (others' audio), 2 (own text) or 3 (others' text);
	 * anything that is not audio is treated as text. A null sender throws here, because equals is
	 * called on it.
	 */
	public int getItemViewType(int position) {
		OneToOneMessage oMessage = getItem(position);
		int type;

		if (oMessage instanceof OneToOneAudioMessage) {
			if (oMessage.getSender().equals(currentSession.getSessionUser())) {
				// VOICE RECORDED BY ME
				type = 0;
			} else {
				// VOICE RECORDED BY SOMEONE ELSE
				type = 1;
			}
		} else {
			if (oMessage.getSender().equals(currentSession.getSessionUser())) {
				// TXT MESSAGE WRITTEN BY ME
				type = 2;
			} else {
				// TXT MESSAGE WRITTEN BY SOMEONE ELSE
				type = 3;
			}
		}

		return type;
	}

	/**
	 * Must equal the number of distinct values from getItemViewType, so the list only hands back a
	 * recycled row of the same type and the holder casts in getView hold.
	 */
	public int getViewTypeCount() {
		return 4;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A non-null convertView is a recycled row of this same type, so its tag already holds the
		// matching holder.
		switch (getItemViewType(position)) {

		case 0: {
			final AudioViewHolder audioViewHolder;

			if (convertView == null) {
				// Inflated without a parent; the list attaches the returned row itself.
				convertView = inflater.inflate(R.layout.priv_base_row_right, null);

				audioViewHolder = new AudioViewHolder();
				// The stub is replaced by the inflated layout, so the bar's children can only be
				// found after inflate().
				ViewStub audioStubRight = (ViewStub) convertView.findViewById(R.id.priv_view_stub);
				audioStubRight.setLayoutResource(R.layout.priv_message_bar_right);
				audioStubRight.inflate();

				audioViewHolder.userImage = (ImageView) convertView.findViewById(R.id.priv_message_userimage);
				// Own rows use the error icon as informIcon, while others' rows use the
				// new-message icon.
				audioViewHolder.informIcon = (ImageView) convertView.findViewById(R.id.priv_message_error_icon);
				audioViewHolder.userName = (TextView) convertView.findViewById(R.id.priv_message_username);
				audioViewHolder.timestamp = (TextView) convertView.findViewById(R.id.priv_message_timestamp);
				audioViewHolder.timer = (TextView) convertView.findViewById(R.id.priv_message_timer);
				audioViewHolder.playButton = (ImageButton) convertView.findViewById(R.id.priv_message_play_button);
				audioViewHolder.progress = (ProgressBar) convertView.findViewById(R.id.priv_message_progess);
				convertView.setTag(audioViewHolder);

			} else {
				audioViewHolder = (AudioViewHolder) convertView.getTag();
			}
			// Resets the image's right margin to 10dp on every bind, because bindCellView widens
			// it to 36dp for an error message and a recycled row would otherwise keep it; at
			// density 2 this is 20px.
			RelativeLayout.LayoutParams audioParams = (RelativeLayout.LayoutParams)audioViewHolder.userImage.getLayoutParams();
			audioParams.setMargins(0, 0, (int) (10 * resources.getDisplayMetrics().density), 0);
			audioViewHolder.userImage.setLayoutParams(audioParams);
			bindCellView(audioViewHolder, position);
			
					final View pv0 = convertView;
					// The row may previously have shown another message, so the player is asked to
					// bring timer, progress and button in line with this message's playback state.
					aPlayer.checkMessage(getItem(position), pv0, audioViewHolder.timer, audioViewHolder.progress,
							audioViewHolder.playButton);
					// Replaced on every bind so the listener captures the current position and
					// row.
					audioViewHolder.playButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							aPlayer.handleClick(
									(OneToOneAudioMessage) getItem(position), 
									pv0, 
									audioViewHolder.timer, 
									audioViewHolder.progress, 
									audioViewHolder.playButton);

							
							
						}
					});

					break;
				}
			

		case 1: {
			final AudioViewHolder audioViewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.priv_base_row_left, null);

				audioViewHolder = new AudioViewHolder();
				ViewStub audioStubLeft = (ViewStub) convertView.findViewById(R.id.priv_view_stub);
				audioStubLeft.setLayoutResource(R.layout.priv_message_bar_right);
				audioStubLeft.inflate();

				audioViewHolder.userImage =  (ImageView) convertView.findViewById(R.id.priv_message_userimage);
				audioViewHolder.informIcon = (ImageView) convertView.findViewById(R.id.priv_message_new_icon);
				audioViewHolder.userName = (TextView) convertView.findViewById(R.id.priv_message_username);
				audioViewHolder.timestamp = (TextView) convertView.findViewById(R.id.priv_message_timestamp);
				audioViewHolder.timer = (TextView) convertView.findViewById(R.id.priv_message_timer);
				audioViewHolder.playButton = (ImageButton) convertView.findViewById(R.id.priv_message_play_button);
				audioViewHolder.progress = (ProgressBar) convertView.findViewById(R.id.priv_message_progess);
				convertView.setTag(audioViewHolder);

			} else {
				audioViewHolder = (AudioViewHolder) convertView.getTag();

			}
			bindCellView(audioViewHolder, position);
			
					final View pv1 = convertView;
					aPlayer.checkMessage(getItem(position), pv1, audioViewHolder.timer, audioViewHolder.progress,
							audioViewHolder.playButton);
					audioViewHolder.playButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							aPlayer.handleClick(
									(OneToOneAudioMessage) getItem(position), 
									pv1, 
									audioViewHolder.timer, 
									audioViewHolder.progress, 
									audioViewHolder.playButton);
							// Once the player has marked the message as listened to, the
							// new-message icon is hidden at once, without waiting for a rebind.
							if (((OneToOneAudioMessage) getItem(position)).hasBeenListenedTo()) audioViewHolder.informIcon.setVisibility(View.GONE);
							
							
						}
					});
			

			break;
		}

		case 2: {
			TextViewHolder textViewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.priv_base_row_right, null);

				textViewHolder = new TextViewHolder();
				ViewStub textStubRight = (ViewStub) convertView.findViewById(R.id.priv_view_stub);
				textStubRight.setLayoutResource(R.layout.priv_text_layout);
				textStubRight.inflate();

				textViewHolder.userImage = (ImageView) convertView.findViewById(R.id.priv_message_userimage);
				textViewHolder.informIcon = (ImageView) convertView.findViewById(R.id.priv_message_error_icon);
				textViewHolder.userName = (TextView) convertView.findViewById(R.id.priv_message_username);
				textViewHolder.timestamp = (TextView) convertView.findViewById(R.id.priv_message_timestamp);
				textViewHolder.textMessage = (TextView) convertView.findViewById(R.id.priv_text_msg);
				
				// Pins the text container to the top of the row and to the left of the user image,
				// 7dp away from it; this is done only when the row is first built.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, (int) (7 * resources.getDisplayMetrics().density), 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// if has right picture 
				params.addRule(RelativeLayout.LEFT_OF, R.id.priv_message_userimage);
				convertView.findViewById(R.id.text_container_layout).setLayoutParams(params);

				
				LinearLayout.LayoutParams paramsTxt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The text gets a 60dp left margin here, and others' text rows use the
				// mirror-image 60dp right margin.
				paramsTxt.setMargins((int) (60 * resources.getDisplayMetrics().density), 0, 0, 0);
				textViewHolder.textMessage.setLayoutParams(paramsTxt);

				convertView.setTag(textViewHolder);

			} else {
				textViewHolder = (TextViewHolder) convertView.getTag();

			}
			
			// Set on every bind, although each row type always uses the same bubble.
			textViewHolder.textMessage.setBackgroundResource(R.drawable.rightbubble);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textViewHolder.userImage.getLayoutParams();
			params.setMargins(0, 0, (int) (10 * resources.getDisplayMetrics().density), 0);
			textViewHolder.userImage.setLayoutParams(params);
			bindCellView(textViewHolder, position);
			break;
		}

		case 3: {
			TextViewHolder textViewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.priv_base_row_left, null);

				textViewHolder = new TextViewHolder();
				ViewStub textStubLeft = (ViewStub) convertView.findViewById(R.id.priv_view_stub);
				textStubLeft.setLayoutResource(R.layout.priv_text_layout);
				textStubLeft.inflate();

				textViewHolder.userImage = (ImageView) convertView.findViewById(R.id.priv_message_userimage);
				textViewHolder.informIcon = (ImageView) convertView.findViewById(R.id.priv_message_new_icon);
				textViewHolder.userName =  (TextView) convertView.findViewById(R.id.priv_message_username);
				textViewHolder.timestamp = (TextView) convertView.findViewById(R.id.priv_message_timestamp);
				textViewHolder.textMessage = (TextView) convertView.findViewById(R.id.priv_text_msg);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins((int) (7 * resources.getDisplayMetrics().density), 0, 0, 0);
				convertView.findViewById(R.id.text_container_layout).setLayoutParams(params);
				
				LinearLayout.LayoutParams paramsTxt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsTxt.setMargins(0, 0, (int) (60 * resources.getDisplayMetrics().density), 0);
				textViewHolder.textMessage.setLayoutParams(paramsTxt);
				
				convertView.setTag(textViewHolder);

			} else {
				textViewHolder = (TextViewHolder) convertView.getTag();

			}
			textViewHolder.textMessage.setBackgroundResource(R.drawable.leftbubble);
			bindCellView(textViewHolder, position);
			break;
		}

		default:
			break;
		}

		// Assumes the row background is a TransitionDrawable; any other background makes this cast
		// throw on the first touch.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent motionEvent) {
				TransitionDrawable transition = (TransitionDrawable) view.getBackground(); 
		        switch(motionEvent.getAction())
		        {
		            case MotionEvent.ACTION_DOWN:
		            	// Starts a 500ms transition on press and returns to the first layer on
		            	// release or cancel.
		            	transition.startTransition(500);
		                break;
		            
		            case MotionEvent.ACTION_CANCEL:            
		            case MotionEvent.ACTION_UP:
		            	transition.resetTransition();
		                break;
		        }
		        // Returns false so the row's click and long-click handling still receive the
		        // event.
		        return false;
		    }
		});

		// Consumes the long press and asks the activity to delete the message at this position.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				((OneToOneConversationActivity) context).deleteMessage((OneToOneMessage) getItem(position));
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Casts without a check, so it relies on view types 2 and 3 being chosen only for non-audio
	 * messages.
	 */
	protected void bindCellView(final TextViewHolder holder, final int position) {
		final OneToOneTextMessage message = (OneToOneTextMessage) getItem(position);
		
		// show the timestamp if the message is the first one or if more than
		// 45 minutes have passed since the previous message
		// set the timestamp
		holder.timestamp.setText(DateFormat.format("MMM d, yyyy  h:mm a", message.getCreatedOn()));
		// For example, with the previous message at 10:00, a message at 10:46 gives 2,760,000 ms,
		// which is above 2,700,000, so its timestamp shows; one at exactly 10:45 is not greater
		// and stays hidden.
		if (position > 0) {
			Date pdate = ((OneToOneMessage) getItem(position - 1)).getCreatedOn();
			Date date = (Date) ((OneToOneMessage) getItem(position)).getCreatedOn();
			long diff = date.getTime() - pdate.getTime();
			if (diff > 45 * 60 * 1000) { // 45 min to show
				holder.timestamp.setVisibility(View.VISIBLE);
			} else {
				holder.timestamp.setVisibility(View.GONE);
			}
		} else {
			holder.timestamp.setVisibility(View.VISIBLE);
		}

		// set the text of the message
		if (message.getTextMessage() != null)
			holder.textMessage.setText(message.getTextMessage());
		else
			holder.textMessage.setText("");
		
		// hide the userName if there is one
		if (holder.userName!=null) holder.userName.setVisibility(View.GONE);
		// A recycled row may carry an error icon and retry listeners from another message, so both
		// are cleared before the error check.
		holder.informIcon.setVisibility(View.GONE);
		holder.informIcon.setOnClickListener(null);
		holder.userImage.setOnClickListener(null);
		
		holder.informIcon.setOnClickListener(null);
		holder.userImage.setOnClickListener(null);
		// On a failed send, the image margin widens to 36dp and the icon is shown; tapping the
		// icon or the image asks the activity to retry this text message.
		if (message.getIsError()){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.userImage.getLayoutParams();
			params.setMargins(0, 0, (int) (36 * resources.getDisplayMetrics().density), 0);
			holder.userImage.setLayoutParams(params);
			holder.informIcon.setVisibility(View.VISIBLE);
			holder.informIcon.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					((OneToOneConversationActivity) context).retryTextMessage(message);
				}});
			holder.userImage.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					((OneToOneConversationActivity) context).retryTextMessage(message);
				}});
		}
		
		
		
		// The avatar is fetched by the sender's path URL through the image worker, which fills the
		// given ImageView.
		iWork.loadImage(ImageUtils.getPathUrl(message.getSender()), holder.userImage);
		
	}

	/**
	 * Same timestamp rule as the text overload, but informIcon here shows whenever the message has
	 * not been listened to.
	 */
	protected void bindCellView(final AudioViewHolder holder, final int position) {
		final OneToOneAudioMessage message = (OneToOneAudioMessage) getItem(position);
		
		holder.timestamp.setText(DateFormat.format("MMM d, yyyy  h:mm a", message.getCreatedOn()));
		if (position > 0) {
			Date pdate = ((OneToOneMessage) getItem(position - 1)).getCreatedOn();
			Date date = (Date) ((OneToOneMessage) getItem(position)).getCreatedOn();
			long diff = date.getTime() - pdate.getTime();
			if (diff > 45 * 60 * 1000) { // 45 min to show
				holder.timestamp.setVisibility(View.VISIBLE);
			} else {
				holder.timestamp.setVisibility(View.GONE);
			}
		} else {
			holder.timestamp.setVisibility(View.VISIBLE);
		}
		
		// hide the userName if there is one
		if (holder.userName !=null) holder.userName.setVisibility(View.GONE);
		// For others' rows this is the new-message icon, while own rows hold the error icon, so an
		// unheard own recording also shows it.
		if (message.hasBeenListenedTo()){
			holder.informIcon.setVisibility(View.GONE);
		}
		else{
			holder.informIcon.setVisibility(View.VISIBLE);
		}
		
		holder.informIcon.setOnClickListener(null);
		holder.userImage.setOnClickListener(null);
		
		// The error branch forces the icon visible even if the message was listened to, and taps
		// retry the audio message.
		if (message.getIsError()){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.userImage.getLayoutParams();
			params.setMargins(0, 0, (int) (36 * resources.getDisplayMetrics().density), 0);
			holder.userImage.setLayoutParams(params);
			holder.informIcon.setVisibility(View.VISIBLE);
			holder.informIcon.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					((OneToOneConversationActivity) context).retryAudioMessage(message);
				}});
			holder.userImage.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					((OneToOneConversationActivity) context).retryAudioMessage(message);
				}});
			
		}
		
		// set the duration text of the message
		holder.timer.setText(createTimerText(message.getDuration().intValue() / 1000));

		// Reached after the duration text is set; the duration is treated as milliseconds and
		// truncated to whole seconds before formatting.
		iWork.loadImage(ImageUtils.getPathUrl(message.getSender()), holder.userImage);
	}
	
	/**
	 * Formats whole seconds as minutes and two-digit seconds, e.g. 125 gives 2 and 05, so "2:05",
	 * and 0 gives "0:00"; minutes are not padded and can exceed 59.
	 */
	private String createTimerText(int time) {
		DecimalFormat df = new DecimalFormat("00");
		String secs = df.format(time % 60);
		return time / 60 + ":" + secs;
	}

	/**
	 * Lookups cached once per text row and reused on each rebind; userName is hidden on every
	 * bind.
	 */
	public static class TextViewHolder {
		public ImageView userImage;
		public ImageView informIcon;
		public TextView userName;
		public TextView timestamp;
		public TextView textMessage;
	}
	
	/**
	 * Lookups cached once per audio row; timer, playButton and progress are also the widgets
	 * handed to the audio player.
	 */
	public static class AudioViewHolder {
		public ImageView userImage;
		public ImageView informIcon;
		public TextView userName;
		public TextView timestamp;
		public TextView timer;
		public ImageButton playButton;
		public ProgressBar progress;
	}

	

}
