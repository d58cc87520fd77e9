/*
 * Sends the user's notification preferences to the account endpoint and returns the server's
 * resulting settings. updateUserNotificationSettings turns a boolean array into seven named form
 * fields, posts them, and parses the reply's userNotificationSettings array into a set. The
 * inherited isUpToDate flag is cleared after a successful update, and also when a
 * settings-modified broadcast arrives.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.UserNotificationSetting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Set;

public class HalloUserNotificationSource extends HalloClientSource {	
	public HalloUserNotificationSource(HalloClientSession session, Context context) {
		super(session, context);
	}
		
	/**
	 * The array must hold at least seven entries in a fixed order, from connection requests at
	 * index 0 to the last field at index 6; a shorter array throws before any request is sent.
	 */
	public void updateUserNotificationSettings(boolean[] settings, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "account/notification-settings/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		RequestParams params = new RequestParams();
		// Appending an empty string turns each boolean into the text true or false, so settings[0]
		// == true sends connectionRequestsEnabled=true.
		params.put("connectionRequestsEnabled", settings[0] + "");
		params.put("newMessageEnabled", settings[1] + "");
		params.put("newSubscribersEnabled", settings[2] + "");
		params.put("newLikesEnabled", settings[3] + "");
		params.put("repliesEnabled", settings[4] + "");
		params.put("mentionsEnabled", settings[5] + "");
		params.put("worldMessageFromBlokeEnabled", settings[6] + "");		
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		Gson gson = appSession.getGson();
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					
					// Each element of the array is mapped on its own to a UserNotificationSetting;
					// the HashSet keeps no order and merges entries that are equal by that class's
					// equals and hashCode.
					JsonArray settingsArray = jsonObject.getAsJsonArray("userNotificationSettings");
					Set<UserNotificationSetting> notificationSettings = new HashSet<UserNotificationSetting>();
					
					for (int i = 0; i < settingsArray.size(); i++) {
						JsonObject settingObject = (JsonObject) settingsArray.get(i);
						UserNotificationSetting setting = gson.fromJson(settingObject, UserNotificationSetting.class);
						notificationSettings.add(setting);
					}
					
					// The flag is cleared even on success, so later reads treat the stored
					// settings as stale.
					isUpToDate = false;
					callback.completed(true, notificationSettings, null);
		    	} 
		    	catch(JsonSyntaxException ex) {
		    		callback.completed(false, null, ex);
		    	}
		    }
		    
		    @Override
			public void onFailure(Throwable error) {
		    	callback.completed(false, null, error);
		    }				    
		});		
	}

	/**
	 * Only the settings-modified action clears the flag; any other action changes nothing.
	 */
	@Override
	protected void notificationReceived(Context context, Intent notification) {
		//Check for UserSettingsModifiedNotification
		if (notification.getAction().equals("com.velvano.notifications.UserSettingsModifiedNotification")) {
			isUpToDate = false;
		}
	}
}
