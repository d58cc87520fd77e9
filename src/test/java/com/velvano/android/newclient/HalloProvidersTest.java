package com.velvano.android.newclient;

import static com.velvano.android.newclient.Got.ok;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velvano.android.StubServer;
import com.velvano.android.activities.signup.FacebookOnboardUser;
import com.velvano.android.client.HalloClientNotifications;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloConversationSource;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.android.client.Result;
import com.velvano.android.client.HalloUserNotificationSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.Group;
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.GroupTextMessage;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.OneToOneTextMessage;
import com.velvano.entity.PagedGroupConversation;
import com.velvano.entity.PagedOneToOneConversation;
import com.velvano.entity.PagedWorldMessages;
import com.velvano.entity.SkinnyConversation;
import com.velvano.entity.SocialConnection;
import com.velvano.entity.Subscription;
import com.velvano.entity.User;
import com.velvano.entity.UserNotificationSetting;
import com.velvano.entity.UserNotificationType;
import com.velvano.entity.WorldMessage;
import com.velvano.stub.ApiServer;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * One call of each provider family, the providers made by the injector as the screens get them.
 */
@RunWith(RobolectricTestRunner.class)
public class HalloProvidersTest {
	private ApiServer server;
	private Context context;
	private User me;
	private User olga;
	private Store.UserRec olgaRec;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		server = StubServer.pointSettings();
		context = RuntimeEnvironment.getApplication();
		long n = System.nanoTime();
		olgaRec = server.store().addUser("olga" + n, "Olga", "Orr", null, null, null);
		me = StubServer.signIn(server.store().addUser("max" + n, "Max", "Moe", null, null, null));
		olga = new User();
		olga.setId(olgaRec.id);
		olga.setFirstName("Olga");
		IntentFilter filter = new IntentFilter(HalloClientNotifications.GroupConversationModifiedNotification);
		filter.addAction(HalloClientNotifications.SubscribedMySelfToUserNotification);
		filter.addAction(HalloClientNotifications.MessageDeletedNotification);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private <T> T provider(Class<T> type) {
		return RoboGuice.getInjector(context).getInstance(type);
	}

	@Test
	public void aOneToOneChatIsSentReadBackAndDeleted() throws Exception {
		server.store().connect(me.getId(), olga.getId());
		HalloOneToOneConversationProvider chat = provider(HalloOneToOneConversationProvider.class);
		OneToOneTextMessage text = ok(g -> chat.postTextMessage(olga, "hi Olga", g));
		assertEquals("hi Olga", text.getTextMessage());
		OneToOneAudioMessage voice = ok(g -> chat.postVoiceMesage(olga, sound("o1.tmp"), 1200, g));
		assertEquals(1200, voice.getDuration().intValue());

		PagedOneToOneConversation page = ok(g -> chat.loadMessages(olga, 0L, 30L, g));
		assertEquals("[" + text.getId() + ", " + voice.getId() + "]", ids(page.getResults()));
		assertTrue(page.getResults().get(1) instanceof OneToOneAudioMessage);

		List<SkinnyConversation> inbox = Result.ok(r -> new HalloConversationSource(HalloClientSession.currentSession(), context).loadMyConversations(r));
		assertEquals(olga.getId(), inbox.get(0).getRecipient().getId());

		OneToOneMessage deleted = ok(g -> chat.deleteMessage(text, g));
		assertEquals(text.getId(), deleted.getId());
		assertEquals(1, broadcasts.size());
		assertEquals(HalloClientNotifications.MessageDeletedNotification, broadcasts.get(0).getAction());
		assertEquals(text.getId(), broadcasts.get(0).<OneToOneMessage>getParcelableExtra("message").getId());
		PagedOneToOneConversation after = ok(g -> chat.loadMessages(olga, 0L, 30L, g));
		assertEquals("[" + voice.getId() + "]", ids(after.getResults()));
	}

	@Test
	public void aMessageToAStrangerReachesTheCallbackAsItsErrorCode() throws Exception {
		Got<OneToOneTextMessage> got = Got.outcome(g -> provider(HalloOneToOneConversationProvider.class).postTextMessage(olga, "hi", g));
		assertEquals(APIErrorCode.NOT_CONNECTED_TO_USER, got.error.getCode());
	}

