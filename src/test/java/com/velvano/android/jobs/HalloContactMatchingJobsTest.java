package com.velvano.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvano.android.StubServer;
import com.velvano.android.settings.Settings;
import com.velvano.stub.ApiServer;
import com.velvano.stub.FacebookGraph;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.Store;
import com.velvano.stub.TwitterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Facebook and Twitter friend matching jobs: friends read from each network reach the
 * server's matching.
 */
@RunWith(RobolectricTestRunner.class)
public class HalloContactMatchingJobsTest {
	private ApiServer server;
	private Store.UserRec me;
	private long mine;

	@Before
	public void setUp() {
		server = StubServer.pointSettings();
		mine = System.nanoTime();
		me = server.store().addUser("max" + mine, "Max", "Moe", null, null, null);
	}

	@Test
	public void theFacebookJobSendsTheGraphFriendsOnceInItsWindow() throws Exception {
		FacebookGraph graph = OutsideServices.of(server).facebook();
		long fay = mine + 1;
		graph.addAccount(mine, "Max", "Moe");
		graph.addAccount(fay, "Fay", "Fox");
		graph.befriend(mine, fay);
		Settings.getInstance().setFacebookAccessToken(graph.issueToken(mine, Settings.getInstance().getFacebookAppId(), "offline_access").value);
		me.facebookId = mine;
		StubServer.signIn(me);

		HalloFacebookContactMatchingJob job = new HalloFacebookContactMatchingJob(RuntimeEnvironment.getApplication());
		job.runTask();
		StubServer.idleUntil(() -> me.facebookFriends.contains(fay), 10000);

		me.facebookFriends.clear();
		job.runTask();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(me.facebookFriends.isEmpty());
	}

	@Test
	public void theTwitterJobSendsOnlyMutualFollows() throws Exception {
		TwitterService twitter = OutsideServices.of(server).twitter();
		long tom = mine + 1, una = mine + 2;
		twitter.addAccount(mine, "max" + mine, "Max Moe");
		twitter.addAccount(tom, "tom" + mine, "Tom Tay");
		twitter.addAccount(una, "una" + mine, "Una Ung");
		twitter.follow(mine, tom);
		twitter.follow(tom, mine);
		twitter.follow(mine, una);
		TwitterService.AccessToken token = twitter.issueAccessToken(mine);
		Settings.getInstance().setTwitterAccessToken(token.token);
		Settings.getInstance().setTwitterAccessSecret(token.secret);
		me.twitterId = mine;
		me.twitterFriends.add(una);
		StubServer.signIn(me);

		new HalloTwitterContactMatchingJob(RuntimeEnvironment.getApplication()).runTask();
		StubServer.idleUntil(() -> me.twitterFriends.contains(tom), 10000);
		assertFalse(me.twitterFriends.contains(una));
	}
}
