package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.StubServer;
import com.velvano.android.TapvoxReceiver;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.NotificationsTabs;
import com.velvano.android.activities.fragment.ConnectPendingDialog;
import com.velvano.android.activities.fragment.ConnectRequestDialog;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.profile.LikesActivity;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.activities.profile.ProfileTabActivity;
import com.velvano.android.activities.profile.SubscribedActivity;
import com.velvano.android.activities.profile.SubscribersActivity;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.activities.world.ProfileFeedFragment;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.velvano.stub.ApiServer;
import com.velvano.stub.Store;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	private static final long WAIT = 60000;

	private ApiServer server;
	private Store store;

	@Before
	public void setUp() {
		server = StubServer.pointSettings();
		store = server.store();
		ProfileFeedFragment.errorMessages.clear();
		ProfileFeedFragment.queueMessages.clear();
	}

	private Store.UserRec user(String first) {
		String name = first.toLowerCase() + System.nanoTime();
		return store.addUser(name, first, "Test", name + "@mail.example", null, null);
	}

	@Test
	public void myProfileTab() {
		Store.UserRec me = user("Max"), fay = user("Fay");
		store.postWorld(me, "my first post", new byte[] {1, 2}, "audio/3gpp", "a.3gp", 3, null);
		Store.MessageRec liked = store.postWorld(fay, "fay says hi", new byte[] {1, 2}, "audio/3gpp", "b.3gp", 2, null);
		liked.likes.put(me.id, System.currentTimeMillis());
		store.subscribe(fay, me);
		StubServer.signIn(me);

		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		ProfileTabActivity profile = StubServer.startTab(tabs, "profile");
		StubServer.idleUntil(() -> "1".equals(text(profile, R.id.profile_voice_posts)), WAIT);
		assertEquals("1", text(profile, R.id.profile_likes));
		assertEquals("0", text(profile, R.id.profile_subscribed));
		assertEquals("1", text(profile, R.id.profile_subscribers));
		assertEquals(me.userName.toUpperCase(), text(tabs, R.id.title_username));
		ListView feed = list(profile);
		StubServer.idleUntil(() -> feed.getChildCount() > 0, WAIT);
		assertEquals("my first post", text(feed.getChildAt(0), R.id.world_message_snippet));

		profile.findViewById(R.id.profile_likes).performClick();
		Intent likes = shadowOf(profile).getNextStartedActivity();
		LikesActivity likesScreen = Robolectric.buildActivity(LikesActivity.class, likes).setup().get();
		ListView list = likesScreen.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> list.getChildCount() > 0, WAIT);
		assertEquals("fay says hi", text(list.getChildAt(0), R.id.world_message_snippet));
	}

	@Test
	public void failedPostsAreRetriedByTapAndDroppedByLongPress() throws Exception {
		Store.UserRec me = user("Max");
		User self = StubServer.signIn(me);
		WorldMessage retried = failedPost(self, "try me again", 1000);
		failedPost(self, "drop me", 2000);

		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		ProfileTabActivity profile = StubServer.startTab(tabs, "profile");
		ListView feed = list(profile);
		StubServer.idleUntil(() -> feed.getChildCount() == 2, WAIT);
		assertEquals("drop me", text(feed.getChildAt(0), R.id.world_message_snippet));

		feed.getChildAt(0).findViewById(R.id.world_message_layout).performLongClick();
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubServer.idleUntil(() -> feed.getChildCount() == 1, WAIT);
		assertEquals(Collections.singletonList(retried), ProfileFeedFragment.errorMessages);

		feed.getChildAt(0).findViewById(R.id.world_message_layout).performClick();
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubServer.idleUntil(() -> ProfileFeedFragment.errorMessages.isEmpty(), WAIT);
		Store.MessageRec posted = store.messages().get(store.messages().size() - 1);
		assertEquals("try me again", posted.text);
		assertEquals(me.id, posted.senderId);
		assertArrayEquals(new byte[] {7, 7}, posted.sound);
		StubServer.idleUntil(() -> feed.getChildCount() == 1
				&& feed.getChildAt(0).findViewById(R.id.error_message_icon).getVisibility() == View.GONE, WAIT);
	}

	@Test
	public void anotherUsersProfile() {
		Store.UserRec me = user("Max"), ann = user("Ann");
		ann.biography = "I sing";
		ann.verified = true;
		store.postWorld(ann, "ann sings", new byte[] {1}, "audio/3gpp", "a.3gp", 3, null);
		store.connect(me.id, ann.id);
		StubServer.signIn(me);

		ProfileStandaloneActivity p = profileOf(ann, "message");
		assertEquals("Ann Test", text(p, R.id.title_name));
		assertEquals("1", text(p, R.id.profile_voice_posts));
		assertEquals("I sing", text(p, R.id.profile_bio_text));
		assertEquals(View.VISIBLE, p.findViewById(R.id.title_badge).getVisibility());
		ListView feed = list(p);
		StubServer.idleUntil(() -> feed.getChildCount() > 0, WAIT);
		assertEquals("ann sings", text(feed.getChildAt(0), R.id.world_message_snippet));

		View subscribe = p.findViewById(R.id.profile_subscribe), unsubscribe = p.findViewById(R.id.profile_unsubscribe);
		subscribe.performClick();
		StubServer.idleUntil(() -> unsubscribe.getVisibility() == View.VISIBLE, WAIT);
		assertTrue(store.subscribed(me.id, ann.id));
		unsubscribe.performClick();
		StubServer.idleUntil(() -> subscribe.getVisibility() == View.VISIBLE, WAIT);
		assertFalse(store.subscribed(me.id, ann.id));

		p.findViewById(R.id.disconnect_layout).performClick();
		assertEquals("Are you sure you want to unfriend Ann Test ?", shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubServer.idleUntil(() -> p.findViewById(R.id.profile_disconnect_button).getVisibility() == View.GONE, WAIT);
		assertFalse(store.connected(me.id, ann.id));
		assertEquals("add friend", text(p, R.id.profile_message_textview));
	}

	@Test
	public void friendRequestToPublicAndPrivateUsers() {
		Store.UserRec me = user("Max"), pub = user("Pia"), priv = user("Pat");
		priv.connectionRequestMode = "PRIVATE";
		priv.phone = "5551234567";
		StubServer.signIn(me);

		ProfileStandaloneActivity p = profileOf(pub, "add friend");
		p.findViewById(R.id.profile_message_textview).performClick();
		assertEquals("Send this user a friend request?", shadowOf(latestAlert()).getMessage().toString());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubServer.idleUntil(() -> "pending".equals(text(p, R.id.profile_message_textview)), WAIT);
		assertEquals("Friend Request - Sent", shadowOf(latestAlert()).getTitle().toString());
		p.findViewById(R.id.profile_message_textview).performClick();
		StubServer.idleUntil(() -> p.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConnectPendingDialog, WAIT);
		assertEquals("Your request has been sent and is waiting for approval.",
				text(((ConnectPendingDialog) p.getSupportFragmentManager().findFragmentByTag("dialog")).getView(), R.id.connect_dialog_text));

		ProfileStandaloneActivity q = profileOf(priv, "add friend");
		q.findViewById(R.id.profile_message_textview).performClick();
		StubServer.idleUntil(() -> q.getSupportFragmentManager().findFragmentByTag("dialog") != null, WAIT);
		View dialog = ((ConnectRequestDialog) q.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		EditText editor = dialog.findViewById(R.id.connect_dialog_editor);
		View check = dialog.findViewById(R.id.connect_dialog_check_button);
		editor.setText("Pat");
		assertFalse(check.isEnabled());
		editor.setText("pat@wrong.example");
		assertTrue(check.isEnabled());
		check.performClick();
		StubServer.idleUntil(() -> "The email/phone number you entered was incorrect. Please try again."
				.equals(String.valueOf(shadowOf(latestAlert()).getMessage())), WAIT);
		assertTrue(store.activitiesOf(priv.id).isEmpty());
		editor.setText("(555) 123-4567");
		check.performClick();
		StubServer.idleUntil(() -> "Friend Request - Sent".equals(String.valueOf(shadowOf(latestAlert()).getTitle())), WAIT);
		assertEquals("NEW_CONNECTION_REQUEST", store.activitiesOf(priv.id).get(0).type);
		assertEquals(me.id, store.activitiesOf(priv.id).get(0).actorId);
	}

	@Test
	public void acceptFriendRequest() {
		Store.UserRec me = user("Max"), asker = user("Ada");
		store.addRequest(asker, me);
		StubServer.signIn(me);

		ProfileStandaloneActivity p = profileOf(asker, "pending");
		p.findViewById(R.id.profile_message_textview).performClick();
		assertEquals("Friend request exists", shadowOf(latestAlert()).getTitle().toString());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StubServer.idleUntil(() -> store.connected(me.id, asker.id) && shadowOf(p).peekNextStartedActivity() != null, WAIT);
		assertEquals(OneToOneConversationActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void subscriptionsAndSubscribersLists() {
		Store.UserRec me = user("Max"), fan = user("Fan");
		Store.UserRec newest = null;
		for (int i = 0; i < 31; i++) {
			store.subscribe(me, newest = user("Sub"));
		}
		store.subscribe(fan, me);
		StubServer.signIn(me);
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		ProfileTabActivity profile = StubServer.startTab(tabs, "profile");
		StubServer.idleUntil(() -> "31".equals(text(profile, R.id.profile_subscribed)), WAIT);

		profile.findViewById(R.id.profile_subscribed).performClick();
		SubscribedActivity following = Robolectric.buildActivity(SubscribedActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		ListFragment list = (ListFragment) following.getSupportFragmentManager().findFragmentById(android.R.id.content);
		StubServer.idleUntil(() -> list.getListAdapter().getCount() == 30 && list.getListView().getChildCount() > 0, WAIT);
		list.getListView().setSelection(29);
		StubServer.idleUntil(() -> list.getListAdapter().getCount() == 31, WAIT);
		list.getListView().setSelection(0);
		StubServer.idleUntil(() -> list.getListView().getFirstVisiblePosition() == 0, WAIT);
		View row = list.getListView().getChildAt(0);
		assertEquals(newest.userName, text(row, R.id.world_subscription_username));
		row.findViewById(R.id.world_subscription_subscribed_button).performClick();
		Store.UserRec unfollowed = newest;
		StubServer.idleUntil(() -> !store.subscribed(me.id, unfollowed.id) && list.getListView().getChildAt(0)
				.findViewById(R.id.world_subscription_subscribe_button).getVisibility() == View.VISIBLE, WAIT);

		profile.findViewById(R.id.profile_subscribers).performClick();
		SubscribersActivity followers = Robolectric.buildActivity(SubscribersActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		ListView fans = followers.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> fans.getChildCount() > 0 && fans.getChildAt(0).findViewById(R.id.world_subscription_username) != null, WAIT);
		assertEquals(fan.userName, text(fans.getChildAt(0), R.id.world_subscription_username));
		fans.getChildAt(0).findViewById(R.id.world_subscription_subscribe_button).performClick();
		StubServer.idleUntil(() -> store.subscribed(me.id, fan.id) && fans.getChildAt(0)
				.findViewById(R.id.world_subscription_subscribed_button).getVisibility() == View.VISIBLE, WAIT);
		fans.getChildAt(0).performClick();
		Intent opened = shadowOf(followers).getNextStartedActivity();
		assertEquals(ProfileStandaloneActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Long.valueOf(fan.id), ((User) opened.getParcelableExtra("user")).getId());
	}

	@Test
	public void notificationsScreen() {
		Store.UserRec me = user("Max"), fay = user("Fay"), ann = user("Ann"), bob = user("Bob"), cy = user("Cy");
		Store.MessageRec mine = store.postWorld(me, "my song", new byte[] {1}, "audio/3gpp", "a.3gp", 3, null);
		store.subscribe(fay, me);
		Store.MessageRec reply = store.postWorld(fay, "nice song", new byte[] {1}, "audio/3gpp", "b.3gp", 2, mine);
		Store.RequestRec cyRequest = store.addRequest(cy, me), bobRequest = store.addRequest(bob, me);
		store.addRequest(ann, me);
		StubServer.signIn(me);

		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		tabs.findViewById(R.id.title_notifications_button).performClick();
		NotificationsTabs notes = Robolectric.buildActivity(NotificationsTabs.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		assertEquals("Notifications", text(notes, R.id.title_text));
		ListView list = notes.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> list.getChildCount() == 5, WAIT);
		assertEquals("@" + ann.userName + " sent you a friend request", text(list.getChildAt(0), R.id.recent_activity_message_view));
		assertEquals("@" + fay.userName + " replied to your audio post", text(list.getChildAt(3), R.id.recent_activity_message_view));
		assertEquals("@" + fay.userName + " is now following you", text(list.getChildAt(4), R.id.recent_activity_message_view));
		list.getChildAt(4).performClick();
		assertEquals(Long.valueOf(fay.id), ((User) shadowOf(notes).getNextStartedActivity().getParcelableExtra("user")).getId());
		list.getChildAt(3).performClick();
		Intent thread = shadowOf(notes).getNextStartedActivity();
		assertEquals(GroupedReplyListActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(Long.valueOf(reply.id), ((WorldMessage) thread.getParcelableExtra("parent")).getId());

		store.subscribe(ann, me);
		((PullToRefreshListView) list.getParent().getParent()).setRefreshing();
		StubServer.idleUntil(() -> list.getChildCount() == 6, WAIT);
		assertEquals("@" + ann.userName + " is now following you", text(list.getChildAt(0), R.id.recent_activity_message_view));

		list.getChildAt(1).performClick();
		assertEquals("Requests", text(notes, R.id.title_text));
		ListView requests = ((ListFragment) notes.getSupportFragmentManager().findFragmentByTag("requests")).getListView();
		StubServer.idleUntil(() -> requests.getChildCount() == 3, WAIT);
		assertEquals("Ann Test", text(requests.getChildAt(0), R.id.request_name));
		requests.getChildAt(0).findViewById(R.id.request_confirm_button).performClick();
		StubServer.idleUntil(() -> store.connected(me.id, ann.id) && requests.getChildCount() == 2, WAIT);
		assertEquals("Bob Test", text(requests.getChildAt(0), R.id.request_name));
		requests.getChildAt(0).findViewById(R.id.request_deny_button).performClick();
		StubServer.idleUntil(() -> requests.getChildCount() == 1, WAIT);
		assertEquals("DENIED", bobRequest.status);
		assertFalse(store.connected(me.id, bob.id));
		// a request accepted meanwhile on another device is no longer there to allow
		store.approve(cyRequest);
		requests.getChildAt(0).findViewById(R.id.request_confirm_button).performClick();
		StubServer.idleUntil(() -> "Server Error".equals(String.valueOf(shadowOf(latestAlert()).getTitle())), WAIT);
		assertEquals("Cy Test", text(requests.getChildAt(0), R.id.request_name));
	}

	@Test
	public void friendRequestPushOpensTheRequests() {
		Store.UserRec me = user("Max"), ann = user("Ann");
		store.addRequest(ann, me);
		StubServer.signIn(me);

		TapvoxReceiver.postNotification(RuntimeEnvironment.getApplication(), new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("type", "2").putExtra("message", "Ann sent you a friend request"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class, tapped).setup().get();
		NotificationsTabs notes = Robolectric.buildActivity(NotificationsTabs.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		assertEquals("Requests", text(notes, R.id.title_text));
		ListView requests = notes.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> requests.getChildCount() == 1, WAIT);
		assertEquals("Ann Test", text(requests.getChildAt(0), R.id.request_name));
	}

	/** Opens a user's profile as its callers do (the "user" extra) and waits for its action button's label. */
	private static ProfileStandaloneActivity profileOf(Store.UserRec u, String label) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileStandaloneActivity.class)
				.putExtra("user", new User(String.valueOf(u.id)));
		ProfileStandaloneActivity p = Robolectric.buildActivity(ProfileStandaloneActivity.class, intent).setup().get();
		StubServer.idleUntil(() -> p.findViewById(R.id.profile_button_container).getVisibility() == View.VISIBLE
				&& label.equals(text(p, R.id.profile_message_textview)), WAIT);
		return p;
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A world post that failed to send, as WorldMessageCreationActivity leaves it: its recording in the cache. */
	private static WorldMessage failedPost(User sender, String caption, long time) throws Exception {
		WorldMessage m = new WorldMessage();
		m.setId(time);
		m.setDuration(2);
		m.setCreatedOn(new Date(time));
		m.setSender(sender);
		m.setSnippet(caption);
		m.setIsError(true);
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "w" + time + ".tmp").toPath(), new byte[] {7, 7});
		ProfileFeedFragment.errorMessages.add(m);
		return m;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen's list, once the fragment that holds it is in place (it comes after user/me). */
	private static ListView list(Activity a) {
		StubServer.idleUntil(() -> a.findViewById(android.R.id.list) != null, WAIT);
		return a.findViewById(android.R.id.list);
	}
}
