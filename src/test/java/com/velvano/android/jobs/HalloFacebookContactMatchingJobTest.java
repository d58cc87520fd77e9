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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HalloFacebookContactMatchingJobTest {

	@Test
	public void theJobSendsTheGraphFriendsForMatchingOnceInItsWindow() throws Exception {
		ApiServer server = StubServer.pointSettings();
		FacebookGraph graph = OutsideServices.of(server).facebook();
		long mine = System.nanoTime(), fay = mine + 1;
		graph.addAccount(mine, "Max", "Moe");
		graph.addAccount(fay, "Fay", "Fox");
		graph.befriend(mine, fay);
		Settings.getInstance().setFacebookAccessToken(graph.issueToken(mine, Settings.getInstance().getFacebookAppId(), "offline_access").value);
		Store.UserRec me = server.store().addUser("max" + mine, "Max", "Moe", null, null, null);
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
}