	@Test
	public void aGroupChatIsSentReadBackAndDeleted() throws Exception {
		Group group = ok(g -> provider(HalloGroupProvider.class).createHalloGroup("Choir", new User[]{olga}, g));
		HalloGroupConversationProvider chat = provider(HalloGroupConversationProvider.class);
		GroupTextMessage text = ok(g -> chat.postTextMessage(group, "hi all", g));
		assertEquals("hi all", text.getTextMessage());
		GroupAudioMessage voice = ok(g -> chat.postVoiceMessage(group.getId(), sound("o2.tmp"), 800, g));
		assertEquals(800, voice.getDuration().intValue());
		assertEquals(group.getId().longValue(), broadcasts.get(1).getLongExtra("recipientId", 0));

		PagedGroupConversation page = ok(g -> chat.loadMessages(group.getId(), 0L, 30L, g));
		List<GroupMessage> results = page.getResults();
		assertEquals(voice.getId(), results.get(results.size() - 1).getId());
		assertTrue(results.get(results.size() - 2) instanceof GroupTextMessage);
		GroupMessage one = ok(g -> chat.loadMessageForMessageId("" + voice.getId(), g));
		assertTrue(one instanceof GroupAudioMessage);

		voice.setRecipient(group);
		Got.<GroupMessage>ok(g -> chat.deleteMessage(voice, g));
		PagedGroupConversation after = ok(g -> chat.loadMessages(group.getId(), 0L, 30L, g));
		assertEquals(text.getId(), after.getResults().get(after.getResults().size() - 1).getId());
	}

	@Test
	public void aFollowIsMadeAndAnnounced() throws Exception {
		Subscription s = ok(g -> provider(HalloSubscriptionProvider.class).subscribeMeToUser("" + olga.getId(), g));
		assertEquals(olga.getId(), s.getUser().getId());
		assertEquals(HalloClientNotifications.SubscribedMySelfToUserNotification, broadcasts.get(0).getAction());
		assertTrue(server.store().subscribed(me.getId(), olga.getId()));
		Got.<Subscription>ok(g -> provider(HalloSubscriptionProvider.class).unsubscribeMeToUser("" + olga.getId(), g));
		assertFalse(server.store().subscribed(me.getId(), olga.getId()));
	}

	@Test
	public void notificationSettingsAreSavedAndReadBack() throws Exception {
		boolean[] switches = {true, false, true, true, true, true, true};
		Result.ok(r -> new HalloUserNotificationSource(HalloClientSession.currentSession(), context).updateUserNotificationSettings(switches, r));
		Set<UserNotificationSetting> settings = ok(g -> provider(HalloUserNotificationProvider.class).getUserNotificationSettings(g));
		assertEquals(7, settings.size());
		for (UserNotificationSetting s : settings) {
			assertEquals(s.getType().name(), s.getType() != UserNotificationType.NEW_MESSAGE, s.getEnabled());
		}
	}

	@Test
	public void addressBookMatchesAreSocialConnections() throws Exception {
		olgaRec.phone = "777" + olga.getId();
		server.store().user(me.getId()).addressBook.add(olgaRec.phone);
		List<SocialConnection> social = ok(g -> provider(HalloSocialProvider.class).getSkinnySocialConnections(g));
		assertEquals(olga.getId(), social.get(0).getContact().getId());
		assertEquals("Olga", social.get(0).getContact().getFirstName());
	}

	@Test
	public void postsAreFoundByHashtag() throws Exception {
		WorldMessage post = Result.ok(r -> new HalloWorldMessagesSource(HalloClientSession.currentSession(), context)
				.postWorldMessage(sound("w3.tmp"), 700L, "sing #Choir" + me.getId(), r));
		PagedWorldMessages tagged = ok(g -> provider(HalloHashtagProvider.class).getPagedTags(0L, "5", "choir" + me.getId(), g));
		assertEquals(post.getId(), tagged.getResults().get(0).getId());
	}

	@Test
	public void facebookFriendsAreLoadedFromTheGraph() throws Exception {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		long mine = System.nanoTime(), fay = mine + 1;
		graph.addAccount(mine, "Max", "Moe");
		graph.addAccount(fay, "Fay", "Fox");
		graph.befriend(mine, fay);
		Settings settings = Settings.getInstance();
		settings.setFacebookAccessToken(graph.issueToken(mine, settings.getFacebookAppId(), "offline_access").value);

		List<FacebookOnboardUser> friends = ok(g -> provider(HalloFacebookFriendsProvider.class).loadAllFriends(g));
		assertEquals(1, friends.size());
		assertEquals(fay, friends.get(0).getId().longValue());
		assertEquals("Fay Fox", friends.get(0).getName());
		assertFalse(friends.get(0).isChecked());
	}

	private static String ids(List<? extends OneToOneMessage> messages) {
		List<Long> ids = new ArrayList<Long>();
		for (OneToOneMessage m : messages) {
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
