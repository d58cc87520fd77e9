package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.velvano.android.R;
import com.velvano.android.SignInActivity;
import com.velvano.android.SplashActivity;
import com.velvano.android.StubServer;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.LandingActivity;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.activities.settings.SettingsActivity;
import com.velvano.android.activities.signup.BoardingActivity;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.settings.HalloUserPreferencesManager;
import com.velvano.android.settings.Settings;
import com.velvano.entity.AddressBookMatch;
import com.velvano.entity.Contact;
import com.velvano.entity.EmailAddress;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.velvano.stub.ApiServer;
import com.velvano.stub.CrashlyticsRoutes;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;
import com.velvano.stub.TwitterService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push (Google's service is not here: the tests deliver its REGISTRATION and RECEIVE broadcasts as it
 * would), the matching jobs as the app's start schedules them, crash reports and analytics from the app's
 * start, the client service's intent API.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceJobsTest {
	private ApiServer server;
	private Store store;
	private Application app;
	private long n;

	@Before
	public void setUp() {
		server = StubServer.pointSettings();
		store = server.store();
		app = RuntimeEnvironment.getApplication();
		n = System.nanoTime() % 1000000000L;
	}

	private Store.UserRec user(String first) {
		String name = first.toLowerCase() + n;
		return store.addUser(name, first, "Push", name + "@mail.example", null, null);
	}

	private static void until(BooleanSupplier done) {
		StubServer.idleUntil(done, 20000);
	}

	/** Lets answers that should not come have their chance. */
	private static void settle() throws InterruptedException {
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service the app started with this action. */
	private Intent startedService(String action) {
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!action.equals(started.getAction()));
		return started;
	}

	// ---------------------------------------------------------------- push

	/** Google's push service answers a registration, or delivers a message, as a broadcast to the app's receiver. */
	private void fromGoogle(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory("com.velvano.android");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private Intent tapped() {
		return shadowOf(notification().contentIntent).getSavedIntent();
	}

	/** Taps the notification while the main tabs are closed; returns the screen they open for it. */
	private Intent tap() {
		GlobalTabs tabs = Robolectric.buildActivity(GlobalTabs.class, tapped()).setup().get();
		until(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		return shadowOf(tabs).getNextStartedActivity();
	}

	/** Taps the notification while the main tabs are open (they are single-top); returns the screen they open. */
	private Intent tap(ActivityController<GlobalTabs> tabs) {
		tabs.pause().newIntent(tapped()).resume();
		until(() -> shadowOf(tabs.get()).peekNextStartedActivity() != null);
		return shadowOf(tabs.get()).getNextStartedActivity();
	}

	private static int messages(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void registerForPushAndUnregisterAtSignOut() {
		Store.UserRec me = user("Reg");
		StubServer.signIn(me);
		Robolectric.buildActivity(GlobalTabs.class).setup();
		assertEquals("com.google.android.gsf", startedService("com.google.android.c2dm.intent.REGISTER").getPackage());

		// a failed registration sends nothing; the id Google gives reaches the server
		fromGoogle("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		fromGoogle("REGISTRATION", "registration_id", "reg-" + n);
		until(() -> !me.pushRegistrations.isEmpty());
		assertEquals(Collections.singleton("reg-" + n), me.pushRegistrations);
		assertEquals("reg-" + n, Settings.getInstance().getC2DMRegistration());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.title_logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.google.android.gsf", startedService("com.google.android.c2dm.intent.UNREGISTER").getPackage());
		assertNull(Settings.getInstance().getC2DMRegistration());
	}

	@Test
	public void aMessagePushIsShownOpensItsConversationAndUpdatesIt() throws Exception {
		Store.UserRec me = user("Max"), amy = user("Amy"), bob = user("Bob");
		store.connect(me.id, amy.id);
		store.connect(me.id, bob.id);
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		StubServer.signIn(me);
		fromGoogle("RECEIVE", "type", "0", "message", "Amy sent you a message", "senderId", "" + amy.id);
		assertEquals("Amy sent you a message", notification().tickerText.toString());
		assertEquals("Hallo", shadowOf(notification()).getContentTitle().toString());
		assertEquals("Amy sent you a message", shadowOf(notification()).getContentText().toString());

		Intent open = tap();
		assertEquals(OneToOneConversationActivity.class.getName(), open.getComponent().getClassName());
		OneToOneConversationActivity chat = Robolectric.buildActivity(OneToOneConversationActivity.class, open).setup().get();
		ListView list = chat.findViewById(android.R.id.list);
		until(() -> messages(list) == 1);
		// a message from someone else leaves this conversation as it is; Amy's next one shows at once
		Store.MessageRec fromBob = store.sendPrivate(bob, me, "psst", null, null, null, 0);
		fromGoogle("RECEIVE", "type", "0", "message", "Bob sent you a message", "senderId", "" + bob.id, "id", "" + fromBob.id);
		Store.MessageRec again = store.sendPrivate(amy, me, "again", null, null, null, 0);
		fromGoogle("RECEIVE", "type", "0", "message", "Amy sent you a message", "senderId", "" + amy.id, "id", "" + again.id);
		until(() -> messages(list) == 2);
		settle();
		assertEquals(2, messages(list));
	}

	@Test
	public void aGroupPushOpensTheGroupAndUpdatesIt() {
		Store.UserRec me = user("Max"), ann = user("Ann");
		Store.GroupRec g = store.createGroup(ann, "Team" + n, Arrays.asList(me));
		Store.MessageRec hi = store.sendGroup("TGM", ann, g, "hi", null, null, null, 0);
		StubServer.signIn(me);
		fromGoogle("RECEIVE", "type", "1", "message", "Ann in Team", "id", "" + hi.id, "recipientId", "" + g.id);

		Intent open = tap();
		assertEquals(GroupTabsActivity.class.getName(), open.getComponent().getClassName());
		GroupTabsActivity tabs = Robolectric.buildActivity(GroupTabsActivity.class, open).setup().get();
		ListView list = StubServer.startTab(tabs, "conversation").findViewById(android.R.id.list);
		until(() -> messages(list) == 1);
		Store.MessageRec again = store.sendGroup("TGM", ann, g, "again", null, null, null, 0);
		fromGoogle("RECEIVE", "type", "1", "message", "Ann in Team", "id", "" + again.id, "recipientId", "" + g.id);
		until(() -> messages(list) == 2);
	}

	@Test
	public void eachKindOfPushOpensItsScreenAndLightsTheBadge() {
		Store.UserRec me = user("Max"), bea = user("Bea");
		Store.MessageRec post = store.postWorld(me, "my song", new byte[] {1, 2}, "audio/3gpp", "a.3gp", 2, null);
		StubServer.signIn(me);
		ActivityController<GlobalTabs> tabs = Robolectric.buildActivity(GlobalTabs.class).setup();
		ImageView badge = tabs.get().findViewById(R.id.title_notifications_button);
		assertEquals(R.drawable.notificationicon, shadowOf(badge.getDrawable()).getCreatedFromResId());

		fromGoogle("RECEIVE", "type", "3", "message", "Bea subscribed to you", "subscriberId", "" + bea.id);
		assertEquals(R.drawable.notificationsactive, shadowOf(badge.getDrawable()).getCreatedFromResId());
		Intent profile = tap(tabs);
		assertEquals(ProfileStandaloneActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(Long.valueOf(bea.id), ((User) profile.getParcelableExtra("user")).getId());

		fromGoogle("RECEIVE", "type", "8", "message", "Bea joined", "contactId", "" + bea.id);
		assertEquals(Long.valueOf(bea.id), ((User) tap(tabs).getParcelableExtra("user")).getId());

		fromGoogle("RECEIVE", "type", "5", "message", "Bea replied", "id", "" + post.id);
		Intent thread = tap(tabs);
		assertEquals(GroupedReplyListActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals(Long.valueOf(post.id), ((WorldMessage) thread.getParcelableExtra("parent")).getId());

		fromGoogle("RECEIVE", "type", "11", "message", "A new version is out");
		assertEquals("market://details?id=com.velvano.android", tapped().getDataString());
	}

	// ---------------------------------------------------------------- contact matching

	/**
	 * The application's start, as a new process runs it with what is saved by then (pointSettings dropped the jobs
	 * and local receivers of the test's first start), on a scheduler that also keeps each job's tick by its period,
	 * so a test can fire the ticks as if that time had passed.
	 */
	private Map<Long, List<Runnable>> startTheApp() {
		Map<Long, List<Runnable>> ticks = new HashMap<Long, List<Runnable>>();
		if (HalloBackgroundTask.threadPoolExecutor != null) {
			HalloBackgroundTask.threadPoolExecutor.shutdownNow();
		}
		HalloBackgroundTask.threadPoolExecutor = new ScheduledThreadPoolExecutor(1) {
			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable tick, long delay, long period, TimeUnit unit) {
				ticks.computeIfAbsent(period, p -> new ArrayList<Runnable>()).add(tick);
				return super.scheduleAtFixedRate(tick, delay, period, unit);
			}
		};
		app.onCreate();
		return ticks;
	}

	private static void fire(List<Runnable> ticks) {
		for (Runnable tick : ticks) {
			tick.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAppsAddressBookJobUploadsAfterItsIntervalAndAgainWhenAContactJoins() throws Exception {
		String zoePhone = "555" + n % 10000000;
		Store.UserRec me = user("Abe"), zoe = store.addUser("zoe" + n, "Zoe", "Push", null, zoePhone, null);
		StubServer.addressBook(new Object[][] {{1L, "Zoe Push", zoePhone, null}, {2L, "Cal", null, "cal" + n + "@mail.test"}});
		List<Runnable> ticks = startTheApp().get(90000L);
		fire(ticks);
		StubServer.signIn(me);
		fire(ticks);
		until(() -> me.addressBook.equals(new HashSet<String>(Arrays.asList(zoePhone, "cal" + n + "@mail.test"))));

		// not again within 15 minutes, unless a contact joins
		me.addressBook.clear();
		fire(ticks);
		settle();
		assertTrue(me.addressBook.isEmpty());
		fromGoogle("RECEIVE", "type", "8", "message", "Zoe joined", "contactId", "" + zoe.id);
		fire(ticks);
		until(() -> me.addressBook.contains(zoePhone));
	}

	@Test
	public void theAppsFriendJobsMatchBothNetworksOnceAndRetrySoonAfterAnError() throws Exception {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		TwitterService twitter = OutsideServices.of(server).twitter();
		Store.UserRec me = user("Max");
		long fay = n + 1, tom = n + 2;
		graph.addAccount(n, "Max", "Push");
		graph.addAccount(fay, "Fay", "Fox");
		graph.befriend(n, fay);
		Settings.getInstance().setFacebookAccessToken(graph.issueToken(n, Settings.getInstance().getFacebookAppId(), "offline_access").value);
		twitter.addAccount(n, "max" + n, "Max Push");
		twitter.addAccount(tom, "tom" + n, "Tom Tay");
		twitter.follow(n, tom);
		twitter.follow(tom, n);
		TwitterService.AccessToken token = twitter.issueAccessToken(n);
		Settings.getInstance().setTwitterAccessToken(token.token);
		Settings.getInstance().setTwitterAccessSecret(token.secret);
		me.facebookId = n;
		me.twitterId = n;
		StubServer.signIn(me);

		List<Runnable> ticks = startTheApp().get(210000L);
		assertEquals(2, ticks.size());
		fire(ticks);
		until(() -> me.facebookFriends.contains(fay) && me.twitterFriends.contains(tom));
		me.facebookFriends.clear();
		me.twitterFriends.clear();
		fire(ticks);
		settle();
		assertTrue(me.facebookFriends.isEmpty() && me.twitterFriends.isEmpty());

		// the next user of this device has a Facebook token the network no longer takes: tried again in a minute
		Store.UserRec kim = user("Kim");
		kim.facebookId = n + 3;
		Settings.getInstance().setFacebookAccessToken("revoked" + n);
		User signedIn = StubServer.signIn(kim);
		fire(ticks);
		HalloUserPreferencesManager.HalloUserPreferences prefs = HalloUserPreferencesManager.getPreferences(signedIn, app);
		until(() -> prefs.has("NextFacebookMatchingDate")
				&& (Long) prefs.get("NextFacebookMatchingDate") < System.currentTimeMillis() + 2 * 60 * 1000);
		assertTrue(kim.facebookFriends.isEmpty());
	}

	// ---------------------------------------------------------------- crash reports and analytics

	/** The next start of the app's process: crash reporting starts anew. */
	private static SplashActivity start() {
		ReflectionHelpers.setStaticField(Crashlytics.class, "instance", null);
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	@Test
	public void aCrashIsOfferedForSendingAtTheNextStartAndEventsGoToMixpanel() throws Exception {
		CrashlyticsRoutes crashes = CrashlyticsRoutes.of(server);
		crashes.settings.put("enable_interactive_prompt", true);
		try {
			StubServer.signIn(user("Kai"));
			SplashActivity splash = start();
			until(() -> shadowOf(splash).peekNextStartedActivity() != null);
			Robolectric.buildActivity(GlobalTabs.class, shadowOf(splash).getNextStartedActivity()).setup();
			boolean tracked = false;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MPMetrics")) {
				tracked |= item.msg.contains("\"event\":\"open_hallo\"") && item.msg.contains("\"app_version\"");
			}
			assertTrue(tracked);

			Thread crash = new Thread(() -> {
				throw new IllegalStateException("boom " + n);
			});
			crash.start();
			crash.join();

			start();
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Send Crash Report?", shadowOf(ask).getTitle().toString());
			assertEquals("Always Send", ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
			assertEquals("Don't Send", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			until(() -> {
				synchronized (crashes.reports) {
					for (CrashlyticsRoutes.Report r : crashes.reports) {
						if (new String(r.file, StandardCharsets.ISO_8859_1).contains("boom " + n)) {
							return true;
						}
					}
				}
				return false;
			});
		} finally {
			crashes.settings.put("enable_interactive_prompt", false);
		}
	}

	// ---------------------------------------------------------------- the client service's intent API

	private TapvoxClientService service;
	private int starts;

	/** The next activity the app started from outside an activity (the client service). */
	private Intent nextOfApp() {
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the client service with what a helper asked of it, as Android would, and returns its answer (the broadcast of that action). */
	private Intent answer(Runnable helper, String action) {
		List<Intent> answers = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(TapvoxClientService.CATEGORY_FAILURE);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		};
		app.registerReceiver(receiver, filter);
		helper.run();
		Intent asked;
		do {
			asked = shadowOf(app).getNextStartedService();
		} while (!new ComponentName(app, TapvoxClientService.class).equals(asked.getComponent()));
		service.onStartCommand(asked, 0, ++starts);
		until(() -> !answers.isEmpty());
		app.unregisterReceiver(receiver);
		return answers.get(0);
	}

	private Intent ask(Runnable helper, String action) {
		Intent answer = answer(helper, action);
		assertFalse(action, answer.hasCategory(TapvoxClientService.CATEGORY_FAILURE));
		return answer;
	}

	private static <T> T got(Intent answer, String key) {
		return answer.getParcelableExtra(key);
	}

	@Test
	public void eachIntentOfTheClientServiceReachesItsRouteAndAnswers() throws Exception {
		Store.UserRec me = store.addUser("lee" + n, "Lee", "Push", "lee" + n + "@mail.example", null, "secret");
		me.completedOnboarding = true;
		Store.UserRec amy = user("Amy"), bob = user("Bob"), cy = user("Cy");
		store.connect(me.id, amy.id);
		store.connect(me.id, bob.id);
		store.sendPrivate(amy, me, "hi", null, null, null, 0);
		File sound = File.createTempFile("sound", ".3gp");
		Files.write(sound.toPath(), "#!AMR\n recorded".getBytes(StandardCharsets.ISO_8859_1));
		service = Robolectric.buildService(TapvoxClientService.class).create().get();

		// sign-in: the current user stays (sticky) and the main tabs open without crashing
		ask(() -> TapvoxClientService.sendSignInWithEmailIntent(app, me.userName, "secret"), TapvoxClientService.ACTION_SIGN_IN_WITH_EMAIL);
		assertEquals(Long.valueOf(me.id), TapvoxClientService.getMe(app).getId());
		assertFalse(Robolectric.buildActivity(GlobalTabs.class, nextOfApp()).setup().get().isFinishing());

		// conversations: sticky answers
		ask(() -> TapvoxClientService.sendMyConversationsIntent(app), TapvoxClientService.ACTION_ALL_CONVERSATIONS);
		until(() -> !TapvoxClientService.getCachedConversations(app).isEmpty());
		assertEquals(Collections.singleton(amy.id), TapvoxClientService.getCachedConversations(app).keySet());
		assertNotNull(app.registerReceiver(null, new IntentFilter(TapvoxClientService.ACTION_GROUP_CONVERSATIONS)));
		assertEquals(1, ask(() -> TapvoxClientService.sendNumberOfRecentIntent(app), TapvoxClientService.ACTION_NUMBER_OF_RECENT)
				.getIntExtra("recentCount", -1));

		// groups
		Group crew = new Group();
		crew.setName("Crew" + n);
		crew.getMembers().add(new User("" + amy.id));
		Group g = got(ask(() -> TapvoxClientService.sendCreateGroupIntent(app, crew), TapvoxClientService.ACTION_CREATE_GROUP), "group");
		Store.GroupRec rec = store.group(g.getId());
		assertEquals(new HashSet<Long>(Arrays.asList(me.id, amy.id)), rec.members);
		ask(() -> TapvoxClientService.sendUpdateGroupNameIntent(app, g, "Band" + n), TapvoxClientService.ACTION_UPDATE_GROUP_NAME);
		ask(() -> TapvoxClientService.sendUpdateGroupStatusIntent(app, g, true), TapvoxClientService.ACTION_UPDATE_GROUP_STATUS);
		ask(() -> TapvoxClientService.sendAddGroupMemberIntent(app, g, new User("" + bob.id)), TapvoxClientService.ACTION_ADD_GROUP_MEMBER);
		ask(() -> TapvoxClientService.sendRemoveGroupMemberIntent(app, g, new User("" + amy.id)), TapvoxClientService.ACTION_REMOVE_GROUP_MEMBER);
		assertEquals("Band" + n, rec.name);
		assertTrue(rec.isPublic);
		assertEquals(new HashSet<Long>(Arrays.asList(me.id, bob.id)), rec.members);

		// messages
		OneToOneConversation withAmy = new OneToOneConversation();
		withAmy.setRecipient(new User("" + amy.id));
		Message dm = got(ask(() -> TapvoxClientService.sendNewMessage(app, sound, 3, withAmy), TapvoxClientService.ACTION_SEND_MESSAGE), "message");
		assertEquals(Long.valueOf(amy.id), store.message(dm.getId()).recipientId);
		GroupConversation inGroup = new GroupConversation();
		inGroup.setRecipient(g);
		Message gm = got(ask(() -> TapvoxClientService.sendNewMessage(app, sound, 3, inGroup), TapvoxClientService.ACTION_SEND_MESSAGE), "message");
		assertEquals(Long.valueOf(g.getId()), store.message(gm.getId()).groupId);
		ask(() -> TapvoxClientService.sendDeleteMessage(app, dm), TapvoxClientService.ACTION_DELETE_MESSAGE);
		assertTrue(store.message(dm.getId()).deleted);
		ask(() -> TapvoxClientService.sendCloseGroupIntent(app, g), TapvoxClientService.ACTION_CLOSE_GROUP);
		assertTrue(rec.closed);
		Store.GroupRec theirs = store.createGroup(amy, "Theirs" + n, Arrays.asList(me));
		ask(() -> TapvoxClientService.sendLeaveGroupIntent(app, new Group() {{ setId(theirs.id); }}), TapvoxClientService.ACTION_LEAVE_GROUP);
		assertFalse(theirs.members.contains(me.id));

		// the world
		WorldMessage post = got(ask(() -> TapvoxClientService.sendWorldMessage(app, sound, 2, "hello " + n, null),
				TapvoxClientService.ACTION_SEND_WORLD_MESSAGE), "message");
		WorldMessage reply = got(ask(() -> TapvoxClientService.sendWorldMessage(app, sound, 2, "re " + n, post),
				TapvoxClientService.ACTION_SEND_WORLD_MESSAGE), "message");
		assertEquals(Long.valueOf(post.getId()), store.message(reply.getId()).parentId);
		ask(() -> TapvoxClientService.sendLikeMessageIntent(app, post), TapvoxClientService.ACTION_LIKE_MESSAGE);
		assertTrue(store.message(post.getId()).likes.containsKey(me.id));
		ask(() -> TapvoxClientService.sendUnLikeMessageIntent(app, post), TapvoxClientService.ACTION_UNLIKE_MESSAGE);
		assertFalse(store.message(post.getId()).likes.containsKey(me.id));
		PagedFeed replies = got(ask(() -> TapvoxClientService.sendGetRepliesIntent(app, post, 0, 10), TapvoxClientService.ACTION_GET_REPLIES), "replies");
		assertEquals(reply.getId(), replies.getResults().get(0).getId());
		for (String feed : new String[] {TapvoxClientService.ACTION_GET_FEED, TapvoxClientService.ACTION_GET_POPULAR}) {
			PagedFeed got = got(ask(() -> TapvoxClientService.sendGetFeedIntent(app, feed, 0, 10), feed), "feed");
			assertTrue(feed, got.getResults().size() > 0);
		}
		PagedFeed mine = got(ask(() -> TapvoxClientService.sendProfileFeedIntent(app, TapvoxClientService.ACTION_GET_PROFILE_FEED,
				new User("" + me.id), 0, 10), TapvoxClientService.ACTION_GET_PROFILE_FEED), "feed");
		assertEquals(post.getId(), mine.getResults().get(mine.getResults().size() - 1).getId());
		ask(() -> TapvoxClientService.sendReportMessageIntent(app, reply), TapvoxClientService.ACTION_REPORT_MESSAGE);
		assertTrue(store.message(reply.getId()).flaggedBy.contains(me.id));

		// people
		User gotAmy = got(ask(() -> TapvoxClientService.sendGetUserIntent(app, amy.userName), TapvoxClientService.ACTION_GET_USER), "user");
		assertEquals(Long.valueOf(amy.id), gotAmy.getId());
		Subscription sub = got(ask(() -> TapvoxClientService.sendSubscribeIntent(app, gotAmy), TapvoxClientService.ACTION_SUBSCRIBE), "subscription");
		assertTrue(store.subscribed(me.id, amy.id));
		ArrayList<Subscription> all = ask(() -> TapvoxClientService.sendGetAllSubscriptions(app), TapvoxClientService.ACTION_GET_ALL_SUBSCRIPTIONS)
				.getParcelableArrayListExtra("subscriptions");
		assertEquals(Long.valueOf(amy.id), all.get(0).getUser().getId());
		ask(() -> TapvoxClientService.sendGetSubscriptionsIntent(app, new User("" + me.id), 0, 10), TapvoxClientService.ACTION_GET_SUBSCRIPTIONS);
		ask(() -> TapvoxClientService.sendGetSubscribersIntent(app, gotAmy, 0, 10), TapvoxClientService.ACTION_GET_SUBSCRIBERS);
		ask(() -> TapvoxClientService.sendUnsubscribeIntent(app, gotAmy), TapvoxClientService.ACTION_UNSUBSCRIBE);
		assertFalse(store.subscribed(me.id, amy.id));
		ask(() -> TapvoxClientService.sendConnectIntent(app, new User("" + cy.id), null, null), TapvoxClientService.ACTION_CONNECT);
		ask(() -> TapvoxClientService.sendGetSuggestedIntent(app, 0, 10, false), TapvoxClientService.ACTION_GET_SUGGESTED);
		ask(() -> TapvoxClientService.sendGetRecentActivity(app), TapvoxClientService.ACTION_GET_RECENT_ACTIVITY);
		Contact contact = new Contact();
		contact.setName("Amy");
		contact.addEmailAddress(new EmailAddress(amy.email));
		ArrayList<AddressBookMatch> matches = ask(() -> TapvoxClientService.sendAddressBookMatchIntent(app, contact),
				TapvoxClientService.ACTION_ADDRESSBOOK_MATCH).getParcelableArrayListExtra("matches");
		assertEquals(Long.valueOf(amy.id), matches.get(0).getUser().getId());
		TapvoxClientService.sendC2DMRegistrationIntent(app, "c2dm" + n);
		service.onStartCommand(startedService(TapvoxClientService.ACTION_C2DM_REGISTRATION), 0, ++starts);
		until(() -> me.pushRegistrations.contains("c2dm" + n));

		// a new account: it becomes the current user and onboarding opens
		User newbie = new User();
		newbie.setFirstName("New");
		newbie.setLastName("Bie");
		newbie.setUserName("newbie" + n);
		newbie.addEmailAddress(new EmailAddress("newbie" + n + "@mail.example"));
		ask(() -> TapvoxClientService.sendCreateAccountIntent(app, TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_EMAIL, newbie, "pw", null),
				TapvoxClientService.ACTION_CREATE_ACCOUNT_WITH_EMAIL);
		assertEquals(Long.valueOf(store.userByName("newbie" + n).id), TapvoxClientService.getMe(app).getId());
		assertEquals(BoardingActivity.class.getName(), nextOfApp().getComponent().getClassName());
	}

	@Test
	public void aRefusedRequestAnswersWithTheFailureCategory() {
		StubServer.signIn(user("Lee"));
		service = Robolectric.buildService(TapvoxClientService.class).create().get();
		assertTrue(answer(() -> TapvoxClientService.sendGetUserIntent(app, "nobody" + n), TapvoxClientService.ACTION_GET_USER)
				.hasCategory(TapvoxClientService.CATEGORY_FAILURE));
	}

	/** A start, or a restart, of the client service with this intent; returns the screen it opens. */
	private Intent startUp(Intent intent) {
		Robolectric.buildService(TapvoxClientService.class).create().get().onStartCommand(intent, 0, 1);
		return nextOfApp();
	}

	@Test
	public void theServiceStartUpSignsInWithSavedCredentialsOrOpensLanding() {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		TwitterService twitter = OutsideServices.of(server).twitter();
		Store.UserRec fay = user("Fay"), tim = user("Tim");
		fay.facebookId = n;
		tim.twitterId = n + 1;
		graph.addAccount(n, "Fay", "Push");
		String fayToken = graph.issueToken(n, Settings.getInstance().getFacebookAppId(), "offline_access").value;
		Settings.getInstance().setFacebookAccessToken(fayToken);
		startTheApp();
		Intent tabs = startUp(new Intent(app, TapvoxClientService.class).setAction(TapvoxClientService.ACTION_START_UP));
		assertEquals(GlobalTabs.class.getName(), tabs.getComponent().getClassName());
		assertEquals(Long.valueOf(fay.id), TapvoxClientService.getMe(app).getId());
		assertFalse(Robolectric.buildActivity(GlobalTabs.class, tabs).setup().get().isFinishing());

		// a restart (no intent) with saved Twitter credentials
		Settings.getInstance().setFacebookAccessToken(null);
		startTheApp();
		twitter.addAccount(n + 1, "tim" + n, "Tim Push");
		TwitterService.AccessToken token = twitter.issueAccessToken(n + 1);
		Settings.getInstance().setTwitterAccessToken(token.token);
		Settings.getInstance().setTwitterAccessSecret(token.secret);
		assertEquals(GlobalTabs.class.getName(), startUp(null).getComponent().getClassName());
		assertEquals(Long.valueOf(tim.id), TapvoxClientService.getMe(app).getId());

		// credentials of no member: the landing screen
		token = twitter.issueAccessToken(n + 2);
		Settings.getInstance().setTwitterAccessToken(token.token);
		Settings.getInstance().setTwitterAccessSecret(token.secret);
		assertEquals(LandingActivity.class.getName(), startUp(null).getComponent().getClassName());

		// the service's own notification, tapped with no Facebook session, asks to sign in
		TapvoxClientService.postNotification(app, new Intent().putExtra("message", "Sign in again"));
		Intent tappedNote = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(SignInActivity.class.getName(), startUp(tappedNote).getComponent().getClassName());

		// signing in from there answers with the network's own action
		service = Robolectric.buildService(TapvoxClientService.class).create().get();
		TwitterService.AccessToken timToken = twitter.issueAccessToken(n + 1);
		ask(() -> TapvoxClientService.sendSignInWithTwitterIntent(app, timToken.token, timToken.secret), TapvoxClientService.ACTION_SIGN_IN_WITH_TWITTER);
		ask(() -> TapvoxClientService.sendSignInWithFacebookIntent(app, fayToken, 0), TapvoxClientService.ACTION_SIGN_IN_WITH_FACEBOOK);
		assertEquals(Long.valueOf(fay.id), TapvoxClientService.getMe(app).getId());
	}
}
