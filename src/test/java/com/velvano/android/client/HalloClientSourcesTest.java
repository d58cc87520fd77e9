package com.velvano.android.client;

import static com.velvano.android.client.Result.ok;
import static org.junit.Assert.*;

import android.content.Context;

import com.velvano.android.StubServer;
import com.velvano.entity.ConnectionRequest;
import com.velvano.entity.Group;
import com.velvano.entity.PagedConnectionRequests;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.PagedMessageLikes;
import com.velvano.entity.PagedRecentActivities;
import com.velvano.entity.PagedUsers;
import com.velvano.entity.PagedWorldReplies;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.velvano.notifications.TapVoxNotificationType;
import com.velvano.stub.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One call of each client source family against the stand-in server, its answer parsed into the
 * entities.
 */
@RunWith(RobolectricTestRunner.class)
public class HalloClientSourcesTest {
	private Store store;
	private Context context;
	private HalloClientSession session;
	private User me;
	private Store.UserRec olga;

	@Before
	public void setUp() {
		store = StubServer.pointSettings().store();
		context = RuntimeEnvironment.getApplication();
		long n = System.nanoTime();
		olga = store.addUser("olga" + n, "Olga", "Orr", null, null, null);
		me = StubServer.signIn(store.addUser("max" + n, "Max", "Moe", null, null, null));
		session = HalloClientSession.currentSession();
	}

	@Test
	public void profilesAndConnectionsAreReadInFullAndSkinnyForms() throws Exception {
		store.connect(me.getId(), olga.id);
		User profile = ok(r -> new HalloUsersSource(session, context).reloadUserObject(user(olga.id), r));
		assertEquals("Olga", profile.getFirstName());
		assertEquals(0L, profile.getStatistics().getNumberOfSubscribers().longValue());

		HalloAppContactsSource contacts = new HalloAppContactsSource(session, context);
		List<User> full = ok(contacts::loadMyHalloUsers);
		List<User> skinny = ok(contacts::loadMySkinnyUsers);
		assertEquals("[" + olga.id + "]", ids(full));
		assertEquals(ids(full), ids(skinny));
		assertEquals("Orr", skinny.get(0).getLastName());

		olga.facebookId = System.nanoTime();
		List<User> facebookFriends = ok(r -> new HalloFacebookUsersFilter(session, context).getHalloUsersForFacebookIds(new Long[]{olga.facebookId}, r));
		assertEquals("[" + olga.id + "]", ids(facebookFriends));
	}

	@Test
	public void aGroupIsCreatedWithItsMembersAndListed() throws Exception {
		HalloGroupsSource groups = new HalloGroupsSource(session, context);
		Group made = ok(r -> groups.createHalloGroup("Choir", new User[]{user(olga.id)}, r));
		assertEquals(me.getId(), made.getOwner().getId());
		assertEquals(2, made.getMembers().size());
		List<Group> mine = ok(groups::loadMyGroups);
		assertEquals(made.getId(), mine.get(mine.size() - 1).getId());
	}

	@Test
	public void aWorldPostIsRepliedToLikedAndFoundInTheFeeds() throws Exception {
		HalloWorldMessagesSource world = new HalloWorldMessagesSource(session, context);
		WorldMessage post = ok(r -> world.postWorldMessage(sound("w1.tmp"), 1500L, "hello #tune", r));
		assertEquals("hello #tune", post.getSnippet());
		assertEquals(1500, post.getDuration().intValue());

		HalloMessageRepliesSource replies = new HalloMessageRepliesSource(post, session, context);
		WorldMessage reply = ok(r -> replies.postReplyMessage(sound("w2.tmp"), 900L, "again", r));
		PagedWorldReplies thread = ok(r -> replies.loadSkinnyGroupedReplies("", 30L, r));
		assertEquals(reply.getId(), thread.getResults().get(0).getId());

		ok(r -> HalloMessagePlaybackTracker.trackMessage(post, session, r));
		assertEquals(1, store.message(post.getId()).plays);

		WorldMessage liked = ok(r -> world.likeWorldMessage(post, r));
		assertEquals(1L, liked.getLikeCount().longValue());
		PagedMessageLikes likes = ok(r -> new HalloLikedMessagesSource(me, session, context).loadLikedMessages(0L, 30L, r));
		assertEquals(post.getId(), likes.getResults().get(0).getMessage().getId());

		PagedFeed recent = ok(r -> new HalloPopularMessagesSource(session, context).loadRecentMessages(0L, 30L, r));
		assertEquals(post.getId(), recent.getResults().get(0).getId());
		PagedFeed mine = ok(r -> new HalloUserFeedMessagesSource(me, session, context).loadFeedMessages(0L, 30L, r));
		assertEquals("[" + reply.getId() + ", " + post.getId() + "]", worldIds(mine.getResults()));
		PagedFeed followed = ok(r -> new HalloWorldFeedSource(session, context).loadMyWorldFeedMessages(new Date(0), new Date(), 30L, r));
		assertEquals(worldIds(mine.getResults()), worldIds(followed.getResults()));
	}

	@Test
	public void followingAndFriendRequestsReachTheOtherUser() throws Exception {
		PagedUsers suggested = ok(r -> new HalloSuggestedUsersSource(session, context).loadSuggestedUsers(false, 0L, 10000L, r));
		assertTrue(ids(suggested.getResults()).contains("" + olga.id));
		Subscription subscription = ok(r -> new HalloSubscriptionsSource(me, session, context).subscribeMeToUser(user(olga.id), r));
		assertEquals(olga.id, subscription.getUser().getId().longValue());
		ConnectionRequest asked = ok(r -> new HalloUserConnectionsSource(session, context).makeConnectionRequest(user(olga.id), null, null, r));
		assertNotNull(asked);

		StubServer.signIn(olga);
		PagedRecentActivities activity = ok(r -> new HalloActivityNotificationsSource(session, context).loadMyRecentActivityNotifications(0L, 30L, r));
		assertEquals(me.getId(), activity.getResults().get(0).getActor().getId());
		assertEquals(TapVoxNotificationType.NEW_CONNECTION_REQUEST, activity.getResults().get(0).getNotificationType());
		PagedConnectionRequests requests = ok(r -> new HalloUserConnectionsSource(session, context).loadMyConnectionRequests(0L, 30L, r));
		assertEquals(me.getId(), requests.getResults().get(0).getUser().getId());
	}

	private static User user(long id) {
		User u = new User();
		u.setId(id);
		return u;
	}

	private static String ids(List<User> users) {
		List<Long> ids = new ArrayList<Long>();
		for (User u : users) {
			ids.add(u.getId());
		}
		return ids.toString();
	}

	private static String worldIds(List<WorldMessage> messages) {
		List<Long> ids = new ArrayList<Long>();
		for (WorldMessage m : messages) {
			ids.add(m.getId());
		}
		return ids.toString();
	}

	private File sound(String name) throws Exception {
		File f = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[]{1, 2, 3, 4});
		out.close();
		return f;
	}
}
