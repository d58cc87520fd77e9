/*
 * Shows one group's message thread and lets the user send text and recorded voice messages to it.
 * onCreate builds the list with a "load earlier" header, restores saved messages or fetches pages
 * through the injected provider, and wires the record, flip and send controls. Each sent message
 * goes into the adapter at once with a local id taken from its creation time. It is later swapped
 * for the server's copy, or flagged as an error and kept in the shared groupErrors map, which the
 * first load merges back in. A local broadcast receiver pulls in single changed messages, and the
 * lifecycle methods set and reset speakerphone and audio mode.
 */
package com.velvano.android.activities.group;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.velvano.android.ConversationsListActivity;
import com.velvano.android.R;
import com.velvano.android.RecordingDialog;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.activities.fragment.AlertDialogFragment;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.newclient.HalloGroupConversationProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.Group;
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.GroupTextMessage;
import com.velvano.entity.PagedGroupConversation;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Activity for one group conversation; the conversation extra is required, and its recipient group
 * drives every load, send and delete.
 */
public class GroupConversationActivity extends RoboFragmentActivity {

	@Inject
	protected GroupConversationAdapter adapter;

	@InjectExtra(value = "conversation", optional = false)
	protected GroupConversation conversation;

	@InjectView(R.id.conv_empty_layout)
	protected LinearLayout emptyLayout;
	@InjectView(R.id.conv_empty_message)
	protected ImageView emptyMessage;

	@InjectView(R.id.conv_record_button)
	protected ImageButton recordButton;
	@InjectView(R.id.send_text_button)
	protected ImageButton sendTextButton;
	@InjectView(R.id.conv_record_button2)
	protected EditText textMessageEditText;

	@InjectView(R.id.priv_load_spinner)
	protected ProgressBar loadingBar;

	@Inject
	protected LayoutInflater inflater;

	/**
	 * Dialog id passed to showDialog by the record button and matched in onCreateDialog.
	 */
	protected static final int RECORDING_DIALOG = 1;

	@InjectView(android.R.id.list)
	protected ListView listView;
	@InjectView(R.id.priv_conv_flipper)
	protected ViewFlipper viewFlipper;
	@InjectView(R.id.conv_flip_button)
	protected ImageButton flipButton;

	@Inject
	protected HalloImagePeon iWork;

	@InjectResource(R.anim.fade_in_anim_list)
	protected Animation fadeInAnim;
	@InjectResource(R.anim.flip_in_anim)
	protected Animation flipIn;
	@InjectResource(R.anim.flip_out_anim)
	protected Animation flipOut;
	@InjectResource(R.anim.flip_in_right)
	protected Animation flipInRight;//right
	@InjectResource(R.anim.flip_out_right)
	protected Animation flipOutRight;//right
	@InjectResource(R.drawable.icontexttoggle)
	protected Drawable iconText;
	@InjectResource(R.drawable.iconvoicetoggle)
	protected Drawable iconVoice;

	/**
	 * When true, onDestroy leaves the audio mode, speakerphone and player untouched; only
	 * onDestroy reads it.
	 */
	protected Boolean configurationChange = false;
	/**
	 * Paging cursor sent with each load; a page that returns zero as its next index means there is
	 * nothing earlier, so the load-earlier header is removed.
	 */
	protected Long nextIndex = 0l;

	protected TextView titleContactName;
	protected CheckBox titleSpeakerButton;

	@Inject
	protected Resources resources;

	/**
	 * True while the flipper shows the text input page; saved in onSaveInstanceState and restored
	 * in onCreate.
	 */
	protected boolean editState = false;

	@Inject
	protected MPMetrics mpMetrics;

	@Inject
	protected InputMethodManager methodManager;

	@Inject
	protected AudioManager audioManager;

	/**
	 * List header that fetches the next older page on tap.
	 */
	protected View loadEarlier;

	/**
	 * Handles only the group-modified action, and only when the group extra matches the recipient
	 * id ignoring case; the changed message is fetched and appended, and a failed fetch is
	 * ignored.
	 */
	protected BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velvano.notifications.GroupConversationModifiedNotification")) {

				String messageId = intent.getStringExtra("messageId");
				String groupId = intent.getStringExtra("group");

