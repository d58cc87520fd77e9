/*
 * Loads one user's liked messages a page at a time and marks itself stale when a like, unlike or
 * deletion broadcast arrives. Results come back through HalloClientCallback.completed as a
 * PagedMessageLikes.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedMessageLikes;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HalloLikedMessagesSource extends HalloClientSource {
	
	/**
	 * The user whose likes are listed; only its id is used, to build the URL.
	 */
	private User user;
	
	public HalloLikedMessagesSource(User user, HalloClientSession session, Context context) {
		super(session,context);
		this.user = user;
	}
	
	public void loadLikedMessages(Long startIndex, Long pageSize, final HalloClientCallback callback) {
		// For user 5 with startIndex 0 and pageSize 25 this gives
		// ".../user/5/likes/?startIndex=0&pageSize=25".
		String url = Settings.getInstance().getAPIUrl() + "/user/" + user.getId() + "/likes/?startIndex=" + startIndex + "&pageSize=" + pageSize;
        AsyncHttpClient httpClient = appSession.getClient();
        
        httpClient.get(url, new AsyncHttpResponseHandler() {
        	public void onSuccess(String content) {
        		try {
        			Gson gson = appSession.getGson();
        			
        			JsonParser parser = new JsonParser();
        			JsonObject responseObject = (JsonObject) parser.parse(content);
        			JsonObject pagedMessageLikes = (JsonObject) responseObject.get("pagedMessageLikes");
        			PagedMessageLikes messageLikes = gson.fromJson(pagedMessageLikes, PagedMessageLikes.class);
        			// Only a reply that parses fully marks the source as current.
        			isUpToDate = true;
        			callback.completed(true, messageLikes,null);
    			} catch (JsonSyntaxException ex) {
    				callback.completed(false,null,ex);
    			}
        	}
        	
        	public void onFailure(Throwable ex, String response) {
        		callback.completed(false,null,ex);
        	} 
        });
    }
	
	/**
	 * Each of the three actions marks the source stale, whatever user or message the broadcast
	 * concerns.
	 */
	@Override
	protected void notificationReceived(Context context, Intent intent) {
		if (intent.getAction().equals("com.velvano.notifications.WorldMessageLikedNotification")) {
			isUpToDate = false;
		} else if (intent.getAction().equals("com.velvano.notifications.WorldMessageUnlikedNotification")) {
			isUpToDate = false;
		} else if (intent.getAction().equals("com.velvano.notifications.MessageDeletedNotification")) {
			isUpToDate = false;
		}
	}
}
