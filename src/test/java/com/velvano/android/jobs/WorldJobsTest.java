package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.StubServer;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.LikersActivity;
import com.velvano.android.activities.onetoone.SearchAddressActivity;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.activities.world.FeedFeedFragment;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.activities.world.HashtagListActivity;
import com.velvano.android.activities.world.ProfileFeedFragment;
import com.velvano.android.activities.world.WorldMessageCreationActivity;
import com.velvano.android.activities.world.WorldMessageCursor;
import com.velvano.android.activities.world.WorldTabs;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.velvano.stub.ApiServer;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;
import com.velvano.stub.TwitterService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * The world jobs (feeds, posting, threads, likes, sharing, hashtags, search), driven through the real screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorldJobsTest.Microphone.class)
public class WorldJobsTest {

	/** The microphone: Robolectric's recorder, which also writes the sound to its output file once it starts. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		static final byte[] SOUND = "#!AMR\n a recorded voice".getBytes();
		static volatile File recorded;

		@Override
		@Implementation
		protected void start() {
			super.start();
			try {
				Files.write(Paths.get(getOutputPath()), SOUND);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			recorded = new File(getOutputPath());
		}
	}

	private ApiServer server;
	private Store store;
	private Store.UserRec me, ann;
	private final long n = System.nanoTime() % 1000000000L;

	@Before
	public void setUp() {
		server = StubServer.pointSettings();
		store = server.store();
		me = store.addUser("me" + n, "Mia", "Moe", null, null, null);
		ann = store.addUser("ann" + n, "Ann", "Lee", null, null, null);
		store.subscribe(me, ann);
		StubServer.signIn(me);
		Microphone.recorded = null;
		// every sound the players open lasts 4 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		FeedFeedFragment.queueMessages.clear();
		ProfileFeedFragment.queueMessages.clear();
		ProfileFeedFragment.errorMessages.clear();
	}

	// ------------------------------------------------------------------ helpers

	private Store.MessageRec post(Store.UserRec from, String text, Store.MessageRec parent) {
		return store.postWorld(from, text, new byte[] {1, 2, 3}, "audio/3gpp", "s.3gp", 4000, parent);
	}

	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("no screen was started", i);
		return i;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return screen(c, i).get();
	}

	private static <T extends Activity> ActivityController<T> screen(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup();
	}

	/** The start: the main tabs, their world tab, and one of its tabs (feed, recent, explore). */
	private GlobalTabs tabs;

	private Activity worldTab(String tag) {
		tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		WorldTabs world = StubServer.startTab(tabs, "world");
		return StubServer.startTab(world, tag);
	}

