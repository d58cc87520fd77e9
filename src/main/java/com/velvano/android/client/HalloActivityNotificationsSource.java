/*
 * Fetches one page of the account's recent activity and decodes the "pagedRecentActivities" object
 * of the response into PagedRecentActivities. The result goes to the caller through the callback's
 * completed method. A successful load sets the inherited isUpToDate flag, and any received
 * notification clears it again.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedRecentActivities;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HalloActivityNotificationsSource extends HalloClientSource {
	
	public HalloActivityNotificationsSource(HalloClientSession clientSession, Context appContext) {
		super(clientSession, appContext);
	}

	/**
	 * Paging values are appended as query parameters, so 0 and 20 give
	 * "?startIndex=0&pageSize=20".
	 */
	public void loadMyRecentActivityNotifications(Long startIndex, Long pageSize, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/recent-activity/";
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;
		
		AsyncHttpClient httpClient = this.appSession.getClient();
		
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					final Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonObject jsonResult = (JsonObject)parser.parse(content);
					JsonObject pagedRecentActivitiesJson = (JsonObject)jsonResult.get("pagedRecentActivities");
					
					PagedRecentActivities recentActivites = gson.fromJson(pagedRecentActivitiesJson, PagedRecentActivities.class);
					// The flag is set before the callback runs, so the callback already sees the
					// source as up to date.
					isUpToDate = true;
					callback.completed(true, recentActivites, null);
				} catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable ex, String content) {
				callback.completed(false, null, ex);
			}
		});
	}
	
	@Override
	protected void notificationReceived(Context context, Intent intent) {
		// Any notification marks the loaded data as stale.
		isUpToDate = false;
	}
}
