package com.velvano.android.newclient;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloThinClientSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.UserNotificationSetting;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the signed-in user's push notification switches from the endpoint that
 * HalloUserNotificationSource posts them to.
 */
public class HalloUserNotificationProvider extends HalloThinClientSource {

	@Inject
	public HalloUserNotificationProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	}

	public void getUserNotificationSettings(final HalloGenericCallback<Set<UserNotificationSetting>> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/notification-settings/";

		appSession.getClient().get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonArray settingsArray = ((JsonObject) parser.parse(content)).getAsJsonArray("userNotificationSettings");
					Set<UserNotificationSetting> settings = new HashSet<UserNotificationSetting>();
					for (int i = 0; i < settingsArray.size(); i++) {
						settings.add(gson.fromJson(settingsArray.get(i), UserNotificationSetting.class));
					}
					callback.onSuccess(settings);
				} catch (JsonSyntaxException ex) {
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (content != null) {
					try {
						JsonParser parser = new JsonParser();
						JsonObject errorJson = (JsonObject) ((JsonObject) parser.parse(content)).get("error");
						callback.onFailure(appSession.getGson().fromJson(errorJson, APIError.class), error);
					} catch (JsonSyntaxException j) {
						callback.onFailure(null, j);
					} catch (ClassCastException j) {
						callback.onFailure(null, error);
					}
				} else {
					callback.onFailure(null, error);
				}
			}
		});
	}
}
