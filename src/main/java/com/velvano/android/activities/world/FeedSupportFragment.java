/*
 * Binds world message rows and coordinates voice playback for them. It keeps one PlaybackHandler
 * per message in playbackMap, created on the first bind and reused after that, and as the
 * PlaybackCallback it stops every other handler when one message starts. Playback stops on
 * tab-switch broadcasts and in onStop, and while the fragment is started the volume keys control
 * the voice-call stream. Snippet text gets clickable hashtag and mention spans, found by the
 * twitter-text Extractor, that open a hashtag list or a loaded user profile.
 */
package com.velvano.android.activities.world;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.PlaybackCallback;
import com.velvano.android.activities.PlaybackHandler;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.util.RelativeDateFormatter;
import com.velvano.entity.Message;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.twitter.Extractor;
import com.twitter.Extractor.Entity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;

public class FeedSupportFragment extends RoboFragment implements PlaybackCallback {

	private HalloImageWorker iWork;

	/**
	 * Keyed by message equality, so rebinding a message reuses its handler.
	 */
	private Map<Message, PlaybackHandler> playbackMap = new HashMap<Message, PlaybackHandler>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iWork = new HalloImageWorker(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		// Either tab-switch action stops all playback.
		intentFilter.addAction("GlobalTabSwitchedNotification");
		intentFilter.addAction("WorldTabSwitchedNotification");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			terminatePlayback();
		}
	};

	/**
	 * Span indices come from the Extractor run on the same string, so they line up with the
	 * spannable. Hashtags use inclusive-inclusive spans and mentions use exclusive-inclusive
	 * spans.
	 */
	private CharSequence createSnippetMessage(String message) {
		SpannableString sp = new SpannableString(message);
		Extractor extractor = new Extractor();
		List<Entity> tags = extractor.extractHashtagsWithIndices(message);
		for (Entity tag : tags) {
			HashTagClickHandler span = new HashTagClickHandler(tag);
			sp.setSpan(span, tag.getStart(), tag.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}

		List<Entity> mentions = extractor.extractMentionedScreennamesWithIndices(message);
		for (Entity mention : mentions) {
			MentionClickHandler span = new MentionClickHandler(mention);
			sp.setSpan(span, mention.getStart(), mention.getEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		return sp;
	}

	private class HashTagClickHandler extends ClickableSpan {
		private Entity tag;

		public HashTagClickHandler(Entity tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View widget) {
			// CLEAR_TOP brings an existing HashtagListActivity to the top of the task instead of
			// stacking a new one.
			Intent intent = new Intent(getActivity(), HashtagListActivity.class);
			intent.putExtra("tag", tag.getValue());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Both span types share this colour with no underline.
			ds.setColor(getResources().getColor(R.color.tapvox_blue2));
			ds.setUnderlineText(false);
		}

	}

	private class MentionClickHandler extends ClickableSpan {

		private Entity user;

		public MentionClickHandler(Entity user) {
			this.user = user;
		}

		@Override
		public void onClick(View widget) {
			// The user is loaded by the mention's screen name before the profile opens; a failed
			// load leaves the click without effect.
			HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), getActivity());
			us.reloadUserObject(user.getValue(), new HalloClientCallback() {

				@Override
				protected void completed(boolean success, Object data, Throwable ex) {
					if (success) {
						Intent intent = new Intent(getActivity(), ProfileStandaloneActivity.class);
						Bundle b = new Bundle();
						b.putParcelable("user", (User) data);
						intent.putExtras(b);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			});

		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(getResources().getColor(R.color.tapvox_blue2));
			ds.setUnderlineText(false);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Points the hardware volume keys at the voice-call stream that playback uses.
		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void onStop() {
		super.onStop();
		terminatePlayback();
	}

	@Override
	public void playMessage(Message message) {
		// Handlers are compared by reference; every one except the chosen message's is stopped,
		// and a null message stops them all.
		for (Message key : playbackMap.keySet()) {
			if (key != message)
				playbackMap.get(key).stopPlayback();
		}
		if (message != null)
			playbackMap.get(message).startPlayback();
	}

	public void terminatePlayback() {
		for (PlaybackHandler handler : playbackMap.values()) {
			handler.stopPlayback();
		}
	}

	public void bindMessageViews(View view, final WorldMessage message, boolean paused) {
		bindMessageViews(view, message, paused, getActivity());

	}

	public void bindMessageViews(View view, final WorldMessage message, boolean paused, Activity activity) {
		ImageView userImage = (ImageView) view.findViewById(R.id.wolrd_message_image);
		TextView userName = (TextView) view.findViewById(R.id.world_message_name);
		TextView snippet = (TextView) view.findViewById(R.id.world_message_snippet);
		TextView timestamp = (TextView) view.findViewById(R.id.world_message_timestamp);
		TextView likes = (TextView) view.findViewById(R.id.world_message_likes);
		TextView replies = (TextView) view.findViewById(R.id.world_message_replies);
		TextView inReply = (TextView) view.findViewById(R.id.world_in_reply_to);
		final User sender = message.getSender();

		//Display or hide the error message icon
		if (message.getIsError())
			view.findViewById(R.id.error_message_icon).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.error_message_icon).setVisibility(View.GONE);

		// Setting up UI components

		userName.setText(sender.getUserName());
		// When not paused, the avatar always loads. When paused, it loads only if the worker
		// already has the URL's key; otherwise a transparent placeholder is shown.
		if (!paused) {
			iWork.loadImage(ImageUtils.getPathUrl(sender), userImage);
		} else if (!iWork.hasKey(ImageUtils.getPathUrl(sender)))
			userImage.setImageResource(android.R.color.transparent);
		else
			iWork.loadImage(ImageUtils.getPathUrl(sender), userImage);
		userImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping your own avatar does nothing.
				if (!sender.equals(HalloClientSession.currentSession().getSessionUser())) {
					Intent intent = new Intent(getActivity(), ProfileStandaloneActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("user", sender);
					intent.putExtras(b);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

		snippet.setText(createSnippetMessage(message.getSnippet()));
		snippet.setClickable(true);
		snippet.setMovementMethod(LinkMovementMethod.getInstance());
		Date date = message.getCreatedOn();
		String dateString = RelativeDateFormatter.formatWorldDate(date);
		timestamp.setText(dateString);
		// A missing count shows as "0".
		if (message.getLikeCount() != null)
			likes.setText(message.getLikeCount().toString());
		else
			likes.setText("0");
		if (message.getReplyCount() != null)
			replies.setText(message.getReplyCount().toString());
		else
			replies.setText("0");

		// The Boolean reply flag treats null as false.
		if (message.getReply() != null && message.getReply())
			inReply.setVisibility(View.VISIBLE);
		else
			inReply.setVisibility(View.GONE);

		// ListView recycles rows, so an existing handler is pointed at the current row view on
		// each bind.
		PlaybackHandler handler = playbackMap.get(message);
		if (handler == null) {
			handler = new PlaybackHandler(activity, message, this);
			playbackMap.put(message, handler);
		}
		handler.setParentView(view);
		handler.setExpandedRation(2.7);
	}

	public void bindMessageViews(View view, Cursor cursor, boolean paused) {
		// The cast fails for any Cursor that is not a WorldMessageCursor.
		WorldMessage message = (WorldMessage) ((WorldMessageCursor) cursor).get(10);
		bindMessageViews(view, message, paused);
	}

}
