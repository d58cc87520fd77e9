/*
 * Loads a user's feed one page at a time and tracks whether the cached copy is current.
 * loadFeedMessages calls the feed endpoint for the user given at construction, maps the pagedFeed
 * member to a PagedFeed, sets the inherited isUpToDate flag and answers through the callback.
 * notificationReceived clears that flag when a broadcast reports a deleted, liked, unliked, posted
 * or replied message.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HalloUserFeedMessagesSource extends HalloClientSource {	
	/**
	 * The user whose feed is loaded; set once in the constructor, and its id forms part of every
	 * request path.
	 */
	private User user;
	
	public HalloUserFeedMessagesSource(User user, HalloClientSession session, Context context) {
		super(session, context);
		this.user = user;
	}
	
	public void loadFeedMessages(Long startIndex, Long pageSize, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "feed/" + user.getId() + "/";
		// For a user with id 7, startIndex 0 and pageSize 25, the request goes to the
		// feed/7/?startIndex=0&pageSize=25 path under the API base.
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;
			
		AsyncHttpClient httpClient = appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		Gson gson = appSession.getGson();
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject userFeedMessages = (JsonObject) jsonObject.get("pagedFeed");
					PagedFeed pagedFeed = gson.fromJson(userFeedMessages, PagedFeed.class);
					
					// Success marks the feed current until one of the message broadcasts below
					// clears the flag.
					isUpToDate = true;
					callback.completed(true, pagedFeed, null);					
		    	} 
		    	catch(JsonSyntaxException ex) {
		    		callback.completed(false, null, ex);
		    	}
		    }
		    
		    @Override
			public void onFailure(Throwable ex, String response) {
		    	callback.completed(false, null, ex);
		    }
		});				
	}

	/**
	 * Any of five message actions marks the feed stale, because each of them can change what a
	 * page of the feed contains.
	 */
	@Override
	protected void notificationReceived(Context context, Intent notification) {
		//Check for MessageDeletedNotification
		if (notification.getAction().equals("com.velvano.notifications.MessageDeletedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessageLikedNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessageLikedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessageUnlikedNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessageUnlikedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessagePostedNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessagePostedNotification")) {
			isUpToDate = false;
		}
		//Check for WorldMessageReplyNotification
		else if (notification.getAction().equals("com.velvano.notifications.WorldMessageReplyNotification")) {
			isUpToDate = false;
		}
	}
}
