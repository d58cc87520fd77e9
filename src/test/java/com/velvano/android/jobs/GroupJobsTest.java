package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velvano.android.ConversationsListActivity;
import com.velvano.android.R;
import com.velvano.android.StubServer;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.group.GroupConversationActivity;
import com.velvano.android.activities.group.GroupCreationActivity;
import com.velvano.android.activities.group.GroupMemberAddPicker;
import com.velvano.android.activities.group.GroupMemberListActivity;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.Message;
import com.velvano.entity.User;
import com.velvano.stub.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Creating and opening groups, the group conversation, members and settings, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

	private static final long WAIT = 30000;

	private Store store;
	private long n;
	private Store.UserRec me, ann;

	@Before
	public void setUp() {
		store = StubServer.pointSettings().store();
		n = System.nanoTime() % 100000000L;
		me = store.addUser("me" + n, "Max", "Moe", null, "555" + n, null);
		ann = store.addUser("ann" + n, "Ann", "Ash", null, "556" + n, null);
		store.connect(me.id, ann.id);
		StubServer.signIn(me);
	}

	@Test
	public void createAGroupFromTheSendPicker() throws Exception {
		Store.UserRec hal = store.addUser("hal" + n, "Hal", "Hu", null, "557" + n, null);
		store.connect(me.id, hal.id);
		StubServer.addressBook(new Object[][]{{1L, "Carl Cole", "558" + n, null}});
		GlobalTabs home = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		home.findViewById(R.id.title_hallo_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.send_dialog_group_button).performClick();
		GroupCreationActivity create = next(home, GroupCreationActivity.class);
		ListView list = (ListView) create.findViewById(android.R.id.list);
		LinearLayout strip = (LinearLayout) create.findViewById(R.id.group_creation_contacts_list);
		View done = create.findViewById(R.id.title_done_button);
		StubServer.idleUntil(() -> list.getAdapter().getCount() == 4, WAIT); // header, Ann, Hal, Carl
		EditText name = (EditText) create.findViewById(R.id.group_creation_name);
		name.setText("Crew " + n + " and a name of more than thirty letters");
		assertEquals(30, name.length());

		list.performItemClick(null, 1, 1); // Ann, a friend
		assertFalse(done.isEnabled());
		list.performItemClick(null, 3, 3); // Carl, only in the address book
		StubServer.idleUntil(() -> strip.getChildCount() == 2, WAIT);
		assertTrue(done.isEnabled());
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick(); // a typed number
		shadowOf(Looper.getMainLooper()).idle();
		Dialog typed = ShadowDialog.getLatestDialog();
		((EditText) typed.findViewById(R.id.invite_dialog_textbox)).setText("(557) " + n);
		typed.findViewById(R.id.invite_dialog_check_button).performClick();
		StubServer.idleUntil(() -> strip.getChildCount() == 3, WAIT);

		done.performClick();
		answer("Some group members are not on Hallo. Invite via text message.", DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("558" + n, sms.getDestinationAddress());
		assertTrue(sms.getText().contains(name.getText()));
		sms.getSentIntent().send(create, Activity.RESULT_OK, null);

		GroupTabsActivity tabs = next(create, GroupTabsActivity.class);
		Store.GroupRec g = store.group(tabs.group.getId());
		assertEquals(name.getText().toString(), g.name);
		assertTrue(g.members.containsAll(Arrays.asList(me.id, ann.id, hal.id)));
		assertEquals(4, g.members.size());
		assertEquals("558" + n, invitee(g).phone);
	}

	@Test
	public void aFailedInviteDropsTheContactFromTheNewGroup() throws Exception {
		GroupCreationActivity create = createWithAnnAndContact(new Object[]{1L, "Carl Cole", "558" + n, null});
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(create, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		StubServer.idleUntil(() -> "Some invites failed. Check member list".equals(ShadowToast.getTextOfLatestToast()), WAIT);
		GroupTabsActivity tabs = next(create, GroupTabsActivity.class);
		assertEquals(new HashSet<Long>(Arrays.asList(me.id, ann.id)), store.group(tabs.group.getId()).members);
	}

	@Test
	public void aContactWithoutAPhoneNumberEndsTheScreenWithAToast() {
		GroupCreationActivity create = createWithAnnAndContact(new Object[]{1L, "Eve Eck", null, "eve" + n + "@mail.test"});
		assertEquals("Failed to send invite text messages", ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());
	}

	/** The new-group screen with Ann and the one address-book contact picked, Done pressed and the invite accepted. */
	private GroupCreationActivity createWithAnnAndContact(Object[] contact) {
		StubServer.addressBook(new Object[][]{contact});
		GroupCreationActivity create = Robolectric.buildActivity(GroupCreationActivity.class).setup().get();
		ListView list = (ListView) create.findViewById(android.R.id.list);
		LinearLayout strip = (LinearLayout) create.findViewById(R.id.group_creation_contacts_list);
		StubServer.idleUntil(() -> list.getAdapter().getCount() == 3, WAIT); // header, Ann, the contact
		((EditText) create.findViewById(R.id.group_creation_name)).setText("Crew" + n);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		StubServer.idleUntil(() -> strip.getChildCount() == 2, WAIT);
		create.findViewById(R.id.title_done_button).performClick();
		answer("Some group members are not on Hallo. Invite via text message.", DialogInterface.BUTTON_POSITIVE);
		return create;
	}

	@Test
	public void aServerErrorIsShownAndTheScreenStays() {
		Store.UserRec bob = store.addUser("bob" + n, "Bob", "Bo", null, null, null);
		store.connect(me.id, bob.id);
		GroupCreationActivity create = Robolectric.buildActivity(GroupCreationActivity.class).setup().get();
		ListView list = (ListView) create.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> list.getAdapter().getCount() == 3, WAIT);
		((EditText) create.findViewById(R.id.group_creation_name)).setText("Crew" + n);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		HalloClientSession.currentSession().getCookieStore().clear();
		create.findViewById(R.id.title_done_button).performClick();
		StubServer.idleUntil(() -> "Your session has expired. Please sign in again.".equals(ShadowToast.getTextOfLatestToast()), WAIT);
		assertFalse(create.isFinishing());
	}

	@Test
	public void openAGroupFromTheHomeList() throws Exception {
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann));
		store.sendGroup("TGM", ann, g, "hi", null, null, null, 0);
		me.groupNotifications.put(g.id, false);
		ConversationsListActivity home = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
		ListView list = home.getListView();
		StubServer.idleUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null, WAIT);
		list.getAdapter().getView(0, null, list).performClick();
		GroupTabsActivity tabs = next(home, GroupTabsActivity.class);
		StubServer.idleUntil(() -> tabs.group.getOwner() != null && !tabs.group.getNotificationSetting(), WAIT);
		assertEquals(2, tabs.group.getMembers().size());
		StubServer.startTab(tabs, "conversation");
		assertEquals("Team" + n + " (2)", ((TextView) tabs.findViewById(R.id.title_contact_name)).getText().toString());
	}

	@Test
	public void aGroupRowShowsItsMemberCountInAnArabicLocale() {
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann));
		store.sendGroup("TGM", ann, g, "hi", null, null, null, 0);
		ConversationsListActivity home = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
		ListView list = home.getListView();
		StubServer.idleUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null, WAIT);
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ar")); // the count is written in Arabic-Indic digits
		try {
			TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.group_name);
			assertNotNull(name.getCompoundDrawables()[2]);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aLeftGroupOrAnExpiredSessionClosesTheGroup() {
		Store.GroupRec g = store.createGroup(ann, "Team" + n, Arrays.asList(me));
		g.members.remove(me.id);
		GroupTabsActivity left = openTabs(g);
		StubServer.idleUntil(() -> left.isFinishing(), WAIT);
		assertEquals("You are no longer in this group", ShadowToast.getTextOfLatestToast());

		g.members.add(me.id);
		HalloClientSession.currentSession().getCookieStore().clear();
		GroupTabsActivity expired = openTabs(g);
		StubServer.idleUntil(() -> expired.isFinishing(), WAIT);
		Intent signIn = shadowOf(expired).getNextStartedActivity();
		assertEquals(GlobalTabs.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("signin", false));
	}

	@Test
	public void groupConversation() throws Exception {
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann));
		for (int i = 0; i < 30; i++) {
			store.sendGroup("TGM", ann, g, "old" + i, null, null, null, 0);
		}
		Store.MessageRec voice = store.sendGroup("GM", ann, g, null, new byte[]{1, 2, 3}, "audio/3gpp", "a.3gp", 2000);
		Store.MessageRec mine = store.sendGroup("TGM", me, g, "mine", null, null, null, 0);
		GroupConversationActivity conv = StubServer.startTab(openTabs(g), "conversation");
		ListView list = (ListView) conv.findViewById(android.R.id.list);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		BaseAdapter messages = (BaseAdapter) rows.getWrappedAdapter();
		StubServer.idleUntil(() -> messages.getCount() == 30, WAIT);
		rows.getView(0, null, list).performClick(); // load earlier
		StubServer.idleUntil(() -> messages.getCount() == 32, WAIT);

		// a new message, as the push receiver announces it
		Store.MessageRec live = store.sendGroup("TGM", ann, g, "live", null, null, null, 0);
		LocalBroadcastManager.getInstance(conv).sendBroadcast(new Intent("com.velvano.notifications.GroupConversationModifiedNotification")
				.putExtra("messageId", "" + live.id).putExtra("group", "" + g.id));
		StubServer.idleUntil(() -> indexOf(messages, live.id) == 32, WAIT);

		// text
		conv.findViewById(R.id.conv_flip_button).performClick();
		((EditText) conv.findViewById(R.id.conv_record_button2)).setText("hello" + n);
		conv.findViewById(R.id.send_text_button).performClick();
		StubServer.idleUntil(() -> sent(g, "TGM", me) != null && "hello".concat("" + n).equals(sent(g, "TGM", me).text), WAIT);
		conv.findViewById(R.id.send_text_button).performClick(); // empty: ignored
		assertEquals(34, messages.getCount());
		((EditText) conv.findViewById(R.id.conv_record_button2)).onEditorAction(EditorInfo.IME_ACTION_SEND); // also by the keyboard
		assertEquals(34, messages.getCount());

		// voice
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		conv.findViewById(R.id.conv_record_button).performClick();
		Dialog recording = ShadowDialog.getLatestDialog();
		File file = ReflectionHelpers.getField(recording, "recordingFile");
		Files.write(file.toPath(), new byte[]{7, 7, 7});
		recording.dismiss();
		StubServer.idleUntil(() -> sent(g, "GM", me) != null, WAIT);
		assertEquals(3000, sent(g, "GM", me).duration);

		// play
		int at = indexOf(messages, voice.id);
		messages.getView(at, null, list).findViewById(R.id.priv_message_play_button).performClick();
		StubServer.idleUntil(() -> voice.listenedBy.contains(me.id), WAIT);

		// delete
		messages.getView(indexOf(messages, mine.id), null, list).performLongClick();
		answer("Do you want to delete this message?", DialogInterface.BUTTON_NEGATIVE); // "Yes"
		StubServer.idleUntil(() -> mine.deleted && indexOf(messages, mine.id) < 0, WAIT);

		// retry
		g.closed = true;
		((EditText) conv.findViewById(R.id.conv_record_button2)).setText("again");
		conv.findViewById(R.id.send_text_button).performClick();
		StubServer.idleUntil(() -> "Failed to send message".equals(ShadowToast.getTextOfLatestToast()), WAIT);
		g.closed = false;
		View failed = messages.getView(messages.getCount() - 1, null, list);
		failed.findViewById(R.id.priv_message_error_icon).performClick();
		answer("Would you like to retry sending this message?", DialogInterface.BUTTON_NEGATIVE); // "Yes"
		StubServer.idleUntil(() -> "again".equals(sent(g, "TGM", me).text), WAIT);
	}

	@Test
	public void aClosedGroupShowsThatItIsClosedAndHasNoSettings() {
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann));
		g.closed = true;
		GroupTabsActivity tabs = loaded(openTabs(g));
		GroupConversationActivity conv = StubServer.startTab(tabs, "conversation");
		ViewGroup bottom = (ViewGroup) conv.findViewById(R.id.priv_conv_bottom);
		assertEquals(1, bottom.getChildCount());
		assertEquals("This group is closed", ((TextView) bottom.getChildAt(0)).getText().toString());
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(tabs).clickMenuItem(0);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void membersAreListedOpenedAddedAndRemoved() throws Exception {
		Store.UserRec bob = store.addUser("bob" + n, "Bob", "Bo", null, null, null);
		Store.UserRec cat = store.addUser("cat" + n, "Cat", "Cy", null, null, null);
		store.connect(me.id, cat.id);
		StubServer.addressBook(new Object[][]{{1L, "Dora Dee", "559" + n, null}});
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann, bob));
		GroupMemberListActivity members = membersOf(openTabs(g));
		ListView list = members.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("owner", text(list.getAdapter().getView(0, null, list), R.id.group_member_row_invite));

		list.performItemClick(null, 1, 1); // Ann's profile
		Intent profile = shadowOf(members).getNextStartedActivity();
		assertEquals(ProfileStandaloneActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.id, ((User) profile.getParcelableExtra("user")).getId().longValue());

		pick(members, 1); // Cat, a friend (Ann is hidden: already a member)
		StubServer.idleUntil(() -> g.members.contains(cat.id) && list.getAdapter().getCount() == 4, WAIT);

		pick(members, 1); // Dora, from the address book
		answer("Invite Dora Dee to Hallo via text message.", DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("559" + n, sms.getDestinationAddress());
		sms.getSentIntent().send(members, Activity.RESULT_OK, null);
		StubServer.idleUntil(() -> list.getAdapter().getCount() == 5, WAIT);
		assertEquals("559" + n, invitee(g).phone);
		assertEquals("invited", text(list.getAdapter().getView(4, null, list), R.id.group_member_row_invite));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2); // Bob
		answer("Do you want to remove this member from the group?", DialogInterface.BUTTON_POSITIVE);
		StubServer.idleUntil(() -> !g.members.contains(bob.id) && list.getAdapter().getCount() == 4, WAIT);
	}

	@Test
	public void theAddButtonShowsOnlyWhereTheRulesLetYouAdd() {
		Store.GroupRec own = store.createGroup(me, "Mine" + n, Arrays.asList(ann));
		assertEquals(View.VISIBLE, addButton(membersOf(openTabs(own))));
		own.closed = true;
		assertEquals(View.GONE, addButton(membersOf(openTabs(own))));
		Store.GroupRec theirs = store.createGroup(ann, "Theirs" + n, Arrays.asList(me));
		GroupMemberListActivity members = membersOf(openTabs(theirs));
		assertEquals(View.GONE, addButton(members));
		assertNull(members.getListView().getOnItemLongClickListener());
		theirs.isPublic = true;
		assertEquals(View.VISIBLE, addButton(membersOf(openTabs(theirs))));
	}

	@Test
	public void theOwnerRenamesRestrictsMutesAndClosesTheGroup() {
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann));
		GroupTabsActivity tabs = loaded(openTabs(g));
		Dialog settings = settings(tabs);
		settings.findViewById(R.id.group_settings_name_button).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText field = (EditText) rename.findViewById(R.id.group_edit_dialog);
		field.setText("Renamed " + n + " with more than thirty letters");
		assertEquals(30, field.length());
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		StubServer.idleUntil(() -> g.name.equals(field.getText().toString())
				&& g.name.equals(text(settings.getWindow().getDecorView(), R.id.group_settings_name)), WAIT);

		ToggleButton onlyMe = (ToggleButton) settings.findViewById(R.id.group_settings_group_switch);
		assertTrue(onlyMe.isChecked());
		onlyMe.performClick();
		StubServer.idleUntil(() -> g.isPublic, WAIT);
		settings.findViewById(R.id.group_notification_settings).performClick();
		StubServer.idleUntil(() -> Boolean.FALSE.equals(me.groupNotifications.get(g.id)), WAIT);

		settings.findViewById(R.id.group_settings_button).performClick();
		answer("Are you sure you want to close this group?", DialogInterface.BUTTON_POSITIVE);
		StubServer.idleUntil(() -> g.closed && tabs.isFinishing(), WAIT);
		assertEquals("You has successfully closed the group", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMemberSeesTheRuleAFailedToggleRevertsAndTheMemberLeaves() {
		Store.GroupRec g = store.createGroup(ann, "Team" + n, Arrays.asList(me));
		GroupTabsActivity tabs = loaded(openTabs(g));
		Dialog settings = settings(tabs);
		assertEquals("Only the group owner can add new members", text(settings.getWindow().getDecorView(), R.id.group_settings_status_text));

		ToggleButton notify = (ToggleButton) settings.findViewById(R.id.group_notification_settings);
		g.members.remove(me.id);
		notify.performClick();
		StubServer.idleUntil(() -> "Failed to change group notification setting".equals(ShadowToast.getTextOfLatestToast()), WAIT);
		assertTrue(notify.isChecked());
		g.members.add(me.id);

		settings.findViewById(R.id.group_settings_button).performClick();
		answer("Are you sure you want to leave this group?", DialogInterface.BUTTON_POSITIVE);
		StubServer.idleUntil(() -> !g.members.contains(me.id) && tabs.isFinishing()
				&& ShadowToast.showedToast("You has successfully left the group"), WAIT);
	}

	@Test
	public void anEmptyGroupNameIsRefused() {
		Store.GroupRec g = store.createGroup(me, "Team" + n, Arrays.asList(ann));
		Dialog settings = settings(loaded(openTabs(g)));
		settings.findViewById(R.id.group_settings_name_button).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.group_edit_dialog)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Cannot make an empty group name", ShadowToast.getTextOfLatestToast());
		assertTrue(rename.isShowing());
		assertEquals("Team" + n, g.name);
	}

	private GroupTabsActivity loaded(GroupTabsActivity tabs) {
		StubServer.idleUntil(() -> tabs.group.getOwner() != null, WAIT);
		return tabs;
	}

	/** The members tab, as it starts once the group has loaded. */
	private GroupMemberListActivity membersOf(GroupTabsActivity tabs) {
		return StubServer.startTab(loaded(tabs), "members");
	}

	private static int addButton(GroupMemberListActivity members) {
		return members.findViewById(R.id.group_member_add_button).getVisibility();
	}

	/** The options menu's Settings item: the settings dialog. */
	private static Dialog settings(GroupTabsActivity tabs) {
		shadowOf(tabs).clickMenuItem(0);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theTypedNumberDialogsSurviveRecreate() {
		Store.UserRec hal = store.addUser("hal" + n, "Hal", "Hu", null, "557" + n, null);
		store.connect(me.id, hal.id);
		ActivityController<GroupMemberAddPicker> picker = Robolectric.buildActivity(GroupMemberAddPicker.class,
				new Intent().putExtra("group", new Group())).setup();
		typeNumberAfterRecreate(picker);
		StubServer.idleUntil(picker.get()::isFinishing, WAIT);
		assertEquals(hal.id, ((User) shadowOf(picker.get()).getResultIntent().getParcelableExtra("user")).getId().longValue());

		ActivityController<GroupCreationActivity> create = Robolectric.buildActivity(GroupCreationActivity.class).setup();
		typeNumberAfterRecreate(create);
		LinearLayout strip = (LinearLayout) create.get().findViewById(R.id.group_creation_contacts_list);
		StubServer.idleUntil(() -> strip.getChildCount() == 1, WAIT);
	}

	/** Opens the typed-number dialog from the list's header, rotates, then types a number and checks it. */
	private void typeNumberAfterRecreate(ActivityController<?> screen) {
		ListView list = (ListView) screen.get().findViewById(android.R.id.list);
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.recreate();
		Dialog typed = ShadowDialog.getLatestDialog();
		((EditText) typed.findViewById(R.id.invite_dialog_textbox)).setText("(557) " + n);
		typed.findViewById(R.id.invite_dialog_check_button).performClick();
	}

	/** Taps add, picks the picker's row at position (0 is the typed-number header) and hands back its answer. */
	private static void pick(GroupMemberListActivity members, int position) {
		members.findViewById(R.id.group_member_add_button).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(members).getNextStartedActivityForResult();
		GroupMemberAddPicker picker = Robolectric.buildActivity(GroupMemberAddPicker.class, asked.intent).setup().get();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> list.getAdapter().getCount() > position, WAIT);
		list.performItemClick(null, position, position);
		StubServer.idleUntil(picker::isFinishing, WAIT);
		shadowOf(members).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The account-less user the group invited. */
	private Store.UserRec invitee(Store.GroupRec g) {
		for (long id : g.members) {
			if (!store.user(id).registered) {
				return store.user(id);
			}
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		StubServer.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, WAIT);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The newest message of this kind that who sent to the group. */
	private Store.MessageRec sent(Store.GroupRec g, String kind, Store.UserRec who) {
		Store.MessageRec last = null;
		for (Store.MessageRec m : store.messages()) {
			if (m.groupId != null && m.groupId == g.id && m.kind.equals(kind) && m.senderId == who.id) {
				last = m;
			}
		}
		return last;
	}

	private static int indexOf(BaseAdapter messages, long id) {
		for (int i = 0; i < messages.getCount(); i++) {
			if (((Message) messages.getItem(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/** Presses a button of the alert now showing this message. */
	private static void answer(String message, int which) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The group's tabs, opened with the extras a home-list row gives them. */
	private GroupTabsActivity openTabs(Store.GroupRec rec) {
		Group g = new Group();
		g.setId(rec.id);
		g.setName(rec.name);
		g.setClosed(rec.closed);
		g.setMemberCount(rec.members.size());
		GroupConversation c = new GroupConversation();
		c.setId(rec.id);
		c.setRecipient(g);
		Intent intent = new Intent().putExtra("group", g).putExtra("conversation", c);
		return Robolectric.buildActivity(GroupTabsActivity.class, intent).setup().get();
	}
}