				if (recipient.getId().toString().equalsIgnoreCase(groupId)) {
					source.loadMessageForMessageId(messageId, new HalloGenericCallback<GroupMessage>() {
						@Override
						public void onSuccess(GroupMessage data) {
							adapter.addMessage(data);
						}

						@Override
						public void onFailure(APIError err, Throwable ex) {

						}
					});
				}
			}

		}
	};

	@Inject
	protected HalloGroupConversationProvider source;
	protected Group recipient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.priv_conversation_activity);

		// recipient must be set before setupTitle, the listeners and the loads, which all read it.
		recipient = conversation.getRecipient();

		/**
		 * Instantiate the "load earlier" button
		 */
		loadEarlier = inflater.inflate(R.layout.load_earlier_messages_button, null);
		loadEarlier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMessages();
			}
		});
		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		listView.addHeaderView(loadEarlier);

		// A 25-pixel white footer row leaves a gap under the last message.
		LinearLayout viewFooter = new LinearLayout(this);
		viewFooter.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 25);

		viewFooter.setLayoutParams(lp);

		viewFooter.setBackgroundColor(getResources().getColor(R.color.tapvox_white));

		listView.addFooterView(viewFooter);

		setupTitle();

		listView.setAdapter(adapter);

		// Start with only the empty layout visible; checkEmpty or checkEmptyNoAnim picks the real
		// state once messages exist.
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		emptyMessage.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);

		audioManager.setSpeakerphoneOn(TapVoxApplication.shouldSpeakerBeOn);

		// Registered here and unregistered in onDestroy, so updates arrive only while this
		// activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver,
				new IntentFilter("com.velvano.notifications.GroupConversationModifiedNotification"));

		viewFlipper.setInAnimation(flipIn);
		viewFlipper.setOutAnimation(flipOut);

		// After a restore, one showNext brings back the text page if it was showing.
		if (savedInstanceState != null)
			editState = savedInstanceState.getBoolean("editState", false);
		if (editState)
			viewFlipper.showNext();

		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(RECORDING_DIALOG);
			}

		});

		// Each tap flips the page and toggles editState. Entering text mode focuses the box,
		// forces the keyboard and switches to the right-hand animations, so the flip back uses
		// them. Leaving clears the draft, restores the default animations and hides the keyboard.
		flipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewFlipper.showNext();
				editState = !editState;

				if (editState) {
					textMessageEditText.requestFocus();
					methodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

					viewFlipper.setInAnimation(flipInRight);
					viewFlipper.setOutAnimation(flipOutRight);
					flipButton.setImageDrawable(iconVoice);
				}
				else {
					textMessageEditText.setText("");
					viewFlipper.setInAnimation(flipIn);
					viewFlipper.setOutAnimation(flipOut);
					flipButton.setImageDrawable(iconText);
					methodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}

		});

		// Sends only non-empty text. The message is shown at once with its id set to its creation
		// time in milliseconds, so a send at millisecond 1234567 gets id 1234567. postTextMessage
		// later replaces it or marks it failed.
		sendTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(textMessageEditText.getText())) {
					GroupTextMessage w = new GroupTextMessage();
					w.setCreatedOn(new Date());
					w.setRecipient(recipient);
					w.setSender(HalloClientSession.currentSession().getSessionUser());
					w.setTextMessage(textMessageEditText.getText().toString());
					w.setId(w.getCreatedOn().getTime());

					adapter.addMessage(w);

					textMessageEditText.setText("");
					checkEmptyNoAnim();

					JSONObject properties = new JSONObject();
					try {
						properties.put("send_private_type", "group");
						properties.put("send_data_type", "text");
					} catch (JSONException e) {
					}
					mpMetrics.track("send_private", properties);

					postTextMessage(w);
				}
			}

		});

		// The editor's send action does the same as the send button but also hides the keyboard.
		// It returns true even for empty text so the action is consumed, and false for any other
		// action so default handling runs.
		textMessageEditText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
		textMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (TextUtils.isEmpty(tView.getText()))
						return true;
					GroupTextMessage w = new GroupTextMessage();
					w.setCreatedOn(new Date());
					w.setRecipient(recipient);
					w.setSender(HalloClientSession.currentSession().getSessionUser());
					w.setTextMessage(tView.getText().toString());
					w.setId(w.getCreatedOn().getTime());

					adapter.addMessage(w);

					methodManager.hideSoftInputFromWindow(tView.getWindowToken(), 0);
					checkEmptyNoAnim();
					tView.setText("");

					JSONObject properties = new JSONObject();
					try {
						properties.put("send_private_type", "group");
						properties.put("send_data_type", "text");
					} catch (JSONException e) {
					}
					mpMetrics.track("send_private", properties);

					postTextMessage(w);
					return true;
				}
				return false;
			}

		});

		// Volume keys adjust the voice call stream that playback in this screen is set up around.
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Saved messages are reused instead of reloading. A restored cursor of zero means the
		// oldest page was already reached, so the header goes.
		if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("messages") == null)
			loadMessageWithErrors();
		else {
			List<GroupMessage> ts = savedInstanceState.getParcelableArrayList("messages");
			adapter.addMessages(ts);
			nextIndex = savedInstanceState.getLong("nextIndex", 0l);
			if (nextIndex == 0l)
				listView.removeHeaderView(loadEarlier);
			checkEmpty();
		}
	}

	/**
	 * Loads the first page of up to 30 messages, then adds this group's failed sends from
	 * groupErrors to the adapter and scrolls to the last row. With 12 rows in the adapter, spot is
	 * 12 and position 11 is selected; with none, position 0 is selected. The selection is posted
	 * so it runs after the list has taken the new data. A failed load shows the empty state and a
	 * toast.
	 */
	protected void loadMessageWithErrors() {
		source.loadMessages(recipient.getId(), nextIndex, 30l, new HalloGenericCallback<PagedGroupConversation>() {

			@Override
			public void onSuccess(PagedGroupConversation data) {
				adapter.addMessages(data.getResults());
				nextIndex = data.getCursor().getNextIndex();
				if (nextIndex == 0l)
					listView.removeHeaderView(loadEarlier);

				if (ConversationsListActivity.groupErrors.containsKey(recipient.getId()))
					adapter.addFrontMessages(ConversationsListActivity.groupErrors.get(recipient.getId()));

				final int spot = adapter.getCount();
				listView.post(new Runnable() {

					@Override
					public void run() {
						if (spot == 0)
							listView.setSelection(spot);
						else
							listView.setSelection(spot - 1);
					}

				});
				checkEmpty();
			}

			@Override
			public void onFailure(APIError err, Throwable ex) {
				checkEmpty();
				Toast.makeText(GroupConversationActivity.this, "Failed to load messages", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Loads the next older page of up to 30 from nextIndex. Here spot is the size of that page,
	 * not the adapter count, so a page of 30 selects position 29 and a page of 0 selects position
	 * 0. A failed load changes nothing.
	 */
	protected void loadMessages() {
		source.loadMessages(recipient.getId(), nextIndex, 30l, new HalloGenericCallback<PagedGroupConversation>() {

			@Override
			public void onSuccess(PagedGroupConversation data) {
				adapter.addMessages(data.getResults());
				final int spot = data.getResults().size();
				nextIndex = data.getCursor().getNextIndex();
				if (nextIndex == 0l)
					listView.removeHeaderView(loadEarlier);

				listView.post(new Runnable() {

					@Override
					public void run() {
						if (spot == 0)
							listView.setSelection(spot);
						else
							listView.setSelection(spot - 1);
					}

				});
				checkEmpty();
			}

			@Override
			public void onFailure(APIError err, Throwable ex) {

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The message list, cursor and edit state saved here are read back in onCreate.
		outState.putParcelableArrayList("messages", adapter.getArrayListMessages());
		outState.putLong("nextIndex", nextIndex);
		outState.putBoolean("editState", editState);

	}

	/**
	 * Title views are looked up in the parent activity's layout, so this activity must run inside
	 * a parent that holds them. A group named Team with 5 members is titled "Team (5)".
	 */
	protected void setupTitle() {
		titleContactName = (TextView) getParent().findViewById(R.id.title_contact_name);

		titleSpeakerButton = (CheckBox) getParent().findViewById(R.id.title_speaker_button);

		titleContactName.setText(recipient.getName() + " (" + recipient.getMemberCount() + ")");

		titleSpeakerButton.setChecked(TapVoxApplication.shouldSpeakerBeOn);

		audioManager.setSpeakerphoneOn(TapVoxApplication.shouldSpeakerBeOn);

		// The toggle writes the application-wide speaker flag, so onResume and later screens
		// follow the last choice.
		titleSpeakerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				TapVoxApplication.shouldSpeakerBeOn = isChecked;
				titleSpeakerButton.setChecked(isChecked);
				audioManager.setSpeakerphoneOn(isChecked);
			}

		});

		// For a closed group, the bottom bar's controls are replaced by a centred label, so
		// nothing can be recorded or typed.
		if (recipient.getClosed()) {

			LinearLayout ll = (LinearLayout) findViewById(R.id.priv_conv_bottom);
			ll.removeAllViews();

			TextView t = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;

			t.setText("This group is closed");
			t.setTextAppearance(this, R.style.TapVoxTextAppearanceGroupClosed);
			t.setLayoutParams(params);
			t.setGravity(Gravity.CENTER);
			t.setPadding(0, (int) resources.getDimension(R.dimen.group_closed_button), 0,
					(int) resources.getDimension(R.dimen.group_closed_button));

			ll.addView(t);
			ll.setGravity(Gravity.CENTER);

		}
	}

	/**
	 * Same as checkEmpty but without the list fade-in; used after local sends and recordings so
	 * the list does not flash.
	 */
	protected void checkEmptyNoAnim() {
		if (!adapter.isEmpty()) {
			loadingBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
		}
		else {
			listView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The list shows only when the adapter has rows and fades in as it appears; otherwise the
	 * empty layout and its message show. The spinner is hidden either way.
	 */
	protected void checkEmpty() {
		if (!adapter.isEmpty()) {
			loadingBar.setVisibility(View.GONE);
			listView.startAnimation(fadeInAnim);
			listView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
		}
		else {
			listView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With the speaker off, in-call mode is set, which plays audio through the earpiece.
		audioManager.setSpeakerphoneOn(TapVoxApplication.shouldSpeakerBeOn);
		if (!TapVoxApplication.shouldSpeakerBeOn)
			audioManager.setMode(AudioManager.MODE_IN_CALL);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The keyboard is hidden, audio is returned to normal mode with speaker off, and adapter
		// playback pauses, so nothing keeps playing while the screen is hidden.
		methodManager.hideSoftInputFromWindow(textMessageEditText.getWindowToken(), 0);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);

		adapter.getaPlayer().onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (!configurationChange) {

			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);

			// The adapter's player is released unless configurationChange is set.
			adapter.getaPlayer().release();

		}

		mpMetrics.flushAll();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Date date = new Date();
		// The recording file name and the later message id both come from this one date. A
		// recording started at millisecond 1234567 goes to o1234567.tmp in the cache dir and gets
		// id 1234567.
		final File recordingFile = new File(getCacheDir(), "o" + date.getTime() + ".tmp");
		// Android dismisses a dialog after cancelling it, so this flag, set by the cancel
		// listener, stops the dismiss listener from sending a cancelled recording.
		final AtomicBoolean isCanceled = new AtomicBoolean(false);

		switch (id) {
			case GroupConversationActivity.RECORDING_DIALOG: {
				DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!isCanceled.get()) {
							// removeDialog drops the cached dialog, so the next showDialog builds
							// a new one with a fresh file and flag.
							removeDialog(RECORDING_DIALOG);
							// The duration is read by preparing a MediaPlayer on the file. If the
							// file cannot be opened or prepared, the player is released and
							// nothing is sent.
							MediaPlayer mPlayer = new MediaPlayer();
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(recordingFile);
								mPlayer.setDataSource(fis.getFD());
								mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mPlayer.prepare();
							}
							catch (IOException e) {
								mPlayer.release();
								return;
							}
							finally {
								if (fis != null) {
									try {
										fis.close();
									}
									catch (IOException e) {
									}
								}
							}

							int duration = mPlayer.getDuration();
							mPlayer.release();

							GroupAudioMessage w = new GroupAudioMessage();
							w.setId(date.getTime());
							w.setDuration(duration);
							w.setCreatedOn(date);
							// Marked as listened to, since the sender made the recording.
							w.setHasBeenListenedTo(true);
							w.setRecipient(recipient);
							w.setSender(HalloClientSession.currentSession().getSessionUser());

							adapter.addMessage(w);
							checkEmptyNoAnim();

							JSONObject properties = new JSONObject();
							try {
								properties.put("send_private_type", "group");
								properties.put("send_data_type", "voice");
							} catch (JSONException e) {
							}
							mpMetrics.track("send_private", properties);
							// The placeholder is already shown; postAudioMessage swaps in the
							// server copy or marks it failed.
							postAudioMessage(recordingFile, w, duration);
						}
					}

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(RECORDING_DIALOG);
						isCanceled.set(true);
					}

				};

				dialog = new RecordingDialog(GroupConversationActivity.this, 30, dismissListener, cancelListener,
						recordingFile, false);
				break;
			}
		}

		return dialog;
	}

	/**
	 * On success, the local placeholder is replaced by the server's message; on failure, it is
	 * flagged through showSendFailed.
	 */
	protected void postTextMessage(final GroupTextMessage message) {
		source.postTextMessage((Group) message.getRecipient(), message.getTextMessage(),
				new HalloGenericCallback<GroupTextMessage>() {

					@Override
					public void onSuccess(GroupTextMessage data) {
						adapter.removeMessage(message);
						adapter.addMessage(data);
					}

					@Override
					public void onFailure(APIError err, Throwable ex) {
						showSendFailed(message);
					}

				});
	}

	/**
	 * Asks before resending. On success, the failed copy leaves both the adapter and groupErrors.
	 * This relies on showSendFailed having created the group's list. On failure, only a toast
	 * shows and the message keeps its error state.
	 */
	protected void retryTextMessage(final GroupTextMessage message) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				source.postTextMessage((Group) message.getRecipient(), message.getTextMessage(),
						new HalloGenericCallback<GroupTextMessage>() {

							@Override
							public void onSuccess(GroupTextMessage data) {
								adapter.removeMessage(message);
								ConversationsListActivity.groupErrors.get(recipient.getId()).remove(message);
								adapter.addMessage(data);
							}

							@Override
							public void onFailure(APIError err, Throwable ex) {
								Toast.makeText(GroupConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
							}

						});

			}

		};

		AlertDialogFragment.newInstance("Resend Message", "Would you like to retry sending this message?", "No", "Yes",
				null, yesListener).show(getSupportFragmentManager(), "retryDialog");
	}

	/**
	 * An exception thrown by the post call itself marks the message as failed, as a failed reply
	 * does.
	 */
	protected void postAudioMessage(final File recordingFile, final GroupAudioMessage message, final int duration) {
		try {
			// The recipient id, the file and the measured duration are sent; the callback swaps
			// the placeholder for the server copy or flags it.
			source.postVoiceMessage(recipient.getId(), recordingFile, duration,
					new HalloGenericCallback<GroupAudioMessage>() {

						@Override
						public void onSuccess(GroupAudioMessage data) {
							adapter.removeMessage(message);
							adapter.addMessage(data);
						}

						@Override
						public void onFailure(APIError err, Throwable ex) {
							showSendFailed(message);
						}

					});
		}
		catch (Exception e) {
			showSendFailed(message);
		}
	}

	/**
	 * A message whose send failed is flagged, kept in groupErrors for reloads and shown again in
	 * its error state.
	 */
	private void showSendFailed(GroupMessage message) {
		// The message is removed and added again so the adapter shows it in its error state. The
		// group's list in groupErrors is created on the first failure.
		adapter.removeMessage(message);
		message.setIsError(true);
		if (ConversationsListActivity.groupErrors.containsKey(recipient.getId()))
			ConversationsListActivity.groupErrors.get(recipient.getId()).add(message);
		else {
			ConversationsListActivity.groupErrors.put(recipient.getId(), new ArrayList<GroupMessage>());
			ConversationsListActivity.groupErrors.get(recipient.getId()).add(message);
		}
		adapter.addMessage(message);
		Toast.makeText(GroupConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resends a failed voice message through postErrorVoiceMessage using the message itself.
	 * Success clears it from the adapter and groupErrors. A failed callback or a thrown exception
	 * only shows a toast.
	 */
	protected void retryAudioMessage(final GroupAudioMessage message) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				try {
					source.postErrorVoiceMessage(message, new HalloGenericCallback<GroupAudioMessage>() {

						@Override
						public void onSuccess(GroupAudioMessage data) {
							adapter.removeMessage(message);
							ConversationsListActivity.groupErrors.get(recipient.getId()).remove(message);
							adapter.addMessage(data);
						}

						@Override
						public void onFailure(APIError err, Throwable ex) {
							Toast.makeText(GroupConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
						}

					});
				}
				catch (Exception e) {
					Toast.makeText(GroupConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();

				}

			}

		};

		AlertDialogFragment.newInstance("Resend Message", "Would you like to retry sending this message?", "No", "Yes",
				null, yesListener).show(getSupportFragmentManager(), "retryDialog");
	}

	protected void deleteMessage(final GroupMessage message) {
		// The recipient is attached because the provider's delete call receives only the message.
		message.setRecipient(recipient);

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// A failed send exists only on this device, so it is dropped from groupErrors and
				// the adapter without a server call. Other messages are removed only after the
				// server confirms the delete.
				if (message.getIsError()) {
					ConversationsListActivity.groupErrors.get(recipient.getId()).remove(message);
					adapter.removeMessage(message);
					checkEmpty();
				}
				else {
					source.deleteMessage(message, new HalloGenericCallback<GroupMessage>() {

						@Override
						public void onSuccess(GroupMessage data) {
							adapter.removeMessage(message);
							checkEmpty();
						}

						@Override
						public void onFailure(APIError err, Throwable ex) {
							Toast.makeText(GroupConversationActivity.this, "Failed to delete message", Toast.LENGTH_SHORT)
									.show();
						}

					});
				}

			}

		};

		AlertDialogFragment.newInstance("Delete message", "Do you want to delete this message?", "No", "Yes", null,
				yesListener).show(getSupportFragmentManager(), "deleteDialog");
	}

}
