package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.StubServer;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.ContactsTabs;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.fragment.SearchableGroupResultFragment;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.activities.group.GroupsListActivity;
import com.velvano.android.activities.onetoone.AddressBookActivity;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.onetoone.SearchAddressActivity;
import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.activities.social.InviteEmailActivity;
import com.velvano.android.activities.social.InviteFacebookFriendsActivity;
import com.velvano.android.activities.social.InviteSMSActivity;
import com.velvano.android.client.HalloAddressBookContactsSourceTest.DeviceContacts;
import com.velvano.android.client.HalloAddressBookContactsSourceTest;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Contact;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.SocialConnection;
import com.velvano.entity.User;
import com.velvano.stub.ApiServer;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InviteJobsTest.SearchBox.class)
public class InviteJobsTest {

	/** The search box the system shows for startSearch: it keeps the app data the screen hands it. */
	@Implements(SearchManager.class)
	public static class SearchBox {
		static Bundle appData;

		@Implementation
		protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
				Bundle appSearchData, boolean globalSearch) {
			appData = appSearchData;
		}
	}

	private ApiServer server;
	private Store store;
	private Store.UserRec me, zoe;
	private long n;

	@Before
	public void signIn() {
		server = StubServer.pointSettings();
		store = server.store();
		n = System.nanoTime() % 1000000000L;
		me = store.addUser("me" + n, "Mia", "Moss", null, "555" + n, null);
		zoe = store.addUser("zoe" + n, "Zoe", "Zed", null, "556" + n, null);
		HalloAddressBookContactsSourceTest.rows = new Object[][]{
				{1L, "Zoe Zed", "556" + n, null},
				{2L, "Bob Brown", "557" + n, "bob" + n + "@mail.test"},
				{3L, "Ann Ash", null, "ann" + n + "@mail.test"}};
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		StubServer.signIn(me);
	}

	/** The contacts tab of the main tabs: its "address book" or "groups" screen. */
	static <T extends Activity> T contactsTab(String tab) {
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class,
				new Intent(RuntimeEnvironment.getApplication(), GlobalTabs.class).putExtra("signin", false)).setup().get();
		ContactsTabs contacts = StubServer.startTab(tabs, "contacts");
		return StubServer.startTab(contacts, tab);
	}

	static ListAdapter listOf(FragmentActivity a, int container) {
		return ((ListFragment) a.getSupportFragmentManager().findFragmentById(container)).getListView().getAdapter();
	}

	/** The search screen as the search box opens it for a query typed on screen a. */
	static SearchAddressActivity search(Activity a, String query) {
		return searchScreen(a, query).setup().get();
	}

	static ActivityController<SearchAddressActivity> searchScreen(Activity a, String query) {
		SearchBox.appData = null;
		assertTrue(a.onSearchRequested());
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(a, SearchAddressActivity.class)
				.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, SearchBox.appData);
		return Robolectric.buildActivity(SearchAddressActivity.class, search);
	}

	static ListAdapter results(SearchAddressActivity s) {
		StubServer.idleUntil(() -> s.getSupportFragmentManager().findFragmentByTag("results") != null
				&& s.getSupportFragmentManager().findFragmentByTag("results").getView() != null, 10000);
		return ((ListFragment) s.getSupportFragmentManager().findFragmentByTag("results")).getListView().getAdapter();
	}

	@Test
	public void contactsTabAddressBookSearchAndGroups() {
		store.connect(me.id, zoe.id);
		AddressBookActivity book = contactsTab("address book");
		ListAdapter rows = listOf(book, R.id.address_book_list);
		StubServer.idleUntil(() -> rows.getCount() == 6, 10000);
		// "Contacts on Hallo" with the friend (badged), then the address book under letter headers
		assertEquals("Zoe Zed", ((User) rows.getItem(1)).getDisplayedName());
		ListView list = new ListView(book);
		assertEquals(View.VISIBLE, rows.getView(1, null, list).findViewById(R.id.hallo_badge).getVisibility());
		rows.getView(1, null, list).performClick();
		Intent open = shadowOf(book).getNextStartedActivity();
		assertEquals(OneToOneConversationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(zoe.id, ((Conversation<?>) open.getParcelableExtra("conversation")).getRecipient().getId().longValue());

		ListAdapter found = results(search(book, "BO"));
		assertEquals(1, found.getCount());
		assertEquals("Bob Brown", ((Contact) found.getItem(0)).getName());

		store.createGroup(me, "Team " + n, Arrays.asList(zoe));
		store.createGroup(zoe, "Other " + n, Arrays.asList());
		GroupsListActivity groups = contactsTab("groups");
		Application app = RuntimeEnvironment.getApplication();
		Intent ask;
		do {
			ask = shadowOf(app).getNextStartedService();
		} while (!TapvoxClientService.ACTION_GROUP_CONVERSATIONS.equals(ask.getAction()));
		Robolectric.buildService(TapvoxClientService.class, ask).create().startCommand(0, 1);
		StubServer.idleUntil(() -> groups.getListAdapter().getCount() == 1, 10000);
		groups.getListAdapter().getView(0, null, groups.getListView()).performClick();
		Intent group = shadowOf(groups).getNextStartedActivity();
		assertEquals(GroupTabsActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("Team " + n, ((Group) group.getParcelableExtra("group")).getName());

		assertEquals(1, results(search(groups, "team " + n)).getCount());
	}

	@Test
	public void groupSearchSurvivesRecreate() {
		store.createGroup(me, "Team " + n, Arrays.asList(zoe));
		ActivityController<SearchAddressActivity> screen = searchScreen(contactsTab("groups"), "team " + n).setup();
		assertEquals(1, results(screen.get()).getCount());
		screen.recreate();
		assertEquals(1, results(screen.get()).getCount());
		assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("results") instanceof SearchableGroupResultFragment);
		assertEquals("Search Results: team " + n, ((TextView) screen.get().findViewById(R.id.title_text)).getText().toString());
	}

	/** The address book's "Invite friends" button, then item of the chooser; returns the controller of the screen it opens. */
	static <T extends Activity> ActivityController<T> invite(AddressBookActivity book, int item, Class<T> expected) {
		book.findViewById(R.id.invite_friends_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Invite friends", shadowOf(chooser).getTitle());
		shadowOf(chooser).clickOnItem(item);
		return SettingsJobsTest.nextScreen(book, expected);
	}

	/** The list a screen shows as its whole content. */
	static ListView contentList(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void clickDialogButton(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inviteByEmail() {
		InviteEmailActivity email = invite(contactsTab("address book"), 0, InviteEmailActivity.class).get();
		ListAdapter rows = contentList(email).getAdapter();
		StubServer.idleUntil(() -> rows.getCount() == 4, 10000);
		View bob = rows.getView(3, null, contentList(email));
		assertEquals("bob" + n + "@mail.test", ((TextView) bob.findViewById(R.id.sms_number)).getText().toString());
		bob.findViewById(R.id.sms_invite_button).performClick();
		Intent chooser = shadowOf(email).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"bob" + n + "@mail.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Download hallo here"));
	}

	@Test
	public void inviteBySmsAndByPhoneNumber() throws Exception {
		InviteSMSActivity sms = invite(contactsTab("address book"), 1, InviteSMSActivity.class).get();
		ListView list = contentList(sms);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StubServer.idleUntil(() -> rows.getCount() == 4, 10000);
		View bob = rows.getView(1, null, list);
		bob.findViewById(R.id.sms_invite_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SMS Preview", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("557" + n, sent.getDestinationAddress());
		assertEquals(View.VISIBLE, bob.findViewById(R.id.sms_invited_button).getVisibility());
		sent.getSentIntent().send(sms, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Text message sent", ShadowToast.getTextOfLatestToast());

		// "invite a phone number": its checks, then a number that is not on the app gets the text
		invitePhoneNumber(sms, "12").findViewById(R.id.invite_dialog_close_button).performClick();
		assertEquals("This phone number is invalid", ShadowToast.getTextOfLatestToast());
		View own = invitePhoneNumber(sms, "555" + n);
		StubServer.idleUntil(() -> "This is your phone number".equals(ShadowToast.getTextOfLatestToast()), 10000);
		own.findViewById(R.id.invite_dialog_close_button).performClick();
		invitePhoneNumber(sms, "(444) " + n);
		StubServer.idleUntil(() -> ("(444) " + n).equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()), 10000);
	}

	@Test
	public void theSmsPreviewSurvivesRecreateAndStillSends() {
		ActivityController<InviteSMSActivity> screen = invite(contactsTab("address book"), 1, InviteSMSActivity.class);
		ListView list = contentList(screen.get());
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StubServer.idleUntil(() -> rows.getCount() == 4, 10000);
		rows.getView(1, null, list).findViewById(R.id.sms_invite_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.recreate();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("557" + n, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	/** The SMS screen's header "invite a phone number": types the number in its dialog and checks it. */
	static View invitePhoneNumber(InviteSMSActivity sms, String number) {
		ListView list = contentList(sms);
		((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment) sms.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((EditText) dialog.findViewById(R.id.invite_dialog_textbox)).setText(number);
		ShadowToast.reset();
		dialog.findViewById(R.id.invite_dialog_check_button).performClick();
		return dialog;
	}

	@Test
	public void inviteFacebookFriends() {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		long fbMe = System.nanoTime(), fbFay = fbMe + 1;
		graph.addAccount(fbMe, "Mia", "Moss");
		graph.addAccount(fbFay, "Fay", "Fox");
		graph.befriend(fbMe, fbFay);
		Settings.getInstance().setFacebookAccessToken(graph.issueToken(fbMe, Settings.getInstance().getFacebookAppId(), "offline_access", "publish_stream").value);
		me.facebookId = fbMe;
		AddressBookActivity book = contactsTab("address book");
		// with Facebook sharing off the chooser's Facebook opens the share settings instead
		invite(book, 2, ShareSettingsActivity.class);
		me.facebookSharingEnabled = true;
		StubServer.signIn(me);

		ActivityController<InviteFacebookFriendsActivity> screen = invite(book, 2, InviteFacebookFriendsActivity.class);
		ListAdapter friends = contentList(screen.get()).getAdapter();
		StubServer.idleUntil(() -> friends.getCount() == 1, 10000);
		friends.getView(0, null, contentList(screen.get())).performClick();
		screen.get().getWindow().findViewById(R.id.title_done_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// a rotation re-creates the dialog with the checked friend
		InviteFacebookFriendsActivity invite = screen.recreate().get();
		View dialog = ((DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		EditText text = (EditText) dialog.findViewById(R.id.share_world_edit_text);
		text.setText("");
		dialog.findViewById(R.id.share_world_post).performClick();
		assertEquals("Text required", ShadowToast.getTextOfLatestToast());
		text.setText("Join me " + n);
		dialog.findViewById(R.id.share_world_post).performClick();
		StubServer.idleUntil(() -> "Invitations sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
		FacebookGraph.Post post = graph.posts().get(graph.posts().size() - 1);
		assertEquals(fbFay, post.toId);
		assertEquals("Join me " + n, post.fields.get("message"));
	}

	@Test
	public void socialSuggestionsAddFriendAndApprove() {
		Store.UserRec amy = store.addUser("amy" + n, "Amy", "Ames", null, "558" + n, null);
		Store.UserRec ben = store.addUser("ben" + n, "Ben", "Bell", null, "559" + n, null);
		me.addressBook.add("558" + n);
		me.addressBook.add("559" + n);
		store.addRequest(ben, me);
		AddressBookActivity book = contactsTab("address book");
		StubServer.idleUntil(() -> listOf(book, R.id.address_book_suggestions) != null
				&& listOf(book, R.id.address_book_suggestions).getCount() == 2, 10000);
		ListAdapter rows = listOf(book, R.id.address_book_suggestions);
		ListView list = new ListView(book);
		int amyAt = ((SocialConnection) rows.getItem(0)).getContact().getId() == amy.id ? 0 : 1;

		rows.getView(amyAt, null, list).findViewById(R.id.invite_suggested_add_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Send this user a friend request?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		StubServer.idleUntil(() -> "Friend Request - Sent".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 10000);

		// The sent request reloads the suggestions.
		StubServer.idleUntil(() -> listOf(book, R.id.address_book_suggestions).getCount() == 2, 10000);
		ListAdapter reloaded = listOf(book, R.id.address_book_suggestions);
		int benAt = ((SocialConnection) reloaded.getItem(0)).getContact().getId() == ben.id ? 0 : 1;
		reloaded.getView(benAt, null, list).findViewById(R.id.invite_suggested_pending_button).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		StubServer.idleUntil(() -> store.connected(me.id, ben.id), 10000);
		Intent[] started = new Intent[1];
		StubServer.idleUntil(() -> (started[0] = shadowOf(book).getNextStartedActivity()) != null, 10000);
		Intent chat = started[0];
		assertEquals(OneToOneConversationActivity.class.getName(), chat.getComponent().getClassName());
	}
}
