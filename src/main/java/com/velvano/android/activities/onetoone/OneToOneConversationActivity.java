/*
 * Shows one private conversation with a single recipient, where the user can send typed or
 * recorded voice messages, page back through older history and retry or delete messages. History
 * is fetched from the injected provider in pages of 30, with the `nextIndex` cursor carried
 * between requests. Each page is pushed into the adapter, and `checkEmpty` or `checkEmptyNoAnim`
 * then switch between the list and the empty layout. An outgoing message is added to the adapter
 * at once under a local id, then posted. On success the server's copy replaces it; on failure it
 * is flagged and kept in the static `oneTooneErrors` map, keyed by recipient id, so a later
 * first-page load adds it back. A local broadcast receiver pulls in new messages from the
 * recipient, contacts with id -1 can be invited by SMS, and returned recipient ids are mapped to
 * phone numbers in the JSON `textContacts` setting.
 */
package com.velvano.android.activities.onetoone;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velvano.android.ConversationsListActivity;
import com.velvano.android.R;
import com.velvano.android.RecordingDialog;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.activities.fragment.AlertDialogFragment;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.newclient.HalloOneToOneConversationProvider;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.OneToOneTextMessage;
import com.velvano.entity.PagedOneToOneConversation;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;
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
 * RoboGuice fills the annotated fields. The view fields resolve against the layout set in
 * `onCreate`, so they are usable only after `setContentView` has run.
 */
public class OneToOneConversationActivity extends RoboFragmentActivity {

	/**
	 * Dialog id passed to `showDialog` and matched in `onCreateDialog`. Both recording listeners
	 * call `removeDialog` with it, so the next `showDialog` builds a fresh dialog with a new
	 * recording file instead of reusing the cached one.
	 */
	protected static final int RECORDING_DIALOG = 1;

	/**
	 * Required intent extra. `onCreate` reads the recipient from it before anything else runs.
	 */
	@InjectExtra(value = "conversation")
	protected OneToOneConversation conversation;

	/**
	 * Flips between the record button and the text-entry panel. `editState` records which one is
	 * showing, since `showNext` only advances without saying where it lands.
	 */
	@InjectView(R.id.priv_conv_flipper)
	protected ViewFlipper viewFlipper;
	@InjectView(R.id.conv_flip_button)
	protected ImageButton flipButton;

	@InjectView(R.id.conv_empty_layout)
	protected LinearLayout emptyLayout;
	@InjectView(R.id.conv_empty_message)
	protected ImageView emptyMessage;
	@InjectView(android.R.id.list)
	protected ListView listView;
	@InjectView(R.id.priv_load_spinner)
	protected ProgressBar loadingBar;
	@InjectResource(value = R.anim.fade_in_anim_list)
	protected Animation fadeInAnim;
	@InjectResource(value = R.anim.flip_in_anim)
	protected Animation flipIn;
	@InjectResource(value = R.anim.flip_in_right)
	protected Animation flipInRight;
	@InjectResource(value = R.anim.flip_out_anim)
	protected Animation flipOut;
	@InjectResource(value = R.anim.flip_out_right)
	protected Animation flipOutRight;
	@InjectResource(value = R.drawable.iconvoicetoggle)
	protected Drawable iconVoice;
	@InjectResource(value = R.drawable.icontexttoggle)
	protected Drawable iconText;
	@InjectView(R.id.conv_record_button)
	protected ImageButton recordButton;
	@InjectView(R.id.send_text_button)
	protected ImageButton sendTextButton;
	@InjectView(R.id.conv_record_button2)
	protected EditText textMessageEditText;

	/**
	 * Title-bar views are looked up in `setupTitle` after the custom title layout is installed,
	 * rather than injected.
	 */
	protected ImageView titleContactImage;
	protected TextView titleContactName;
	protected CheckBox titleSpeakerButton;

	/**
	 * Holds every row shown: server messages, local copies still being posted and failed ones. It
	 * also owns the audio player that `onPause` pauses and `onDestroy` releases.
	 */
	@Inject
	protected OneToOneConversationAdapter adapter;
	@Inject
	protected AudioManager audioManager;
	@Inject
	protected LayoutInflater inflater;
	@Inject
	protected InputMethodManager methodManager;
	/**
	 * Loads the recipient's picture into the title image in `setupTitle`.
	 */
	@Inject
	protected HalloImagePeon iWork;

	@Inject
	protected MPMetrics mpMetrics;

