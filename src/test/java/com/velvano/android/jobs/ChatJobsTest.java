package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvano.android.ConversationsListActivity;
import com.velvano.android.R;
import com.velvano.android.StubServer;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.onetoone.OneToOneMessageCreation;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.contactmatching.local.HalloLocalContactsMatcher;
import com.velvano.android.settings.Settings;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.User;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home conversation list and one-to-one conversations, driven through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private static final byte[] SOUND = "#!AMR-WB\n recorded".getBytes();

	private Store store;
	private long n;
	private Store.UserRec me;

	@Before
	public void setUp() {
		store = StubServer.pointSettings().store();
		n = System.nanoTime() % 100000000L;
		me = store.addUser("me" + n, "Me", "Too", null, "555" + n, null);
		// the recorded sound lasts 2.5 s, whatever file the player is given
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
	}

	private Store.UserRec user(String first, String phone, boolean friend) {
		Store.UserRec u = store.addUser(first.toLowerCase() + n, first, "Doe" + n, null, phone, null);
		if (friend) {
			store.connect(me.id, u.id);
		}
		return u;
	}

	/** The row the list shows at position (headers count), laid out as on a tall screen. */
	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void until(java.util.function.BooleanSupplier done) {
		StubServer.idleUntil(done, 45000);
	}

	private static AlertDialog alert() {
		StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		ShadowAlertDialog.reset();
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private ConversationsListActivity home(int rows) {
		ConversationsListActivity home = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
		until(() -> home.getListView().getAdapter().getCount() == rows);
		return home;
	}

	/** Pulls the list down once the screen allows it (after its first load and any running refresh). */
	private static void pull(ConversationsListActivity home) {
		PullToRefreshListView pull = home.findViewById(R.id.listView);
		until(() -> pull.isPullToRefreshEnabled() && !pull.isRefreshing());
		pull.setRefreshing();
	}

	/** Builds the activity that the screen started last, as the app would show it. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity((Class<T>) expected, intent).setup().get();
	}

	/** Opens the only conversation on the home list from its row. */
	private OneToOneConversationActivity open() {
		ConversationsListActivity home = home(1);
		row(home.getListView(), 0).performClick();
		return next(home, OneToOneConversationActivity.class);
	}

	private static ListView messages(OneToOneConversationActivity conversation) {
		return (ListView) conversation.findViewById(android.R.id.list);
	}

	/** Rows of the conversation's message list, without the header and footer. */
	private static int count(OneToOneConversationActivity conversation) {
		ListView list = messages(conversation);
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static OneToOneMessage message(OneToOneConversationActivity conversation, int i) {
		ListView list = messages(conversation);
		return (OneToOneMessage) list.getItemAtPosition(list.getHeaderViewsCount() + i);
	}

	private static View messageRow(OneToOneConversationActivity conversation, int i) {
		ListView list = messages(conversation);
		return row(list, list.getHeaderViewsCount() + i);
	}

	private Store.MessageRec lastFrom(Store.UserRec sender) {
		Store.MessageRec last = null;
		for (Store.MessageRec m : store.messages()) {
			if (m.senderId == sender.id && !m.deleted) {
				last = m;
			}
		}
		return last;
	}

	/** Records through the conversation's record button; the microphone's file holds SOUND. */
	private static void record(OneToOneConversationActivity conversation) throws Exception {
		conversation.findViewById(R.id.conv_record_button).performClick();
		Dialog recording = ShadowDialog.getLatestDialog();
		assertTrue(recording.isShowing());
		File file = ReflectionHelpers.getField(recording, "recordingFile");
		Files.write(file.toPath(), SOUND);
		long now = SystemClock.uptimeMillis();
		recording.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void theHomeListShowsConversationsNewestFirstWithUnreadMarksAndRefreshes() {
		Store.UserRec amy = user("Amy", null, true), bob = user("Bob", null, true);
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		store.createGroup(me, "Team" + n, Collections.singletonList(bob));
		store.sendPrivate(me, bob, "yo", null, null, null, 0);
		StubServer.signIn(me);

		ConversationsListActivity home = home(3);
		ListView list = home.getListView();
		assertEquals(bob.displayName(), text(row(list, 0), R.id.contact_name));
		assertEquals("Team" + n, text(row(list, 1), R.id.group_name));
		assertEquals(amy.displayName(), text(row(list, 2), R.id.contact_name));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.conv_new_icon).getVisibility());
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.conv_new_icon).getVisibility());

		Store.UserRec cyd = user("Cyd", null, true);
		store.sendPrivate(cyd, me, "new", null, null, null, 0);
		pull(home);
		until(() -> list.getAdapter().getCount() == 4 && cyd.displayName().equals(text(row(list, 0), R.id.contact_name)));

		HalloClientSession.currentSession().getCookieStore().clear();
		pull(home);
		toast("Network error. Pull to refresh.");

		row(list, 2).performClick();
		assertEquals(GroupTabsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		row(list, 3).performClick();
		OneToOneConversationActivity conversation = next(home, OneToOneConversationActivity.class);
		assertEquals(amy.displayName(), text(conversation.getWindow().getDecorView(), R.id.title_contact_name));
	}

	@Test
	public void suggestionsShowFriendsWithoutAConversationAndMatchedContactsAndOneIsHidden() {
		FacebookGraph graph = OutsideServices.of(StubServer.server()).facebook();
		long fbMe = System.nanoTime(), fbFay = fbMe + 1;
		graph.addAccount(fbMe, "Me", "Too" + n);
		graph.addAccount(fbFay, "Fay", "Fox" + n);
		graph.befriend(fbMe, fbFay);
		Settings.getInstance().setFacebookAccessToken(graph.issueToken(fbMe, Settings.getInstance().getFacebookAppId(), "offline_access").value);
		StubServer.addressBook(new Object[][]{{1L, "Fay Fox" + n, "444" + n, null}, {2L, "Gil Gray" + n, "445" + n, null}});
		Store.UserRec cal = user("Cal", null, true);
		StubServer.signIn(me);
		new HalloLocalContactsMatcher(HalloClientSession.currentSession(), null, null, RuntimeEnvironment.getApplication()).reset();

		ConversationsListActivity home = home(2);
		ListView list = home.getListView();
		assertEquals(cal.displayName() + " is on Hallo. Send a message now!", text(row(list, 0), R.id.contact_name));
		assertEquals("Invite Fay Fox" + n + " to Hallo!", text(row(list, 1), R.id.contact_name));
		until(() -> me.addressBook.contains("444" + n));

		row(list, 0).performLongClick();
		AlertDialog hide = alert();
		assertEquals("Do you want to hide this conversation?", shadowOf(hide).getMessage());
		press(hide, DialogInterface.BUTTON_POSITIVE);
		until(() -> list.getAdapter().getCount() == 1);
		assertTrue(Settings.getInstance().getSafeString("hiddenSuggested").contains(cal.displayName().toUpperCase()));

		row(list, 0).performClick();
		OneToOneConversationActivity invite = next(home, OneToOneConversationActivity.class);
		assertEquals("444" + n, ((OneToOneConversation) invite.getIntent().getParcelableExtra("conversation")).getRecipient().getPhoneNumber().getUnformatted());
	}

	@Test
	public void aConversationIsHiddenAndAFailedHideKeepsItsRow() {
		// Amy is no friend, so that once hidden she doesn't come back as a suggestion.
		Store.UserRec amy = user("Amy", null, false), bob = user("Bob", null, false);
		Store.GroupRec team = store.createGroup(bob, "Team" + n, Arrays.asList(me));
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		StubServer.signIn(me);
		ConversationsListActivity home = home(2);
		ListView list = home.getListView();

		row(list, 0).performLongClick();
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		until(() -> list.getAdapter().getCount() == 1);
		assertTrue(me.hidden.contains("u:" + amy.id));
		assertEquals("Team" + n, text(row(list, 0), R.id.group_name));

		team.members.remove(me.id);
		row(list, 0).performLongClick();
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		toast("Failed to hide conversation");
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aLongPressOnAConversationShowsTheHideDialogAndDoesNotOpenIt() {
		Store.UserRec amy = user("Amy", null, true);
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		StubServer.signIn(me);
		ConversationsListActivity home = home(1);
		// the screen's start-up loads settle first: a list refresh during the press would cancel it
		long[] changed = {System.currentTimeMillis()};
		home.getListView().getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0] = System.currentTimeMillis();
			}
		});
		until(() -> System.currentTimeMillis() - changed[0] > 1500);

		View row = row(home.getListView(), 0);
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("Do you want to hide this conversation?", shadowOf(alert()).getMessage());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void thePickerListsFriendsAndContactsAndSearchPicksAContact() {
		Store.UserRec amy = user("Amy", "551" + n, true);
		StubServer.addressBook(new Object[][]{{1L, "Zed Zorn" + n, "446" + n, null}});
		StubServer.signIn(me);
		OneToOneMessageCreation picker = Robolectric.buildActivity(OneToOneMessageCreation.class).setup().get();
		EditText search = picker.findViewById(R.id.contact_picker_search);
		ListView list = picker.findViewById(android.R.id.list);
		until(() -> list.getAdapter().getCount() == 3);
		assertTrue(search.isEnabled());
		assertEquals(amy.displayName(), text(row(list, 1), R.id.contact_name));

		search.setText("zed");
		until(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(row(list, 1), 1, 1);
		OneToOneConversationActivity conversation = next(picker, OneToOneConversationActivity.class);
		User zed = ((OneToOneConversation) conversation.getIntent().getParcelableExtra("conversation")).getRecipient();
		assertEquals(User.InvalidHalloId, zed.getId());
		assertEquals("446" + n, zed.getPhoneNumber().getUnformatted());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aPhoneNumberIsCheckedThenOpensAFriendOrOffersAFriendRequest() {
		Store.UserRec amy = user("Amy", "551" + n, true), dan = user("Dan", "552" + n, false);
		StubServer.addressBook(new Object[0][]);
		StubServer.signIn(me);
		OneToOneMessageCreation picker = Robolectric.buildActivity(OneToOneMessageCreation.class).setup().get();
		ListView list = picker.findViewById(android.R.id.list);

		DialogFragment dialog = numberDialog(picker, list);
		enter(dialog, "12ab");
		toast("This phone number is invalid");
		enter(dialog, "(555) " + n);
		toast("This is your phone number");
		enter(dialog, "552" + n);
		AlertDialog request = alert();
		assertEquals("Friend request", shadowOf(request).getTitle());
		press(request, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Friend Request - Sent", shadowOf(alert()).getTitle());
		assertEquals("NEW_CONNECTION_REQUEST", store.activitiesOf(dan.id).get(0).type);

		enter(numberDialog(picker, list), "551" + n);
		OneToOneConversationActivity conversation = next(picker, OneToOneConversationActivity.class);
		assertEquals(amy.displayName(), text(conversation.getWindow().getDecorView(), R.id.title_contact_name));
		assertTrue(picker.isFinishing());

		picker = Robolectric.buildActivity(OneToOneMessageCreation.class).setup().get();
		enter(numberDialog(picker, picker.findViewById(android.R.id.list)), "553" + n);
		conversation = next(picker, OneToOneConversationActivity.class);
		assertEquals(User.InvalidHalloId, ((OneToOneConversation) conversation.getIntent().getParcelableExtra("conversation")).getRecipient().getId());
		conversation.findViewById(R.id.conv_flip_button).performClick();
		((EditText) conversation.findViewById(R.id.conv_record_button2)).setText("join me");
		conversation.findViewById(R.id.send_text_button).performClick();
		until(() -> Settings.getInstance().getSafeString("textContacts").contains("553" + n));
		assertEquals("join me", lastFrom(me).text);
	}

	private static DialogFragment numberDialog(OneToOneMessageCreation picker, ListView list) {
		row(list, 0).performClick();
		until(() -> picker.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment
				&& ((DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null);
		return (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static void enter(DialogFragment dialog, String number) {
		ShadowToast.reset();
		((EditText) dialog.getView().findViewById(R.id.invite_dialog_textbox)).setText(number);
		dialog.getView().findViewById(R.id.invite_dialog_check_button).performClick();
	}

	@Test
	public void aConversationPagesBackAndShowsANewMessageWhileOpen() {
		Store.UserRec amy = user("Amy", null, true);
		for (int i = 0; i < 32; i++) {
			store.sendPrivate(i % 2 == 0 ? amy : me, i % 2 == 0 ? me : amy, "m" + i, null, null, null, 0);
		}
		StubServer.signIn(me);
		OneToOneConversationActivity conversation = open();
		until(() -> count(conversation) == 30);
		assertEquals("m2", ((com.velvano.entity.OneToOneTextMessage) message(conversation, 0)).getTextMessage());

		ListView list = messages(conversation);
		row(list, 0).performClick();
		until(() -> count(conversation) == 32);
		assertEquals("m0", ((com.velvano.entity.OneToOneTextMessage) message(conversation, 0)).getTextMessage());
		assertEquals(0, list.getHeaderViewsCount());

		Store.MessageRec hello = store.sendPrivate(amy, me, "hello", null, null, null, 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.velvano.android").putExtra("type", "0").putExtra("message", "Amy: hello")
				.putExtra("id", "" + hello.id).putExtra("senderId", "" + amy.id));
		until(() -> count(conversation) == 33);
		assertEquals(hello.id, message(conversation, 32).getId().longValue());
	}

	@Test
	public void aRecordedVoiceMessageIsUploadedAndCancellingSendsNothing() throws Exception {
		Store.UserRec amy = user("Amy", null, true);
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		StubServer.signIn(me);
		OneToOneConversationActivity conversation = open();
		until(() -> count(conversation) == 1);

		record(conversation);
		until(() -> lastFrom(me) != null);
		assertArrayEquals(SOUND, lastFrom(me).sound);
		assertEquals(2500, lastFrom(me).duration);
		until(() -> count(conversation) == 2 && message(conversation, 1).getId() == lastFrom(me).id);

		conversation.findViewById(R.id.conv_record_button).performClick();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, count(conversation));
	}

	@Test
	public void aTextMessageIsSentAndEmptyTextIsIgnored() {
		Store.UserRec amy = user("Amy", null, true);
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		StubServer.signIn(me);
		OneToOneConversationActivity conversation = open();
		until(() -> count(conversation) == 1);
		EditText box = conversation.findViewById(R.id.conv_record_button2);
		conversation.findViewById(R.id.conv_flip_button).performClick();
		conversation.findViewById(R.id.send_text_button).performClick();
		assertEquals(1, count(conversation));

		box.setText("hello amy");
		conversation.findViewById(R.id.send_text_button).performClick();
		until(() -> lastFrom(me) != null && count(conversation) == 2 && message(conversation, 1).getId() == lastFrom(me).id);
		assertEquals("hello amy", lastFrom(me).text);
		assertEquals(amy.id, lastFrom(me).recipientId.longValue());
	}

	@Test
	public void sendingToSomeoneNotAFriendSaysSoAndDropsTheMessage() {
		Store.UserRec bea = user("Bea", null, false);
		store.sendPrivate(bea, me, "hi", null, null, null, 0);
		StubServer.signIn(me);
		OneToOneConversationActivity conversation = open();
		until(() -> count(conversation) == 1);
		conversation.findViewById(R.id.conv_flip_button).performClick();
		((EditText) conversation.findViewById(R.id.conv_record_button2)).setText("hello bea");
		conversation.findViewById(R.id.send_text_button).performClick();
		toast("You are not friends with this user");
		assertEquals(1, count(conversation));
		assertNull(lastFrom(me));
	}

	@Test
	public void aFailedVoiceMessageIsMarkedThenRetriedAndAMessageIsDeleted() throws Exception {
		Store.UserRec amy = user("Amy", null, true);
		Store.MessageRec mine = store.sendPrivate(me, amy, "old", null, null, null, 0);
		StubServer.signIn(me);
		OneToOneConversationActivity conversation = open();
		until(() -> count(conversation) == 1);

		HalloClientSession.currentSession().getCookieStore().clear();
		record(conversation);
		toast("Failed to send message");
		assertTrue(message(conversation, 1).getIsError());
		View failed = messageRow(conversation, 1);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.priv_message_error_icon).getVisibility());

		StubServer.signIn(me);
		failed.findViewById(R.id.priv_message_error_icon).performClick();
		AlertDialog retry = alert();
		assertEquals("Resend Message", shadowOf(retry).getTitle());
		press(retry, DialogInterface.BUTTON_NEGATIVE);
		until(() -> lastFrom(me) != mine && count(conversation) == 2 && !message(conversation, 1).getIsError());
		assertArrayEquals(SOUND, lastFrom(me).sound);
		assertTrue(ConversationsListActivity.oneTooneErrors.get(amy.id).isEmpty());

		messageRow(conversation, 0).performLongClick();
		AlertDialog delete = alert();
		assertEquals("Do you want to delete this message?", shadowOf(delete).getMessage());
		press(delete, DialogInterface.BUTTON_NEGATIVE);
		until(() -> count(conversation) == 1);
		assertTrue(mine.deleted);
	}

	@Test
	public void aVoiceMessageIsDownloadedThroughItsRedirectPlayedAndTracked() throws Exception {
		Store.UserRec amy = user("Amy", null, true);
		Store.MessageRec voice = store.sendPrivate(amy, me, null, SOUND, "audio/3gpp", "a.3gp", 4000);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		StubServer.signIn(me);
		OneToOneConversationActivity conversation = open();
		until(() -> count(conversation) == 1);
		View row = messageRow(conversation, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.priv_message_new_icon).getVisibility());

		row.findViewById(R.id.priv_message_play_button).performClick();
		until(() -> voice.listenedBy.contains(me.id));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(conversation.getCacheDir(), "o" + voice.id + ".tmp").toPath()));
		until(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
		assertEquals(View.GONE, row.findViewById(R.id.priv_message_new_icon).getVisibility());
	}

	@Test
	public void aNonMemberIsInvitedBySms() throws Exception {
		// a device with SMS (the application reads the feature once, as it starts)
		TapVoxApplication.hasSms = true;
		try {
			StubServer.addressBook(new Object[][]{{1L, "Zed Zorn" + n, "446" + n, null}});
			StubServer.signIn(me);
			OneToOneMessageCreation picker = Robolectric.buildActivity(OneToOneMessageCreation.class).setup().get();
			ListView list = picker.findViewById(android.R.id.list);
			until(() -> list.getAdapter().getCount() == 2);
			list.performItemClick(row(list, 1), 1, 1);
			OneToOneConversationActivity conversation = next(picker, OneToOneConversationActivity.class);
			AlertDialog invite = alert();
			assertEquals("Invite User to Hallo?", shadowOf(invite).getTitle());
			press(invite, DialogInterface.BUTTON_POSITIVE);
			ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
			assertEquals("446" + n, sms.getDestinationAddress());
			assertTrue(sms.getText().startsWith("I'm on hallo."));
			sms.getSentIntent().send(Activity.RESULT_OK);
			toast("Invite text message sent");
			assertFalse(conversation.isFinishing());
		} finally {
			TapVoxApplication.hasSms = false;
		}
	}
}
