package com.velvano.android.newclient;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloThinClientSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.Subscription;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Follows and unfollows users by id. On success the callback gets the Subscription, and a
 * SubscribedToUserNotification or UnsubscribedFromUserNotification broadcast carrying it follows.
 */
public class HalloSubscriptionProvider extends HalloThinClientSource {

	@Inject
	public HalloSubscriptionProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	}

	public void subscribeMeToUser(String userId, final HalloGenericCallback<Subscription> callback) {
		post(userId, "/subscribe/", "com.velvano.notifications.SubscribedToUserNotification", callback);
	}

	public void unsubscribeMeToUser(String userId, final HalloGenericCallback<Subscription> callback) {
		post(userId, "/unsubscribe/", "com.velvano.notifications.UnsubscribedFromUserNotification", callback);
	}

	private void post(String userId, String action, final String notification, final HalloGenericCallback<Subscription> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/" + userId + action;

		appSession.getClient().post(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject subscriptionJson = (JsonObject) ((JsonObject) parser.parse(content)).get("subscription");
					Subscription subscription = appSession.getGson().fromJson(subscriptionJson, Subscription.class);
					callback.onSuccess(subscription);

					Intent broadcastIntent = new Intent(notification);
					broadcastIntent.putExtra("subscription", subscription);
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcastIntent);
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
