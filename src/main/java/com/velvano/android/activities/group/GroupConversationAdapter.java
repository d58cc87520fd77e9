/*
 * Binds a list of group messages to chat rows, choosing one of five row kinds per message: audio
 * or text, placed on the right for the session user's own messages and on the left for others',
 * plus activity notices. getView inflates a row only when no recycled view is passed, keeps a
 * holder in the row's tag, and then fills it through bindCellView. bindCellView decides timestamp
 * visibility from the gap to the previous message and adds retry handlers for failed sends. Audio
 * rows hand playback state and clicks to the injected player. Long presses and retries call back
 * into the context, which must be a GroupConversationActivity.
 */
package com.velvano.android.activities.group;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.velvano.entity.GroupActivityMessage;
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.GroupTextMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupConversationAdapter extends BaseAdapter {

	@Inject
	protected PrivateAudioMessagePlayer<GroupAudioMessage> aPlayer;
	@Inject
	protected Context context;
	/**
	 * Backing list for every row. getArrayListMessages returns this same reference, and each
	 * mutator here calls notifyDataSetChanged so the ListView redraws.
	 */
	@Inject
	protected List<GroupMessage> messages;
	@Inject
	protected HalloClientSession currentSession;
	@Inject
	protected Resources resources;
	@Inject
	protected HalloImageWorker iWork;
	@Inject
	protected LayoutInflater inflater;
	@Inject
	protected Injector injector;

	@Inject
	public GroupConversationAdapter(Context c) {
		context = c;
	}

	/**
	 * Uses the given list as the backing list; this constructor sets none of the other
	 * dependencies.
	 */
	public GroupConversationAdapter(List<GroupMessage> messages) {
		this.messages = messages;
	}

	public void addMessage(GroupMessage m) {
		messages.add(m);
		notifyDataSetChanged();
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	// Insert messages at the front of the list
	public void addMessages(List<GroupMessage> m) {
		messages.addAll(0, m);
		notifyDataSetChanged();
	}

	// Append messages to the end of the list
	public void addFrontMessages(List<GroupMessage> m) {
		messages.addAll(m);
		notifyDataSetChanged();
	}

	public PrivateAudioMessagePlayer getaPlayer() {
		return aPlayer;
	}

	public void removeMessage(GroupMessage m) {
		messages.remove(m);
		notifyDataSetChanged();
	}

	public ArrayList<GroupMessage> getArrayListMessages() {
		return (ArrayList<GroupMessage>) this.messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	public GroupMessage getItem(int i) {
		return messages.get(i);
	}

	/**
	 * Ids are positions, so they shift whenever addMessages inserts messages at the front.
	 */
	public long getItemId(int i) {
		return i;
	}

	// Row view types: own messages on the right, others' on the left
	private final static int LEFT_AUDIO = 1, RIGHT_AUDIO = 0, LEFT_TEXT = 3,
			RIGHT_TEXT = 2, GROUP_ACTIVITY_MESSAGE = 4;

	@Override
	public int getItemViewType(int position) {
		// The result must stay within 0..getViewTypeCount()-1, because the ListView keys recycled
		// views by it. For example, an audio message whose sender equals the session user gets
		// RIGHT_AUDIO (0), and the same message from another member gets LEFT_AUDIO (1). Anything
		// that is neither audio nor activity takes the text branch and is later cast to
		// GroupTextMessage.
		GroupMessage m = getItem(position);
		if (m instanceof GroupAudioMessage) {

			return ((m.getSender().equals(currentSession.getSessionUser())) ? RIGHT_AUDIO
					: LEFT_AUDIO);
		} else if (m instanceof GroupActivityMessage) {
			return GROUP_ACTIVITY_MESSAGE;
		}

		else {
			return ((m.getSender().equals(currentSession.getSessionUser()))) ? RIGHT_TEXT
					: LEFT_TEXT;
		}

	}

	@Override
	public int getViewTypeCount() {
		// Must match the five type constants 0 through 4; a smaller count would let the ListView
		// hand a row of one kind to a message of another kind.
		return 5;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// The ListView only passes back a convertView built for the same view type, so each branch
		// can cast the tag to its own holder class.
		int type = getItemViewType(position);
		View pv;
		switch (type) {
		case RIGHT_AUDIO:
			final AudioViewHolder audioViewHolder;
			if (convertView == null) {
				// Inflated with no parent, so the layout params of the row's root are ignored and
				// the ListView applies its own.
				pv = inflater.inflate(R.layout.priv_base_row_right, null);
				audioViewHolder = new AudioViewHolder();
				// The base row's stub is replaced by the audio bar only when the row is first
				// created; recycled rows reuse the views already inflated.
				final ViewStub audioStubRight = (ViewStub) pv.findViewById(R.id.priv_view_stub);
				audioStubRight.setLayoutResource(R.layout.priv_message_bar_right);
				audioStubRight.inflate();
				audioViewHolder.userImage = (ImageView) pv.findViewById(R.id.priv_message_userimage);
				audioViewHolder.informIcon = (ImageView) pv.findViewById(R.id.priv_message_error_icon);
				audioViewHolder.userName = (TextView) pv.findViewById(R.id.priv_message_username);
				audioViewHolder.timestamp = (TextView) pv.findViewById(R.id.priv_message_timestamp);
				audioViewHolder.timer = (TextView) pv.findViewById(R.id.priv_message_timer);
				audioViewHolder.playButton = (ImageButton) pv.findViewById(R.id.priv_message_play_button);
				audioViewHolder.progress = (ProgressBar) pv.findViewById(R.id.priv_message_progess);
				pv.setTag(audioViewHolder);
			}else {
				pv = convertView;
				audioViewHolder = (AudioViewHolder) pv.getTag();
			}
			// Reset the user image margin, an error row may have widened it
			RelativeLayout.LayoutParams audioImageReset = (RelativeLayout.LayoutParams) audioViewHolder.userImage.getLayoutParams();
			// At density 2.0 this is 20 px, against the 72 px an error row sets.
			audioImageReset.setMargins(0, 0, (int) (10.0f * resources.getDisplayMetrics().density),0);
			audioViewHolder.userImage.setLayoutParams(audioImageReset);

			bindCellView(audioViewHolder, position);
			final View rightAudioView = pv;
			// The row, timer, progress bar and button are passed on every bind because a recycled
			// row now shows a different message. The click listener below is also replaced on each
			// bind, so a click always refers to the current position.
			aPlayer.checkMessage(getItem(position), rightAudioView, audioViewHolder.timer,
					audioViewHolder.progress, audioViewHolder.playButton);
			audioViewHolder.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					aPlayer.handleClick((GroupAudioMessage) getItem(position), rightAudioView,
							audioViewHolder.timer, audioViewHolder.progress,
							audioViewHolder.playButton);
				}
			});
			break;
		case LEFT_AUDIO:
			final AudioViewHolder audioViewHolder2;
			if (convertView == null) {
				pv = inflater
						.inflate(R.layout.priv_base_row_left, null);
				audioViewHolder2 = new AudioViewHolder();
				ViewStub audioStubLeft = (ViewStub) pv
						.findViewById(R.id.priv_view_stub);
				audioStubLeft
						.setLayoutResource(R.layout.priv_message_bar_right);
				audioStubLeft.inflate();
				audioViewHolder2.userImage = (ImageView) pv
						.findViewById(R.id.priv_message_userimage);
				audioViewHolder2.informIcon = (ImageView) pv
						.findViewById(R.id.priv_message_new_icon);
				audioViewHolder2.userName = (TextView) pv
						.findViewById(R.id.priv_message_username);
				audioViewHolder2.timestamp = (TextView) pv
						.findViewById(R.id.priv_message_timestamp);
				audioViewHolder2.timer = (TextView) pv
						.findViewById(R.id.priv_message_timer);
				audioViewHolder2.playButton = (ImageButton) pv
						.findViewById(R.id.priv_message_play_button);
				audioViewHolder2.progress = (ProgressBar) pv
						.findViewById(R.id.priv_message_progess);
				pv.setTag(audioViewHolder2);
			} else {
				pv = convertView;
				audioViewHolder2 = (AudioViewHolder) pv.getTag();
			}

			bindCellView(audioViewHolder2, position);
			final View leftAudioView = pv;
			aPlayer.checkMessage(getItem(position), leftAudioView, audioViewHolder2.timer,
					audioViewHolder2.progress, audioViewHolder2.playButton);

			audioViewHolder2.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					aPlayer.handleClick((GroupAudioMessage) getItem(position), leftAudioView,
							audioViewHolder2.timer, audioViewHolder2.progress,
							audioViewHolder2.playButton);
					// Hides the new-message icon once the player reports the message as heard;
					// bindCellView shows that icon for every unheard audio message.
					if (((GroupAudioMessage) getItem(position)).hasBeenListenedTo()) {
						audioViewHolder2.informIcon.setVisibility(View.GONE);
					}
				}
			});
			break;
		case RIGHT_TEXT:
			final TextViewHolder textViewHolder1;
			if (convertView == null) {
				pv = inflater
						.inflate(R.layout.priv_base_row_right, null);
				textViewHolder1 = new TextViewHolder();
				ViewStub textStubRight = (ViewStub) pv
						.findViewById(R.id.priv_view_stub);
				textStubRight.setLayoutResource(R.layout.priv_text_layout);
				textStubRight.inflate();
				textViewHolder1.userImage = (ImageView) pv
						.findViewById(R.id.priv_message_userimage);
				textViewHolder1.informIcon = (ImageView) pv
						.findViewById(R.id.priv_message_error_icon);
				textViewHolder1.userName = (TextView) pv
						.findViewById(R.id.priv_message_username);
				textViewHolder1.timestamp = (TextView) pv
						.findViewById(R.id.priv_message_timestamp);
				textViewHolder1.textMessage = (TextView) pv
						.findViewById(R.id.priv_text_msg);

				// Margins and anchoring are set in code once per new row, and recycled rows keep
				// them. The container sits left of the user image with a 7 dp gap, and the bubble
				// gets a 60 dp left margin, leaving that space free on the far side.
				RelativeLayout.LayoutParams containerP = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				containerP.setMargins(
						0,
						0,
						(int) (7.0f * resources.getDisplayMetrics().density),
						0);
				containerP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				containerP.addRule(RelativeLayout.LEFT_OF, R.id.priv_message_userimage);
				pv.findViewById(R.id.text_container_layout).setLayoutParams(containerP);

				LinearLayout.LayoutParams containerP2 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				containerP2.setMargins((int) (60.0f * resources
						.getDisplayMetrics().density), 0, 0, 0);
				textViewHolder1.textMessage.setLayoutParams(containerP2);

				pv.setTag(textViewHolder1);
			} else {
				pv = convertView;
				textViewHolder1 = (TextViewHolder) pv.getTag();
			}
			// The bubble background is set on every bind, whether the row is new or recycled.
			textViewHolder1.textMessage.setBackgroundResource(R.drawable.rightbubble);

			// Reset the user image margin, an error row may have widened it
			RelativeLayout.LayoutParams imageReset = (RelativeLayout.LayoutParams) textViewHolder1.userImage.getLayoutParams();
			imageReset.setMargins(0, 0, (int) (10.0f * resources.getDisplayMetrics().density),0);
			textViewHolder1.userImage.setLayoutParams(imageReset);

			bindCellView(textViewHolder1, position);
			break;
		case LEFT_TEXT:
			final TextViewHolder textViewHolder2;
			if (convertView == null) {
				pv = inflater
						.inflate(R.layout.priv_base_row_left, null);
				textViewHolder2 = new TextViewHolder();
				ViewStub textStubLeft = (ViewStub) pv
						.findViewById(R.id.priv_view_stub);
				textStubLeft.setLayoutResource(R.layout.priv_text_layout);
				textStubLeft.inflate();
				textViewHolder2.userImage = (ImageView) pv
						.findViewById(R.id.priv_message_userimage);
				textViewHolder2.informIcon = (ImageView) pv
						.findViewById(R.id.priv_message_new_icon);
				textViewHolder2.userName = (TextView) pv
						.findViewById(R.id.priv_message_username);
				textViewHolder2.timestamp = (TextView) pv
						.findViewById(R.id.priv_message_timestamp);
				textViewHolder2.textMessage = (TextView) pv
						.findViewById(R.id.priv_text_msg);

				// Mirrors the right-side setup: a 7 dp gap beside the user image and 60 dp kept
				// free to the right of the bubble.
				LinearLayout.LayoutParams containerP = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				containerP.setMargins(
						(int) (7.0f * resources.getDisplayMetrics().density),
						0, 0, 0);
				pv.findViewById(R.id.text_container_layout).setLayoutParams(
						containerP);

				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.setMargins(0, 0, (int) (60.0f * resources
						.getDisplayMetrics().density), 0);
				textViewHolder2.textMessage.setLayoutParams(textParams);

				pv.setTag(textViewHolder2);
			} else {
				pv = convertView;
				textViewHolder2 = (TextViewHolder) pv.getTag();

			}
			textViewHolder2.textMessage.setBackgroundResource(R.drawable.leftbubble);
			bindCellView(textViewHolder2, position);
			break;
		case GROUP_ACTIVITY_MESSAGE:

			final GAMViewHolder messageViewHolder;
			if (convertView == null) {
				pv = inflater.inflate(R.layout.conv_act_message, null);
				messageViewHolder = new GAMViewHolder();
				messageViewHolder.message = (TextView) pv
						.findViewById(R.id.activity_message);
				pv.setTag(messageViewHolder);
			} else {
				pv = convertView;
				messageViewHolder = (GAMViewHolder) pv.getTag();

			}
			// Activity rows show only the notice text; the check below gives them no touch or
			// long-click listeners.
			messageViewHolder.message.setText(((GroupActivityMessage) getItem(position))
					.getActivityMessage());
			break;
		default:
			// Unreachable in practice, because getItemViewType returns only the five handled
			// types.
			pv = convertView;
			break;
		}

		if (type != GROUP_ACTIVITY_MESSAGE) {
			pv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {

					// Casts the row's own background, so every non-activity row layout must use a
					// TransitionDrawable background, or a touch throws ClassCastException.
					TransitionDrawable i = (TransitionDrawable) v
							.getBackground();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						i.startTransition(500);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						i.resetTransition();

					}
					// Returning false leaves the event unconsumed, so the click and long-click
					// handlers still fire.
					return false;

				}
			});

			// The position captured at bind time fetches the message when the press happens; the
			// context must be a GroupConversationActivity.
			pv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((GroupConversationActivity) context).deleteMessage(getItem(position));
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}

		return pv;
	}

	/**
	 * Fills a text row for the message at position, which must be a GroupTextMessage, resetting
	 * every piece of state a recycled row might still carry.
	 */
	protected void bindCellView(TextViewHolder holder, final int position) {

		final GroupTextMessage message = (GroupTextMessage) getItem(position);

		// Abbreviated month, day and year, then hour and minute with AM/PM.
		holder.timestamp.setText(DateFormat.format(
				"MMM d, yyyy  h:mm a", message.getCreatedOn()));

		// Only show the timestamp if more than 45 minutes passed since the previous message
		if (position > 0) {
			// The previous row may be any message kind, including an activity notice, because only
			// its getCreatedOn is used.
			Date pdate = getItem(position - 1).getCreatedOn();
			Date date = message.getCreatedOn();
			long diff = (date.getTime() - pdate.getTime());
			// 45 × 60000 = 2,700,000 ms. If the previous message is at 10:00 and this one at
			// 10:50, diff is 3,000,000 and the timestamp shows. At 10:30 it is 1,800,000 and stays
			// hidden, and a gap of exactly 45 minutes also hides it.
			long maxDiff = 45 * 60000;
			if (diff > maxDiff) {
				holder.timestamp.setVisibility(View.VISIBLE);

			} else {
				holder.timestamp.setVisibility(View.GONE);
			}

		} else {
			// The first row has no predecessor, so it always shows its timestamp.
			holder.timestamp.setVisibility(View.VISIBLE);

		}

		if (message.getTextMessage() != null) {
			holder.textMessage.setText(message.getTextMessage());
		} else {
			// Clears any text left over from the recycled row's previous message.
			holder.textMessage.setText("");
		}

		if (holder.userName != null) {
			holder.userName.setText(message.getSender().getDisplayedName());
		}

		// Rows are recycled, so the icon and listeners are cleared first. Otherwise a row now
		// showing a sent message could keep a failed message's retry handler.
		holder.informIcon.setVisibility(View.GONE);
		holder.informIcon.setOnClickListener(null);
		holder.userImage.setOnClickListener(null);
		holder.informIcon.setOnClickListener(null);
		holder.userImage.setOnClickListener(null);
		if (message.getIsError()) {
			// Make room for the error icon next to the user image
			RelativeLayout.LayoutParams containerP = (RelativeLayout.LayoutParams) holder.userImage.getLayoutParams();
			// 36 dp against the 10 dp that getView resets to; at density 1.5 that is 54 px against
			// 15 px, after int truncation.
			containerP.setMargins(0, 0,	(int) (36.0f * resources.getDisplayMetrics().density), 0);
			holder.userImage.setLayoutParams(containerP);
			holder.informIcon.setVisibility(View.VISIBLE);
			holder.informIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((GroupConversationActivity) context).retryTextMessage(message);
				}
			});
			holder.userImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((GroupConversationActivity) context).retryTextMessage(message);
				}
			});
		}

		// Requested on every bind so the image view is asked for the current sender's picture, not
		// the one the recycled row last showed.
		iWork.loadImage(ImageUtils.getPathUrl(message.getSender()), holder.userImage);

	}

	/**
	 * Fills an audio row for the message at position, which must be a GroupAudioMessage. It uses
	 * the same timestamp, name and error handling as the text version, plus the unheard indicator
	 * and the duration text.
	 */
	protected void bindCellView(AudioViewHolder holder, final int position) {
		final GroupAudioMessage message = (GroupAudioMessage) getItem(position);
		holder.timestamp.setText(DateFormat.format(
				"MMM d, yyyy  h:mm a", message.getCreatedOn()));

		// Only show the timestamp if more than 45 minutes passed since the previous message
		if (position > 0) {
			Date pdate = getItem(position - 1).getCreatedOn();
			Date date = message.getCreatedOn();
			long diff = (date.getTime() - pdate.getTime());
			long maxDiff = 45 * 60000;
			if (diff > maxDiff) {
				holder.timestamp.setVisibility(View.VISIBLE);

			} else {
				holder.timestamp.setVisibility(View.GONE);
			}

		} else {
			holder.timestamp.setVisibility(View.VISIBLE);

		}
		if (holder.userName != null) {
			holder.userName.setText(message.getSender().getDisplayedName());
		}

		// An unheard message shows the inform icon. An error below also shows it, so a failed
		// message displays the icon whether it was heard or not.
		if (message.hasBeenListenedTo()) {
			holder.informIcon.setVisibility(View.GONE);

		} else {
			holder.informIcon.setVisibility(View.VISIBLE);
		}

		// Cleared on every bind, so a recycled row does not keep a retry handler from an earlier
		// failed message.
		holder.informIcon.setOnClickListener(null);
		holder.userImage.setOnClickListener(null);

		if (message.getIsError()) {
			// Make room for the error icon next to the user image
			RelativeLayout.LayoutParams containerP2 = (RelativeLayout.LayoutParams) holder.userImage.getLayoutParams();
			containerP2
					.setMargins(
							0,
							0,
							(int) (36.0f * resources.getDisplayMetrics().density),
							0);
			holder.userImage.setLayoutParams(containerP2);
			holder.informIcon.setVisibility(View.VISIBLE);
			holder.informIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((GroupConversationActivity) context).retryAudioMessage(message);
				}
			});
			holder.userImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((GroupConversationActivity) context).retryAudioMessage(message);
				}
			});
		}
		// Integer division by 1000 drops fractions: a duration of 125,900 becomes 125, which
		// becomes "2:05".
		holder.timer.setText(createTimerText((message.getDuration().intValue() / 1000)));

		iWork.loadImage(ImageUtils.getPathUrl(message.getSender()), holder.userImage);
	}

	/**
	 * Holders cache a row's child views in its tag, so rebinding a recycled row skips
	 * findViewById.
	 */
	public static class TextViewHolder {

		public ImageView userImage;
		public ImageView informIcon;
		public TextView timestamp;
		public TextView userName;
		public TextView textMessage;
	}

	public static class GAMViewHolder {

		public TextView message;
	}

	public static class AudioViewHolder {

		public ImageView userImage;
		public ImageView informIcon;
		public TextView timestamp;
		public TextView userName;
		public TextView timer;
		public ProgressBar progress;
		public ImageButton playButton;
	}

	/**
	 * Seconds are zero-padded to two digits and minutes are not padded or capped: 59 gives "0:59"
	 * and 3600 gives "60:00".
	 */
	private String createTimerText(int time) {
		DecimalFormat fmt = new DecimalFormat("00");
		String seconds = fmt.format(time%60);

		return time/60+":"+seconds;
	}
}
