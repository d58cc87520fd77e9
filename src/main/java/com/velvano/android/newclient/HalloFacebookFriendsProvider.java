package com.velvano.android.newclient;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.google.inject.Inject;
import com.velvano.android.activities.signup.FacebookOnboardUser;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloThinClientSource;
import com.velvano.android.share.FacebookPoster;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the signed-in user's Facebook friends from the Graph, each as an unchecked
 * FacebookOnboardUser. The callback runs on the Facebook runner's thread.
 */
public class HalloFacebookFriendsProvider extends HalloThinClientSource {

	@Inject
	public HalloFacebookFriendsProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	}

	public void loadAllFriends(final HalloGenericCallback<List<FacebookOnboardUser>> callback) {
		AsyncFacebookRunner runner = new AsyncFacebookRunner(FacebookPoster.getFacebookObject());

		Bundle params = new Bundle();
		params.putString("limit", "5000");

		runner.request("me/friends", params, new AsyncFacebookRunner.RequestListener() {

			public void onComplete(String response, Object state) {
				try {
					JSONArray friends = new JSONObject(response).getJSONArray("data");
					List<FacebookOnboardUser> users = new ArrayList<FacebookOnboardUser>();
					for (int i = 0; i < friends.length(); i++) {
						JSONObject friend = friends.getJSONObject(i);
						FacebookOnboardUser user = new FacebookOnboardUser();
						user.setId(friend.getLong("id"));
						user.setName(friend.getString("name"));
						user.setChecked(false);
						users.add(user);
					}
					callback.onSuccess(users);
				} catch (Exception e) {
					callback.onFailure(null, e);
				}
			}

			public void onIOException(IOException e, Object state) {
				callback.onFailure(null, e);
			}

			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				callback.onFailure(null, e);
			}

			public void onMalformedURLException(MalformedURLException e, Object state) {
				callback.onFailure(null, e);
			}

			public void onFacebookError(FacebookError e, Object state) {
				callback.onFailure(null, new Exception(e));
			}
		});
	}
}
