/*
 * Searches users by a text query through a form POST to the user search endpoint and returns a
 * PagedUsers page. Two overloads build the same request: one always asks for the first fifty
 * results, the other takes the start index and page size as strings. Both parse the pagedUsers
 * member, set the inherited isUpToDate flag and answer once through the callback.
 * notificationReceived clears the flag when the user subscribes to or unsubscribes from someone.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedUsers;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HalloUserSearchSource extends HalloClientSource {	
	public HalloUserSearchSource(HalloClientSession session, Context context) {
		super(session, context);
	}
		
	/**
	 * Convenience overload that always fetches the first page of at most fifty matches for the
	 * query.
	 */
	public void findUsersForQuery(String searchQuery, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/search/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		RequestParams params = new RequestParams();
		params.put("searchQuery", searchQuery);
		// Paging values are sent as form strings, so start index 0 and page size 50 reach the
		// server as the texts 0 and 50.
		params.put("startIndex", "0");
		params.put("pageSize", "50");
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {	    		
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject pagedUsers = (JsonObject) jsonObject.get("pagedUsers");
					PagedUsers users = appSession.getGson().fromJson(pagedUsers, PagedUsers.class);
					
					// A successful search marks the results current; subscription broadcasts can
					// clear this again.
					isUpToDate = true;
					callback.completed(true, users, null);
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
	 * Same request as the overload above, except that the caller chooses the page; for example,
	 * startIndex 50 and pageSize 50 request the second block of fifty.
	 */
	public void findUsersForQuery(String searchQuery, String startIndex, String pageSize, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/search/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		RequestParams params = new RequestParams();
		params.put("searchQuery", searchQuery);
		// The strings are passed through as given, so any check that they are numbers is left to
		// the server.
		params.put("startIndex", startIndex);
		params.put("pageSize", pageSize);
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {	    		
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject pagedUsers = (JsonObject) jsonObject.get("pagedUsers");
					PagedUsers users = appSession.getGson().fromJson(pagedUsers, PagedUsers.class);
					
					isUpToDate = true;
					callback.completed(true, users, null);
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
	 * Subscribing or unsubscribing clears the flag; these actions can change what stored search
	 * results show for a user, and other actions are ignored.
	 */
	@Override
	protected void notificationReceived(Context context, Intent notification) {
		//Check for SubscribedToUserNotification
		if (notification.getAction().equals("com.velvano.notifications.SubscribedToUserNotification")) {
			isUpToDate = false;
		}
		//Check for UnsubscribedFromUserNotification
		else if (notification.getAction().equals("com.velvano.notifications.UnsubscribedFromUserNotification")) {
			isUpToDate = false;
		}
	}
}