	private ListView feed(int rows) {
		ListView list = (ListView) worldTab("feed").findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(list) == rows, 10000);
		return list;
	}

	/** A post's thread, opened from its row in the feed. */
	private GroupedReplyListActivity thread(ListView feed, int position) {
		row(feed, position).findViewById(R.id.world_message_layout).performClick();
		return open(GroupedReplyListActivity.class, next((Activity) feed.getContext()));
	}

	private static ListView replies(GroupedReplyListActivity thread, int rows) {
		ListView list = (ListView) thread.findViewById(R.id.world_reply_list_view);
		StubServer.idleUntil(() -> rows(list) == rows, 10000);
		return list;
	}

	private static View root(GroupedReplyListActivity thread) {
		ListView list = (ListView) thread.findViewById(R.id.world_reply_list_view);
		int parents = 0;
		while (list.getAdapter().getItemViewType(parents) == 0) {
			parents++;
		}
		return row(list, parents);
	}

	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Records on the recording dialog the creation screen opened: a tap starts, a second one stops. */
	private static void record() {
		Dialog recording = ShadowDialog.getLatestDialog();
		recording.findViewById(R.id.dialog_box).performClick();
		StubServer.idleUntil(() -> Microphone.recorded != null, 10000);
		recording.findViewById(R.id.dialog_box).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recording.isShowing());
	}

	private static void clickSpan(TextView view, String text) {
		Spanned s = (Spanned) view.getText();
		int at = s.toString().indexOf(text);
		s.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
	}

	private Store.MessageRec latest() {
		Store.MessageRec last = null;
		for (Store.MessageRec m : store.messages()) {
			last = m;
		}
		return last;
	}

	// ------------------------------------------------------------------ feeds and playback

	@Test
	public void feedListsFollowedPostsNewestFirstAndRefreshes() {
		Store.MessageRec old = post(ann, "older" + n, null);
		post(store.addUser("zed" + n, "Zed", "Zu", null, null, null), "not followed" + n, null);
		Store.MessageRec newer = post(ann, "newer" + n, null);
		ListView list = feed(2);
		assertEquals("newer" + n, text(row(list, 0), R.id.world_message_snippet));
		assertEquals("older" + n, text(row(list, 1), R.id.world_message_snippet));
		assertEquals("ann" + n, text(row(list, 1), R.id.world_message_name));

		// pull to refresh
		post(ann, "newest" + n, null);
		((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) list.getParent().getParent()).setRefreshing();
		StubServer.idleUntil(() -> rows(list) == 3, 10000);
		assertEquals("newest" + n, text(row(list, 0), R.id.world_message_snippet));
		assertEquals(newer.id, id(list, 1));
		assertEquals(old.id, id(list, 2));
	}

	@Test
	public void aFailedPullStopsRefreshingSoTheNextPullWorks() {
		post(ann, "old" + n, null);
		ListView list = feed(1);
		com.handmark.pulltorefresh.library.PullToRefreshBase<?> pull =
				(com.handmark.pulltorefresh.library.PullToRefreshBase<?>) list.getParent().getParent();
		HalloClientSession.currentSession().getCookieStore().clear();
		pull.setRefreshing();
		StubServer.idleUntil(() -> !pull.isRefreshing(), 10000);

		StubServer.signIn(me);
		post(ann, "new" + n, null);
		pull.setRefreshing();
		StubServer.idleUntil(() -> rows(list) == 2, 10000);
	}

	@Test
	public void recentTabListsNewestPublicPostsWithoutReplies() {
		Store.MessageRec first = post(store.addUser("zed" + n, "Zed", "Zu", null, null, null), "first" + n, null);
		post(ann, "reply" + n, first);
		ListView list = (ListView) worldTab("recent").findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(list) > 0, 10000);
		assertEquals("first" + n, text(row(list, 0), R.id.world_message_snippet));
	}

	@Test
	public void playsOnePostAtATimeAndStopsOnTabSwitch() {
		Store.MessageRec a = post(ann, "a" + n, null);
		Store.MessageRec b = post(ann, "b" + n, null);
		ListView list = feed(2);
		ImageView playB = (ImageView) row(list, 0).findViewById(R.id.message_playback_button);
		ImageView playA = (ImageView) row(list, 1).findViewById(R.id.message_playback_button);
		playB.performClick();
		StubServer.idleUntil(() -> button(playB) == R.drawable.pause_button, 10000);
		assertArrayEquals(new byte[] {1, 2, 3}, bytes(new File(list.getContext().getCacheDir(), "w" + b.id + ".tmp")));
		StubServer.idleUntil(() -> b.plays == 1, 10000);

		playA.performClick();
		StubServer.idleUntil(() -> button(playA) == R.drawable.pause_button, 10000);
		assertEquals(R.drawable.play_button, button(playB));

		tabs.getTabHost().setCurrentTab(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.play_button, button(playA));
	}

	private static int button(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ------------------------------------------------------------------ posting

	private TwitterService.Account twitterSharing() {
		TwitterService twitter = OutsideServices.of(server).twitter();
		TwitterService.Account account = twitter.addAccount(n, "mia" + n, "Mia Moe");
		TwitterService.AccessToken token = twitter.issueAccessToken(n);
		Settings.getInstance().setTwitterAccessToken(token.token);
		Settings.getInstance().setTwitterAccessSecret(token.secret);
		me.twitterId = n;
		me.twitterSharingEnabled = true;
		StubServer.signIn(me);
		return account;
	}

	private static View button(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(a.getString(text))) {
				return v;
			}
		}
		throw new AssertionError("no button " + a.getString(text));
	}

	@Test
	public void postsARecordedWorldMessageSharedOnTwitterAndShowsTheProfileTab() {
		TwitterService.Account twitter = twitterSharing();
		tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		tabs.findViewById(R.id.title_hallo_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.send_dialog_world_button).performClick();
		WorldMessageCreationActivity create = open(WorldMessageCreationActivity.class, next(tabs));
		record();
		// record again, up to 60 s, then preview
		Microphone.recorded = null;
		button(create, R.string.record_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Microphone.recorded);
		((DialogFragment) create.getSupportFragmentManager().findFragmentByTag("dialog")).getView().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView preview = (ImageView) create.findViewById(R.id.world_message_creation_playback_button);
		preview.performClick();
		assertEquals(R.drawable.stoppreviewbutton, button(preview));

		EditText caption = (EditText) create.findViewById(R.id.world_message_creation_caption);
		StubServer.idleUntil(() -> ((android.widget.AutoCompleteTextView) caption).getAdapter() != null, 10000);
		assertEquals("ann" + n, ((android.widget.AutoCompleteTextView) caption).getAdapter().getItem(0));
		caption.setText("hi @ann" + n + " and a caption that runs past fifty characters");
		assertEquals(50, caption.length());
		create.findViewById(R.id.title_post_button).performClick();
		StubServer.idleUntil(create::isFinishing, 10000);

		Store.MessageRec m = latest();
		assertEquals(me.id, m.senderId);
		assertEquals(caption.getText().toString(), m.text);
		assertEquals(4000, m.duration);
		assertArrayEquals(Microphone.SOUND, m.sound);
		assertEquals("Your message has been posted", ShadowToast.getTextOfLatestToast());
		assertEquals("profile", tabs.getTabHost().getCurrentTabTag());
		assertEquals(m.id, FeedFeedFragment.queueMessages.get(0).getId().longValue());
		assertTrue(twitter.statuses.get(twitter.statuses.size() - 1).text.startsWith(m.text + " - http://bit.ly/"));
	}

	@Test
	public void refusesAPostWithoutRecordingAndKeepsAFailedSendForTheProfile() {
		tabs = Robolectric.buildActivity(GlobalTabs.class).setup().get();
		WorldMessageCreationActivity create = Robolectric.buildActivity(WorldMessageCreationActivity.class).setup().get();
		Dialog recording = ShadowDialog.getLatestDialog();
		recording.dismiss();
		int before = store.messages().size();
		create.findViewById(R.id.world_message_creation_playback_button).performClick();
		assertEquals("An error occurred, unable to play recording", ShadowToast.getTextOfLatestToast());
		create.findViewById(R.id.title_post_button).performClick();
		assertEquals("An error has occurred, unable to send message", ShadowToast.getTextOfLatestToast());

		// sharing is off: turning its switch on opens Share Settings and the switch goes back off
		android.widget.ToggleButton facebook = (android.widget.ToggleButton) create.findViewById(R.id.world_message_creation_facebook_switch);
		facebook.setChecked(true);
		assertEquals(ShareSettingsActivity.class.getName(), next(create).getComponent().getClassName());
		assertFalse(facebook.isChecked());

		// recorded, but the session has expired
		button(create, R.string.record_again_text).performClick();
		record();
		((EditText) create.findViewById(R.id.world_message_creation_caption)).setText("lost" + n);
		HalloClientSession.currentSession().getCookieStore().clear();
		create.findViewById(R.id.title_post_button).performClick();
		StubServer.idleUntil(create::isFinishing, 10000);
		assertEquals(before, store.messages().size());
		WorldMessage failed = ProfileFeedFragment.errorMessages.get(0);
		assertEquals("lost" + n, failed.getSnippet());
		assertTrue(failed.getIsError());
		assertEquals("Your message has failed to send. Resend via Profile tab", ShadowToast.getTextOfLatestToast());
		assertEquals("profile", tabs.getTabHost().getCurrentTabTag());
	}

	// ------------------------------------------------------------------ threads, replies, likes, likers, report, delete

	private Store.UserRec user(String name) {
		return store.addUser(name + n, name, "Doe", null, null, null);
	}

	private static void like(Store.MessageRec m, Store.UserRec... by) {
		for (Store.UserRec u : by) {
			m.likes.put(u.id, System.currentTimeMillis());
		}
	}

	private static long id(ListView list, int position) {
		Object item = list.getItemAtPosition(position);
		if (item instanceof WorldMessageCursor) {
			item = ((WorldMessageCursor) item).get(WorldMessageCursor.MESSAGE_OBJECT);
		}
		return ((WorldMessage) item).getId();
	}

	@Test
	public void threadShowsLikersRepliesGroupedOrMostRecentAndAReplysAncestry() {
		Store.UserRec bob = user("bob"), cat = user("cat");
		Store.MessageRec root = post(ann, "root" + n, null);
		like(root, bob, cat);
		Store.MessageRec r1 = post(bob, "r1" + n, root);
		Store.MessageRec r2 = post(cat, "r2" + n, r1);
		Store.MessageRec r3 = post(cat, "r3" + n, root);
		GroupedReplyListActivity thread = thread(feed(1), 0);
		ListView list = replies(thread, 4);
		StubServer.idleUntil(() -> !text(root(thread), R.id.liked_by_text).isEmpty(), 10000);
		View top = root(thread);
		assertEquals("root" + n, text(top, R.id.world_message_snippet));
		assertEquals("cat" + n + " and bob" + n + " liked this.", text(top, R.id.liked_by_text));
		assertEquals(r1.id, id(list, 1));
		assertEquals(r2.id, id(list, 2));
		assertEquals(r3.id, id(list, 3));

		top.findViewById(R.id.world_replies_replies).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		StubServer.idleUntil(() -> rows(list) == 3, 10000);
		assertEquals(r3.id, id(list, 1));
		assertEquals(r1.id, id(list, 2));

		row(list, 2).performClick();
		GroupedReplyListActivity replyThread = open(GroupedReplyListActivity.class, next(thread));
		ListView ancestry = replies(replyThread, 3);
		assertEquals(root.id, id(ancestry, 0));
		assertEquals(r1.id, id(ancestry, 1));
		assertEquals(r2.id, id(ancestry, 2));
	}

	@Test
	public void replyIsRecordedPostedAndShownInTheThread() {
		Store.MessageRec root = post(ann, "root" + n, null);
		GroupedReplyListActivity thread = thread(feed(1), 0);
		replies(thread, 1);
		root(thread).findViewById(R.id.world_post_message_reply_button).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(thread).getNextStartedActivityForResult();
		assertEquals(15, request.requestCode);
		WorldMessageCreationActivity create = open(WorldMessageCreationActivity.class, request.intent);
		record();
		((EditText) create.findViewById(R.id.world_message_creation_caption)).setText("my reply" + n);
		create.findViewById(R.id.title_post_button).performClick();
		StubServer.idleUntil(create::isFinishing, 10000);

		Store.MessageRec reply = latest();
		assertEquals(root.id, reply.parentId.longValue());
		assertEquals("my reply" + n, reply.text);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		shadowOf(thread).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		ListView list = replies(thread, 2);
		assertEquals("my reply" + n, text(row(list, 1), R.id.world_message_snippet));
	}

	@Test
	public void likeAndUnlikeChangeTheCountOnceTheServerConfirms() {
		Store.MessageRec root = post(ann, "root" + n, null);
		GroupedReplyListActivity thread = thread(feed(1), 0);
		replies(thread, 1);
		View top = root(thread);
		ImageView like = (ImageView) top.findViewById(R.id.world_post_message_like_button);
		like.performClick();
		assertEquals("0", text(top, R.id.world_message_likes));
		StubServer.idleUntil(() -> text(top, R.id.world_message_likes).equals("1"), 10000);
		assertTrue(root.likes.containsKey(me.id));
		assertEquals(R.drawable.reply_feedlikeicon_active, button(like));

		like.performClick();
		StubServer.idleUntil(() -> text(top, R.id.world_message_likes).equals("0"), 10000);
		assertFalse(root.likes.containsKey(me.id));
		assertEquals(R.drawable.reply_feedlikeicon_inactive, button(like));
	}

	@Test
	public void likersListOpensALikersProfile() {
		Store.UserRec bob = user("bob"), cat = user("cat");
		Store.MessageRec root = post(ann, "root" + n, null);
		like(root, bob, cat);
		GroupedReplyListActivity thread = thread(feed(1), 0);
		replies(thread, 1);
		StubServer.idleUntil(() -> root(thread).findViewById(R.id.liked_by_text).getVisibility() == View.VISIBLE, 10000);
		root(thread).findViewById(R.id.liked_by_text).performClick();
		ActivityController<LikersActivity> likersScreen = screen(LikersActivity.class, next(thread));
		ListView before = (ListView) likersScreen.get().findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(before) == 2, 10000);
		// a rotation re-creates the list of the same message
		LikersActivity likers = likersScreen.recreate().get();
		ListView list = (ListView) likers.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(list) == 2, 10000);
		assertEquals("cat" + n, text(row(list, 0), R.id.world_subscription_username));
		assertEquals("bob" + n, text(row(list, 1), R.id.world_subscription_username));
		row(list, 1).performClick();
		Intent profile = next(likers);
		assertEquals(ProfileStandaloneActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob.id, ((User) profile.getParcelableExtra("user")).getId().longValue());
	}

	@Test
	public void reportsOthersPostsAndDeletesOwnWhichTheFeedDrops() {
		Store.MessageRec others = post(ann, "others" + n, null);
		Store.MessageRec kept = post(ann, "kept" + n, null);
		Store.MessageRec mine = post(me, "mine" + n, null);
		Store.MessageRec gone = post(me, "gone" + n, null);
		ListView feed = feed(4);

		GroupedReplyListActivity thread = thread(feed, 3);
		replies(thread, 1);
		root(thread).findViewById(R.id.world_post_message_report_or_delete_button).performClick();
		confirm();
		StubServer.idleUntil(() -> "Message has been reported to the Sampleapp team".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(others.flaggedBy.contains(me.id));

		// deleted on the server since the thread opened
		thread = thread(feed, 0);
		replies(thread, 1);
		gone.deleted = true;
		root(thread).findViewById(R.id.world_post_message_report_or_delete_button).performClick();
		confirm();
		StubServer.idleUntil(() -> "Failed to delete message".equals(ShadowToast.getTextOfLatestToast()), 10000);

		GroupedReplyListActivity own = thread(feed, 1);
		replies(own, 1);
		root(own).findViewById(R.id.world_post_message_report_or_delete_button).performClick();
		assertEquals("Are you sure you want to delete this message?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		StubServer.idleUntil(own::isFinishing, 10000);
		assertEquals("Your message will be deleted shortly.", ShadowToast.getTextOfLatestToast());
		assertTrue(mine.deleted);
		StubServer.idleUntil(() -> rows(feed) == 1 && id(feed, 0) == kept.id, 10000);
	}

	// ------------------------------------------------------------------ sharing, hashtags and mentions, explore and search

	@Test
	public void sharesToFacebookWithABitlyLinkAndOpensShareSettingsForTwitterWhenOff() {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		graph.addAccount(n, "Mia", "Moe");
		Settings.getInstance().setFacebookAccessToken(graph.issueToken(n, Settings.getInstance().getFacebookAppId(), "publish_stream").value);
		me.facebookId = n;
		me.facebookSharingEnabled = true;
		StubServer.signIn(me);
		Store.MessageRec root = post(ann, "root" + n, null);
		GroupedReplyListActivity thread = thread(feed(1), 0);
		replies(thread, 1);
		root(thread).findViewById(R.id.world_post_message_share_button).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share with the World", shadowOf(pick).getTitle().toString());
		shadowOf(pick).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog share = ((DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		EditText box = (EditText) share.findViewById(R.id.share_world_edit_text);
		String shortUrl = box.getText().toString().replace("Check out ann" + n + "'s latest Hallo audio post - ", "");
		assertTrue(shortUrl, shortUrl.startsWith("http://bit.ly/"));
		int posts = graph.posts().size();
		box.setText("");
		share.findViewById(R.id.share_world_post).performClick();
		assertTrue(share.isShowing());
		assertEquals(posts, graph.posts().size());

		box.setText("listen" + n);
		share.findViewById(R.id.share_world_post).performClick();
		FacebookGraph.Post p = graph.posts().get(posts);
		assertEquals(n, p.fromId);
		assertEquals("listen" + n, p.fields.get("message"));
		assertEquals(shortUrl, p.fields.get("link"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(share.isShowing());

		root(thread).findViewById(R.id.world_post_message_share_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(ShareSettingsActivity.class.getName(), next(thread).getComponent().getClassName());
	}

	@Test
	public void sharesToTwitter() {
		TwitterService.Account twitter = twitterSharing();
		post(ann, "root" + n, null);
		GroupedReplyListActivity thread = thread(feed(1), 0);
		replies(thread, 1);
		root(thread).findViewById(R.id.world_post_message_share_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog share = ((DialogFragment) thread.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		String text = ((EditText) share.findViewById(R.id.share_world_edit_text)).getText().toString();
		share.findViewById(R.id.share_world_post).performClick();
		assertEquals(text, twitter.statuses.get(twitter.statuses.size() - 1).text);
		assertTrue(text, text.startsWith("Check out ann" + n + "'s latest Hallo audio post - http://bit.ly/"));
	}

	@Test
	public void hashtagListsTaggedPostsPageByPageAndMentionOpensTheProfile() {
		Store.UserRec zed = user("zed");
		for (int i = 0; i < 6; i++) {
			post(zed, "more #tag" + n, null);
		}
		post(ann, "hi #tag" + n + " @zed" + n, null);
		ListView feed = feed(1);
		TextView snippet = (TextView) row(feed, 0).findViewById(R.id.world_message_snippet);
		clickSpan(snippet, "#tag");
		Intent tag = next((Activity) feed.getContext());
		assertEquals("tag" + n, tag.getStringExtra("tag"));
		ActivityController<HashtagListActivity> taggedScreen = screen(HashtagListActivity.class, tag);
		assertEquals("Results for #tag" + n + ":", ((TextView) taggedScreen.get().findViewById(android.R.id.title)).getText().toString());
		ListView list = (ListView) taggedScreen.get().findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(list) == 5, 10000);
		row(list, 4);
		StubServer.idleUntil(() -> rows(list) == 7, 10000);
		// a rotation re-creates the list of the same tag; its last row's layout asks for the second page
		ListView again = (ListView) taggedScreen.recreate().get().findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(again) == 7, 10000);

		clickSpan(snippet, "@zed");
		Intent[] profile = new Intent[1];
		StubServer.idleUntil(() -> (profile[0] = shadowOf((Activity) feed.getContext()).getNextStartedActivity()) != null, 10000);
		assertEquals(ProfileStandaloneActivity.class.getName(), profile[0].getComponent().getClassName());
		assertEquals(zed.id, ((User) profile[0].getParcelableExtra("user")).getId().longValue());
	}

	@Test
	public void exploreSuggestsUsersAndTheSearchFindsThem() throws Exception {
		Store.UserRec bob = store.addUser("bob" + n, "Bob", "Stone" + n, null, null, null);
		bob.facebookId = n;
		me.facebookFriends.add(n);
		Activity explore = worldTab("explore");
		ListView suggested = (ListView) explore.findViewById(android.R.id.list);
		StubServer.idleUntil(() -> rows(suggested) > 0, 10000);
		assertEquals("bob" + n, text(row(suggested, 0), R.id.world_subscription_username));

		// The search box opens the system's search UI ("Find users on Hallo"), which Robolectric does not run; the
		// system hands the typed query, without app data, to the manifest's default searchable activity. A
		// username finds its user, whose displayed name does not hold it.
		explore.findViewById(R.id.world_explore_search).performClick();
		String searchable = explore.getPackageManager().getApplicationInfo(explore.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable");
		Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(explore, explore.getPackageName() + searchable)
				.putExtra(SearchManager.QUERY, "bob" + n);
		SearchAddressActivity results = open(SearchAddressActivity.class, search);
		StubServer.idleUntil(() -> results.findViewById(android.R.id.list) != null, 10000);
		ListView found = (ListView) results.findViewById(android.R.id.list);
		assertEquals(1, rows(found));
		assertEquals(bob.id, ((User) found.getItemAtPosition(0)).getId().longValue());
		assertEquals("Search Results: bob" + n, ((TextView) results.findViewById(R.id.title_text)).getText().toString());
	}
}