	/**
	 * Taken from the conversation in `onCreate`. Its phone number may later be filled from the
	 * `textContacts` setting so the invite dialog can use it.
	 */
	protected User recipient;
	/**
	 * Header row that fetches the next older page when tapped. It is removed once the cursor
	 * reports no older page (`nextIndex` of 0).
	 */
	protected View loadEarlier;

	/**
	 * While false, `onDestroy` resets audio routing and releases the adapter's player.
	 */
	protected Boolean configurationChange = false;
	/**
	 * Paging cursor sent to the provider. It is 0 for the first request; after a load it holds the
	 * cursor's next index, where 0 means nothing older remains. It is saved in the instance state
	 * so a recreated screen keeps paging from the same place.
	 */
	protected Long nextIndex = 0L;
	/**
	 * True while the text panel is showing. It is saved in `onSaveInstanceState` and restored in
	 * `onCreate` so a recreated screen reopens on the same panel.
	 */
	protected boolean editState = false;

	@Inject
	protected HalloOneToOneConversationProvider source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before `setContentView`; the title layout is then
		// installed with `setFeatureInt`.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.priv_conversation_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_conv);

		// Read first because `setupTitle`, the receiver registration and the branch below all
		// depend on it.
		recipient = conversation.getRecipient();

		loadEarlier = inflater.inflate(R.layout.load_earlier_messages_button,
				null);
		loadEarlier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMessageData();
			}

		});
		// Header and footer are added before `setAdapter`, which older `ListView` versions
		// require.
		listView.addHeaderView(loadEarlier);

		// A 25-pixel white spacer row, so the newest message does not sit flush against the bottom
		// edge.
		LinearLayout viewFooter = new LinearLayout(this);
		viewFooter.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 25);
		viewFooter.setLayoutParams(lp);
		viewFooter.setBackgroundColor(getResources().getColor(R.color.tapvox_white));
		listView.addFooterView(viewFooter);

		setupTitle();

		// The list starts hidden, with the empty layout up but its message and the spinner hidden.
		// `checkEmpty` decides the real state once messages arrive.
		listView.setAdapter(adapter);
		listView.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		emptyMessage.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);

		// No receiver for a conversation with oneself. `onDestroy` tests the same condition before
		// unregistering, so the two checks must stay identical.
		if (!recipient.equals(HalloClientSession.currentSession()
				.getSessionUser())) {
			LocalBroadcastManager.getInstance(this).registerReceiver(
					changeReceiver,
					new IntentFilter(
							"com.velvano.notifications.One2OneConversationModifiedNotification"));
		}

		viewFlipper.setInAnimation(flipIn);
		viewFlipper.setOutAnimation(flipOut);

		if (savedInstanceState != null) {
			editState = savedInstanceState.getBoolean("editState", false);
		}
		// Restores the text panel after recreation by advancing the flipper once.
		if (editState)
			viewFlipper.showNext();

		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(RECORDING_DIALOG);
			}
		});

		// Each tap advances the flipper and toggles `editState`. Entering text mode focuses the
		// field, forces the keyboard and swaps to the right-hand animations so the way back runs
		// in the other direction. Leaving clears any draft and hides the keyboard.
		flipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.showNext();
				editState = !editState;
				if (editState) {
					textMessageEditText.requestFocus();
					methodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
					viewFlipper.setInAnimation(flipInRight);
					viewFlipper.setOutAnimation(flipOutRight);
					flipButton.setImageDrawable(iconVoice);
				} else {
					textMessageEditText.setText("");
					viewFlipper.setInAnimation(flipIn);
					viewFlipper.setOutAnimation(flipOut);
					flipButton.setImageDrawable(iconText);
					methodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		sendTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty input sends nothing. Otherwise the message is shown at once and
				// `postTextMessage` later replaces it with the server copy or marks it failed.
				if (!TextUtils
						.isEmpty(textMessageEditText.getText())) {

					OneToOneTextMessage t = new OneToOneTextMessage();
					t.setCreatedOn(new Date());
					t.setRecipient(recipient);
					t.setSender(HalloClientSession.currentSession()
							.getSessionUser());
					t.setTextMessage(textMessageEditText.getText().toString());
					// Gives the local copy an id from its creation time in milliseconds, before
					// the server assigns one. Two sends in the same millisecond would share an id.
					t.setId(t.getCreatedOn().getTime());
					adapter.addMessage(t);
					textMessageEditText.setText("");
					// No fade here, so the list does not replay its animation on every send.
					checkEmptyNoAnim();

					// Analytics properties. `put` with plain string values is not expected to
					// throw, and if it did, the event would still be tracked with whatever was
					// added.
					JSONObject properties = new JSONObject();
					try {
						properties.put("send_private_type", "1_1");
						properties.put("send_data_type", "text");
					} catch (JSONException e) {
					}
					mpMetrics.track("send_private", properties);

					postTextMessage(t);
				}
			}

		});

		textMessageEditText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
		// Same send path as the button, for the keyboard's Send action. It also hides the keyboard
		// and returns true only when it sent something, so other actions keep their default
		// handling.
		textMessageEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEND
								&& !TextUtils.isEmpty(v.getText())) {
							OneToOneTextMessage t = new OneToOneTextMessage();
							t.setCreatedOn(new Date());
							t.setRecipient(recipient);
							t.setSender(HalloClientSession.currentSession()
									.getSessionUser());
							t.setTextMessage(v.getText().toString());
							t.setId(t.getCreatedOn().getTime());
							adapter.addMessage(t);
							methodManager.hideSoftInputFromWindow(
									v.getWindowToken(), 0);
							v.setText("");
							checkEmptyNoAnim();

							JSONObject properties = new JSONObject();
							try {
								properties.put("send_private_type", "1_1");
								properties.put("send_data_type", "text");
							} catch (JSONException e) {
							}
							mpMetrics.track("send_private", properties);

							postTextMessage(t);
							handled = true;
						}
						return handled;
					}
				});
		// Volume keys adjust the voice-call stream, matching the in-call mode set in `onResume`.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Three cases. An id of -1 on a device that can send SMS loads no history, drops the
		// header and offers an SMS invite. An unregistered recipient loads history and offers the
		// invite only if `textContacts` knows its number. Anyone else just loads history.
		if (recipient.getId() == -1 && TapVoxApplication.hasSms) {
			listView.removeHeaderView(loadEarlier);
			checkEmpty();
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A missing number becomes an empty string, which `sendInviteText` handles
					// through its `IllegalArgumentException` branch.
					sendInviteText(recipient.getPhoneNumber() == null ? "" : recipient.getPhoneNumber().getFullNumber());
				}

			};

			AlertDialogFragment
					.newInstance("Invite User to Hallo?", "Invite "
							+ recipient.getDisplayedName()
							+ " to Hallo via text message.", "Send", "Cancel",
							yesListener, null)
					.show(getSupportFragmentManager(), "dialog");
		} else if (!Boolean.TRUE.equals(recipient.getRegistered())) {
			loadMessages(savedInstanceState);
			// `textContacts` is a JSON object keyed by recipient id string, each value holding a
			// `"number"` property. The post success callbacks below write it.
			String textContacts = Settings.getInstance().getSafeString(
					"textContacts");
			if (!TextUtils.isEmpty(textContacts)) {
				JsonParser parser = new JsonParser();
				JsonObject textContactsObj = parser.parse(textContacts)
						.getAsJsonObject();
				if (textContactsObj.has(recipient.getId().toString())) {
					final JsonObject contact = textContactsObj.get(
							recipient.getId().toString()).getAsJsonObject();
					// Restores the stored number onto the recipient so the invite button can send
					// to it.
					recipient.setPhoneNumber(PhoneNumber.tryCreate(contact
							.getAsJsonPrimitive("number").getAsString()));
					DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendInviteText(recipient.getPhoneNumber()
									.getFullNumber());
						}

					};

					AlertDialogFragment
							.newInstance(
									"Invite User to Hallo?",
									"Invite "
											+ recipient.getDisplayedName()
											+ " to Hallo via text message.",
									"Send", "Cancel", yesListener, null)
							.show(getSupportFragmentManager(), "dialog");
				}
			}
		} else {
			loadMessages(savedInstanceState);
		}
	}

	/**
	 * A restored bundle that still holds the message list is reused without a network call.
	 * Otherwise the first page is fetched.
	 */
	@SuppressWarnings("unchecked")
	protected void loadMessages(Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& savedInstanceState.<OneToOneMessage> getParcelableArrayList("messages") != null) {
			List<OneToOneMessage> messages = savedInstanceState
					.<OneToOneMessage> getParcelableArrayList("messages");
			adapter.addMessages(messages);
			nextIndex = savedInstanceState.getLong("nextIndex", 0);
			// A saved cursor of 0 means no older page remains, so the load-earlier header is
			// dropped.
			if (savedInstanceState.getLong("nextIndex", 0) == 0)
				listView.removeHeaderView(loadEarlier);
			checkEmpty();
		} else {
			loadMessageDataWithErrors();
		}
	}

	/**
	 * First-page load. After adding the results, it puts this recipient's failed messages from
	 * `oneTooneErrors` back through `addFrontMessages`, then scrolls to the last row. For example,
	 * 12 loaded plus 2 failed gives a count of 14 and a selection of 13. A count of 0 selects 0
	 * rather than -1.
	 */
	protected void loadMessageDataWithErrors() {
		// Requests up to 30 messages starting at the current cursor.
		source.loadMessages(recipient, nextIndex, 30L,
				new HalloGenericCallback<PagedOneToOneConversation>() {

					@Override
					public void onSuccess(PagedOneToOneConversation data) {
						adapter.addMessages(data.getResults());
						nextIndex = data.getCursor().getNextIndex();
						//Load in error messages
						if (ConversationsListActivity.oneTooneErrors.containsKey(recipient.getId())) {
							adapter.addFrontMessages(ConversationsListActivity.oneTooneErrors.get(recipient.getId()));
						}
						final int spot = adapter.getCount();
						if (nextIndex == 0)
							listView.removeHeaderView(loadEarlier);
						// Posted so the selection is applied after the list has taken in the
						// adapter change.
						listView.post(new Runnable() {
							@Override
							public void run() {
								if(spot==0)
									listView.setSelection(spot);
								else
									listView.setSelection(spot-1);
							}
						});
						checkEmpty();
					}

					@Override
					public void onFailure(APIError err, Throwable ex) {
						// Only a toast. The empty layout set up in `onCreate` stays as it is.
						Toast.makeText(OneToOneConversationActivity.this, "Failed to load messages", Toast.LENGTH_SHORT).show();

					}

				});
	}

	/**
	 * Handles the load-earlier header. It fetches the next older page and selects position `spot -
	 * 1`, where `spot` counts only the page just loaded. For example, 30 older messages select
	 * position 29; an empty page selects 0.
	 */
	protected void loadMessageData() {
		source.loadMessages(recipient, nextIndex, 30L,
				new HalloGenericCallback<PagedOneToOneConversation>() {

					@Override
					public void onSuccess(PagedOneToOneConversation data) {
						adapter.addMessages(data.getResults());
						int spot = data.getResults().size();
						nextIndex = data.getCursor().getNextIndex();
						if (nextIndex == 0)
							listView.removeHeaderView(loadEarlier);
						final int spot2 = spot;
						listView.post(new Runnable() {
							@Override
							public void run() {
								if(spot2==0)
									listView.setSelection(spot2);
								else
									listView.setSelection(spot2-1);
							}
						});
						checkEmpty();
					}

					@Override
					public void onFailure(APIError err, Throwable ex) {

					}

				});
	}

	/**
	 * Saves what `loadMessages` and `onCreate` read back: the adapter's messages, the cursor and
	 * the panel state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("messages",
				adapter.getArrayListMessages());
		outState.putLong("nextIndex", nextIndex);
		outState.putBoolean("editState", editState);
	}

	/**
	 * Fills the custom title bar from the recipient and ties the speaker checkbox to the shared
	 * speaker preference.
	 */
	protected void setupTitle() {
		titleContactImage = (ImageView) findViewById(R.id.title_contact_image);
		titleContactName = (TextView) findViewById(R.id.title_contact_name);
		titleSpeakerButton = (CheckBox) findViewById(R.id.title_speaker_button);

		// Only a valid, registered recipient gets a loaded picture and tap-to-profile. Others get
		// a placeholder, and the empty-state image switches to the invite artwork.
		if (recipient.checkValid()  && recipient.getRegistered()) {
			iWork.loadImage(ImageUtils.getPathUrl(recipient), titleContactImage);
			titleContactImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							OneToOneConversationActivity.this,
							ProfileStandaloneActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("user", recipient);
					intent.putExtras(b);
					// `FLAG_ACTIVITY_CLEAR_TOP` brings an existing profile activity to the front
					// and clears anything above it, instead of stacking another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		} else {
			titleContactImage.setImageResource(R.drawable.placeholderpicture);
			emptyMessage.setImageResource(R.drawable.emptyinvite);
		}
		titleContactName.setText(recipient.getDisplayedName());

		// The speaker preference is a static on the application class, shared across screens. The
		// checkbox and the audio routing both start from it.
		titleSpeakerButton.setChecked(TapVoxApplication.shouldSpeakerBeOn);
		audioManager.setSpeakerphoneOn(TapVoxApplication.shouldSpeakerBeOn);

		titleSpeakerButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						// Writing the static lets `onResume` and other screens keep the user's
						// choice.
						TapVoxApplication.shouldSpeakerBeOn = isChecked;
						titleSpeakerButton.setChecked(isChecked);
						audioManager.setSpeakerphoneOn(isChecked);
					}
				});

	}

	/**
	 * Same visibility rules as `checkEmpty` but without the fade. It is used after local sends so
	 * the list does not flash.
	 */
	protected void checkEmptyNoAnim() {
		if (!adapter.isEmpty()) {
			loadingBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);

		} else {
			listView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.VISIBLE);
		}
	}

	protected void checkEmpty() {
		if (!adapter.isEmpty()) {
			loadingBar.setVisibility(View.GONE);
			// The fade plays every time a non-empty list is shown, including after each delete or
			// page load.
			listView.startAnimation(fadeInAnim);
			listView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);

		} else {
			listView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Routing is reapplied on every resume because `onPause` resets it. With the speaker off,
		// in-call mode lets voice playback go to the earpiece.
		audioManager.setSpeakerphoneOn(TapVoxApplication.shouldSpeakerBeOn);
		if (!TapVoxApplication.shouldSpeakerBeOn)
			audioManager.setMode(AudioManager.MODE_IN_CALL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		methodManager.hideSoftInputFromWindow(
				textMessageEditText.getWindowToken(), 0);
		// Returns audio to normal mode with the speaker off and pauses playback, so the device is
		// not left in call mode after leaving the screen.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		adapter.getaPlayer().onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Audio is reset and the adapter's player released only when this is a real teardown.
		if (!configurationChange) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			adapter.getaPlayer().release();
		}
		// Pushes any queued analytics events before the screen goes away.
		mpMetrics.flushAll();
		// Must mirror the registration test in `onCreate`; unregistering a receiver that was never
		// registered throws.
		if (!recipient.equals(HalloClientSession.currentSession()
				.getSessionUser())) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					changeReceiver);
		}
	}

	/**
	 * Each call creates a new cache file named from the current milliseconds. Cancelling runs the
	 * cancel listener before the dismiss listener, so the flag makes dismiss skip sending. A plain
	 * dismiss measures the recording, shows a local audio message and posts it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Date date = new Date();
		final File recordingFile = new File(this.getCacheDir(), "o"
				+ date.getTime() + ".tmp");
		// Mutable holder shared by the two anonymous listeners, since captured locals must be
		// final.
		final AtomicBoolean isCanceled = new AtomicBoolean(false);
		switch (id) {
		case RECORDING_DIALOG:
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!isCanceled.get()) {
						removeDialog(RECORDING_DIALOG);

						MediaPlayer player = new MediaPlayer();
						FileInputStream inputStream = null;
						try {
							inputStream = new FileInputStream(
									recordingFile);
							// Loading the file through its descriptor only to read the duration.
							// An `IOException` releases the player and drops the recording without
							// adding or posting anything.
							player.setDataSource(inputStream.getFD());
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.prepare();
						} catch (IOException e) {
							player.release();
							return;
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
								}
							}
						}
						// Duration in milliseconds, stored on the local message and sent with the
						// upload.
						int duration = player.getDuration();
						player.release();

						OneToOneAudioMessage m = new OneToOneAudioMessage();
						// Uses the dialog's creation time as the local id, the same scheme as text
						// messages.
						m.setId(date.getTime());
						m.setDuration(duration);
						m.setCreatedOn(date);
						// The sender's own recording counts as already heard.
						m.setHasBeenListenedTo(true);
						m.setRecipient(recipient);
						m.setSender(HalloClientSession.currentSession()
								.getSessionUser());
						adapter.addMessage(m);

						JSONObject properties = new JSONObject();
						try {
							properties.put("send_private_type", "1_1");
							properties.put("send_data_type", "voice");
						} catch (JSONException e) {
						}
						mpMetrics.track("send_private", properties);
						
						postAudioMessage(recordingFile, m, duration);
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
			// Record into a temporary cache file that is posted once the
			// dialog is dismissed.
			dialog = new RecordingDialog(this, 30, dismissListener,
					cancelListener, recordingFile, false);
			break;
		}

		return dialog;
	}

	/**
	 * Reacts only to the modified-conversation action and only when the sender extra matches this
	 * recipient's id, compared case-insensitively as strings. It then fetches that single message
	 * and appends it. Fetch failures add nothing.
	 */
	protected BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.velvano.notifications.One2OneConversationModifiedNotification")) {
				String messageId = intent.getStringExtra("messageId");
				String sender = intent.getStringExtra("sender");
				if (recipient.getId().toString().equalsIgnoreCase(sender)) {
					source.loadMessageForMessageId(messageId,
							new HalloGenericCallback<OneToOneMessage>() {

								@Override
								public void onSuccess(OneToOneMessage data) {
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

	/**
	 * On success the optimistic copy is swapped for the server's. For a recipient with id -1, the
	 * server-assigned recipient id is mapped to the phone number in `textContacts`, but only when
	 * that key is not already present. `NOT_CONNECTED_TO_USER` removes the message; any other
	 * failure, including a null error, goes through `showSendFailed`.
	 */
	protected void postTextMessage(final OneToOneTextMessage message) {

		source.postTextMessage(message.getRecipient(), message.getTextMessage(), new HalloGenericCallback<OneToOneTextMessage>() {
	
		    @Override
		        public void onSuccess(OneToOneTextMessage data) {
		            adapter.removeMessage(message);
		            adapter.addMessage(data);
		            if (recipient.getId() == -1) {
		                String textContacts = Settings.getInstance().getSafeString("textContacts");
		                if (TextUtils.isEmpty(textContacts)) {
		                    JsonObject textContactsObj = new JsonObject();
		                    JsonObject textContact = new JsonObject();
		                    textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
		                    // Keyed by the id in the server's reply, not the local -1, so later
		                    // visits to that contact find the number.
		                    textContactsObj.add(data.getRecipient().getId().toString(), textContact);
		                    Settings.getInstance().putString("textContacts", textContactsObj.toString());
		                } else {
		                    JsonParser parser = new JsonParser();
		                    JsonObject textContactsObj = parser.parse(textContacts).getAsJsonObject();
		                    JsonObject textContact = new JsonObject();
		                    if (!textContactsObj.has(data.getRecipient().getId().toString())) {
		                        textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
		                        textContactsObj.add(data.getRecipient().getId().toString(), textContact);
		                        Settings.getInstance().putString("textContacts", textContactsObj.toString());
		                    }
		                }
		            }
		        }
	
		        @Override
		        public void onFailure(APIError err, Throwable ex) {
		    		// A null error skips the code check and falls to the generic failed-send path.
		    		if (err != null && err.getCode().equals(APIErrorCode.NOT_CONNECTED_TO_USER)) {
		        		Toast.makeText(OneToOneConversationActivity.this, "You are not friends with this user", Toast.LENGTH_SHORT).show();	
		        		adapter.removeMessage(message);
		    		} else {
		    			showSendFailed(message);
		    		}
		        }
			});
	}

	/**
	 * Asks for confirmation and resends the text. Listeners follow the label order, so
	 * `yesListener` belongs to "Yes". On success the message also leaves `oneTooneErrors`; on
	 * failure it stays flagged there.
	 */
	protected void retryTextMessage(final OneToOneTextMessage message) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				source.postTextMessage(message.getRecipient(), message.getTextMessage(), new HalloGenericCallback<OneToOneTextMessage>() {
			
			    @Override
			        public void onSuccess(OneToOneTextMessage data) {
						adapter.removeMessage(message);
						// Removes the retried message from the shared error list so the next
						// first-page load does not show it again.
						ConversationsListActivity.oneTooneErrors.get(recipient.getId()).remove(message);
			            adapter.addMessage(data);
			            if (recipient.getId() == -1) {
			                String textContacts = Settings.getInstance().getSafeString("textContacts");
			                if (TextUtils.isEmpty(textContacts)) {
			                    JsonObject textContactsObj = new JsonObject();
			                    JsonObject textContact = new JsonObject();
			                    textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
			                    textContactsObj.add(data.getRecipient().getId().toString(), textContact);
			                    Settings.getInstance().putString("textContacts", textContactsObj.toString());
			                } else {
			                    JsonParser parser = new JsonParser();
			                    JsonObject textContactsObj = parser.parse(textContacts).getAsJsonObject();
			                    JsonObject textContact = new JsonObject();
			                    if (!textContactsObj.has(data.getRecipient().getId().toString())) {
			                        textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
			                        textContactsObj.add(data.getRecipient().getId().toString(), textContact);
			                        Settings.getInstance().putString("textContacts", textContactsObj.toString());
			                    }
			                }
			            }
			        }
			
			        @Override
			        public void onFailure(APIError err, Throwable ex) {
			        	Toast.makeText(OneToOneConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
			        }
				});
			}
			
		};
		AlertDialogFragment.newInstance(
				"Resend Message",
				"Would you like to retry sending this message?",
				"No", "Yes", null, yesListener).show(
				getSupportFragmentManager(), "retryDialog");
	}

	/**
	 * Same replace-or-flag handling as `postTextMessage`, for recordings. An exception thrown by
	 * the provider call itself is treated like a failed send.
	 */
	protected void postAudioMessage(File recordingFile,
			final OneToOneAudioMessage message, int duration) {
		try {
			source.postVoiceMesage(recipient, recordingFile, duration, new HalloGenericCallback<OneToOneAudioMessage>() {

			    @Override
			        public void onSuccess(OneToOneAudioMessage data) {
			            adapter.removeMessage(message);
			            adapter.addMessage(data);
			            // Refreshes visibility without the fade once the server copy is in place.
			            checkEmptyNoAnim();
			            if (recipient.getId() == -1) {
			                String textContacts = Settings.getInstance().getSafeString("textContacts");
			                if (TextUtils.isEmpty(textContacts)) {
			                    JsonObject textContactsObj = new JsonObject();
			                    JsonObject textContact = new JsonObject();
			                    textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
			                    textContactsObj.add(data.getRecipient().getId().toString(), textContact);
			                    Settings.getInstance().putString("textContacts", textContactsObj.toString());
			                } else {
			                    JsonParser parser = new JsonParser();
			                    JsonObject textContactsObj = parser.parse(textContacts).getAsJsonObject();
			                    JsonObject textContact = new JsonObject();
			                    if (!textContactsObj.has(data.getRecipient().getId().toString())) {
			                        textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
			                        textContactsObj.add(data.getRecipient().getId().toString(), textContact);
			                        Settings.getInstance().putString("textContacts", textContactsObj.toString());
			                    }
			                }
			            }
			        }
			
			        @Override
			        public void onFailure(APIError err, Throwable ex) {
		        		if (err != null && err.getCode().equals(APIErrorCode.NOT_CONNECTED_TO_USER)) {
			        		Toast.makeText(OneToOneConversationActivity.this, "You are not friends with this user", Toast.LENGTH_SHORT).show();	
			        		adapter.removeMessage(message);
		        		} else {
		        			showSendFailed(message);
		        		}
			        }
			});
		} catch (Exception e) {
			showSendFailed(message);
			
		}
	}

	/**
	 * A message whose send failed is flagged, kept in oneTooneErrors for reloads and shown again in
	 * its error state.
	 */
	private void showSendFailed(OneToOneMessage message) {
		// Removes and re-adds the message so the adapter shows it again in its error state.
		adapter.removeMessage(message);
		message.setIsError(true);
		// The first failure for a recipient creates its list. Later failures append to it.
		if (ConversationsListActivity.oneTooneErrors.containsKey(recipient.getId()))
			ConversationsListActivity.oneTooneErrors.get(recipient.getId()).add(message);
		else {
			ConversationsListActivity.oneTooneErrors.put(recipient.getId(), new ArrayList<OneToOneMessage>());
			ConversationsListActivity.oneTooneErrors.get(recipient.getId()).add(message);
		}
		adapter.addMessage(message);
		Toast.makeText(OneToOneConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for confirmation, then resends the failed recording through `postErrorVoiceMessage`. On
	 * success the server copy replaces it and it leaves the error list; otherwise only a toast
	 * appears and the message stays flagged.
	 */
	protected void retryAudioMessage(final OneToOneAudioMessage message) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					source.postErrorVoiceMessage(message, new HalloGenericCallback<OneToOneAudioMessage>() {
	
					    @Override
					        public void onSuccess(OneToOneAudioMessage data) {
								adapter.removeMessage(message);
								ConversationsListActivity.oneTooneErrors.get(recipient.getId()).remove(message);
					            adapter.addMessage(data);
					            if (recipient.getId() == -1) {
					                String textContacts = Settings.getInstance().getSafeString("textContacts");
					                if (TextUtils.isEmpty(textContacts)) {
					                    JsonObject textContactsObj = new JsonObject();
					                    JsonObject textContact = new JsonObject();
					                    textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
					                    textContactsObj.add(data.getRecipient().getId().toString(), textContact);
					                    Settings.getInstance().putString("textContacts", textContactsObj.toString());
					                } else {
					                    JsonParser parser = new JsonParser();
					                    JsonObject textContactsObj = parser.parse(textContacts).getAsJsonObject();
					                    JsonObject textContact = new JsonObject();
					                    if (!textContactsObj.has(data.getRecipient().getId().toString())) {
					                        textContact.addProperty("number", recipient.getPhoneNumber().getFullNumber());
					                        textContactsObj.add(data.getRecipient().getId().toString(), textContact);
					                        Settings.getInstance().putString("textContacts", textContactsObj.toString());
					                    }
					                }
					            }
					        }
					
					        @Override
					        public void onFailure(APIError err, Throwable ex) {
					        	Toast.makeText(OneToOneConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
					        }
					});
				} catch (Exception e) {
					Toast.makeText(OneToOneConversationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
					
				}
			}

		};
		AlertDialogFragment.newInstance(
				"Resend Message",
				"Would you like to retry sending this message?",
				"No", "Yes", null, yesListener).show(
				getSupportFragmentManager(), "retryDialog");
	}

	/**
	 * A failed message never reached the server, so it is only dropped from `oneTooneErrors` and
	 * the adapter. Any other message is deleted through the provider and removed from the list
	 * only after the deletion succeeds.
	 */
	protected void deleteMessage(final OneToOneMessage message) {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (message.getIsError()) {
					ConversationsListActivity.oneTooneErrors.get(recipient.getId()).remove(message);
					adapter.removeMessage(message);
					checkEmpty();
				} else {
					source.deleteMessage(message, new HalloGenericCallback<OneToOneMessage>() {
				
						@Override
						public void onSuccess(OneToOneMessage data) {
							adapter.removeMessage(message);
							checkEmpty();
						}
				
						@Override
						public void onFailure(APIError err, Throwable ex) {
							Toast.makeText(OneToOneConversationActivity.this, "Failed to delete message", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

		};
		AlertDialogFragment.newInstance("Delete message",
				"Do you want to delete this message?", "No", "Yes", null,
				yesListener).show(getSupportFragmentManager(), "deleteDialog");
	}

	/**
	 * Sends the invite SMS and listens on a private action for its sent status. The receiver
	 * unregisters itself after the first result, and a failure closes this screen.
	 */
	protected void sendInviteText(String phoneNumber) {
		SmsManager sms = SmsManager.getDefault();
		BroadcastReceiver inviteReceiver = null;
		try {
			inviteReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Any result code not listed below also leaves `error` true.
					boolean error = true;
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						error = false;
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						error = true;
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						error = true;
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						error = true;
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						error = true;
						break;
					}
					if (error) {
						Toast.makeText(context,
								"Failed to send invite text message",
								Toast.LENGTH_LONG).show();
						unregisterReceiver(this);
						OneToOneConversationActivity.this.finish();
					} else {
						Toast.makeText(context, "Invite text message sent",
								Toast.LENGTH_LONG).show();
						unregisterReceiver(this);
					}
				}
			};
			// Registered before sending so the status broadcast cannot arrive first.
			registerReceiver(inviteReceiver, new IntentFilter("com.velvano.android.send_invite_text"));
			JSONObject properties = new JSONObject();
			try {
				properties.put("private_sms_invite_type", "1_1");
			} catch (JSONException e) {

			}
			mpMetrics.track("private_sms_invite", properties);
			// The `PendingIntent` fires the action registered above when the radio reports the
			// sent status. No delivery report is requested.
			sms.sendTextMessage(
					phoneNumber,
					null,
					"I'm on hallo. Join so we can voice message each other. http://app.example/join",
					PendingIntent.getBroadcast(this, 0, new Intent(
							"com.velvano.android.send_invite_text"), 0), null);
		} catch (IllegalArgumentException iae) {
			// `SmsManager` throws `IllegalArgumentException` for an empty destination, such as the
			// empty string used when the recipient has no number.
			if (inviteReceiver != null)
				unregisterReceiver(inviteReceiver);
			Toast.makeText(this, "Failed to send invite text message",
					Toast.LENGTH_LONG).show();
			OneToOneConversationActivity.this.finish();
		}
	}
}
