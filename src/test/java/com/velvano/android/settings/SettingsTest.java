package com.velvano.android.settings;

import static org.junit.Assert.*;

import com.velvano.android.StubServer;
import com.velvano.stub.ApiServer;
import com.velvano.stub.OutsideServices;
import com.velvano.stub.TwitterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Twitter client that sign-in and the posters take from Settings reaches Twitter's
     * stand-in under the API server's root, for OAuth and for REST calls.
     */
    @Test
    public void twitterClientTalksToTheStandInUnderTheServerRoot() throws Exception {
        ApiServer server = StubServer.pointSettings();
        RequestToken request = Settings.getInstance().getTwitterInstance().getOAuthRequestToken();
        assertNotNull(request.getToken());

        TwitterService twitter = OutsideServices.of(server).twitter();
        long id = System.nanoTime();
        twitter.addAccount(id, "ana" + id, "Ana Lopez");
        TwitterService.AccessToken token = twitter.issueAccessToken(id);
        Twitter client = Settings.getInstance().getTwitterInstance();
        client.setOAuthAccessToken(new AccessToken(token.token, token.secret));
        twitter4j.User me = client.verifyCredentials();
        assertEquals("ana" + id, me.getScreenName());
        // The stand-in names the address it was reached at: the server root, not a proxied api.twitter.com.
        assertTrue(me.getProfileImageURL().startsWith(server.root() + "/twitter/"));
    }
}
