/*
 * Wraps the server's connection-request endpoints for the session user: loading paged incoming
 * requests, sending a request, approving, denying and removing a connection. Each method builds a
 * URL from the configured API base, sends the call through the session's shared AsyncHttpClient
 * and answers once through HalloClientCallback.completed(success, result, error). Successful
 * change calls clear the inherited isUpToDate flag and then post local broadcasts naming the
 * session user and the target. Only a successful load sets the flag. notificationReceived clears
 * it when any of four connection broadcasts arrives, so those broadcasts also mark this source
 * stale.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.ConnectionRequest;
import com.velvano.entity.PagedConnectionRequests;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HalloUserConnectionsSource extends HalloClientSource {	
	public HalloUserConnectionsSource(HalloClientSession session, Context context) {
		super(session, context);
	}
	
	/**
	 * Fetches one page of requests and returns it as a PagedConnectionRequests; the method returns
	 * at once and the result arrives later through the callback.
	 */
	public void loadMyConnectionRequests(Long startIndex, Long pageSize, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/me/connection-requests/";
		// With startIndex 0 and pageSize 20, the URL ends with
		// connection-requests/?startIndex=0&pageSize=20; a null argument is concatenated as the
		// text null.
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;
		
		AsyncHttpClient httpClient = appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		Gson gson = appSession.getGson();
			    	JsonParser parser = new JsonParser();
					// The body must be a JSON object whose pagedConnectionRequests member holds
					// the page; Gson then maps only that member.
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject pagedConnectionRequests = (JsonObject) jsonObject.get("pagedConnectionRequests");
					PagedConnectionRequests connectionRequests = gson.fromJson(pagedConnectionRequests, PagedConnectionRequests.class);
					
					// Only a successful load marks the source current; the change methods and
					// notificationReceived clear this flag again.
					isUpToDate = true;
					callback.completed(true, connectionRequests, null);
		    	} 
		    	catch(JsonSyntaxException ex) {
		    		// A body Gson cannot parse is reported as a failure with no result.
		    		callback.completed(false, null, ex);
		    	}
		    }
		    
		    @Override
			public void onFailure(Throwable ex, String response) {
		    	// Transport or HTTP errors pass the throwable on and drop the response text.
		    	callback.completed(false, null, ex);
		    }
		});				
	}
	
	/**
	 * Posts a connection request to targetUser, whose id goes into the path; the phone number and
	 * email address travel as form fields, and the created ConnectionRequest is the result.
	 */
	public void makeConnectionRequest(final User targetUser, String phoneNumber, String emailAddress, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/" + targetUser.getId() + "/connect/";	
		AsyncHttpClient httpClient = appSession.getClient();
		
		RequestParams params = new RequestParams();
		params.put("phoneNumber", phoneNumber);
		params.put("emailAddress", emailAddress);
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		Gson gson = appSession.getGson();
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject connectionRequestObject = (JsonObject) jsonObject.get("connectionRequest");
					ConnectionRequest connectionRequest = gson.fromJson(connectionRequestObject, ConnectionRequest.class);
					
					// Clears the flag because the set of pending requests has changed.
					isUpToDate = false;
					// The callback runs before either broadcast is sent, so the caller gets its
					// result before local receivers hear of the change.
					callback.completed(true, connectionRequest, null);		
					
					//Send UserConnectionRequest
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
					Intent connectionRequestIntent = new Intent("com.velvano.notifications.UserConnectionRequestNotification");
					// Both the session user and the target are attached as extras, so receivers
					// learn who asked whom without another request.
					connectionRequestIntent.putExtra("user", appSession.getSessionUser());
					connectionRequestIntent.putExtra("target", targetUser);
					broadcaster.sendBroadcast(connectionRequestIntent);
					
					//Send HalloSocialConnectionsChanged
					Intent socialChangedIntent = new Intent("com.velvano.notifications.HalloSocialConnectionsChangedNotification");
					// A second, extra-free broadcast follows, announcing a change to the social
					// connections as a whole.
					broadcaster.sendBroadcast(socialChangedIntent);
					
		    	} 
		    	catch(JsonSyntaxException ex) {
		    		callback.completed(false, null, ex);
		    	}
		    }
		    
		    @Override
			public void onFailure(Throwable ex, String response) {
		    	// Unlike the other failure handlers in this class, this one passes the raw
		    	// response text as the result next to the throwable.
		    	callback.completed(false, response, ex);
		    }				    
		});		
	}
	
	/**
	 * Approves targetUser's pending request; the success path mirrors makeConnectionRequest,
	 * sending the approved broadcast and then the social-connections-changed broadcast.
	 */
	public void approveConnectionRequest(final User targetUser, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/me/connection-requests/" + targetUser.getId() + "/approve/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.post(url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		Gson gson = appSession.getGson();
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject connectionRequestObject = (JsonObject) jsonObject.get("connectionRequest");
					ConnectionRequest connectionRequest = gson.fromJson(connectionRequestObject, ConnectionRequest.class);
					
					isUpToDate = false;
					callback.completed(true, connectionRequest, null);	
					
					//Send UserConnectionRequestApproved
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
					Intent intent = new Intent("com.velvano.notifications.UserConnectionRequestApprovedNotification");
					intent.putExtra("user", appSession.getSessionUser());
					intent.putExtra("target", targetUser);
					broadcaster.sendBroadcast(intent);
					
					//Send HalloSocialConnectionsChanged
					Intent socialChangedIntent = new Intent("com.velvano.notifications.HalloSocialConnectionsChangedNotification");
					broadcaster.sendBroadcast(socialChangedIntent);
					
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
	 * Denies targetUser's pending request and returns the updated ConnectionRequest; only the
	 * denied broadcast is sent on success.
	 */
	public void denyConnectionRequest(final User targetUser, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/me/connection-requests/" + targetUser.getId() + "/deny/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.post(url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
		    	try {
		    		Gson gson = appSession.getGson();
			    	JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject) parser.parse(content);
					JsonObject connectionRequestObject = (JsonObject) jsonObject.get("connectionRequest");
					ConnectionRequest connectionRequest = gson.fromJson(connectionRequestObject, ConnectionRequest.class);
					
					isUpToDate = false;
					callback.completed(true, connectionRequest, null);	
					
					//Send UserConnectionRequestDenied
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
					Intent intent = new Intent("com.velvano.notifications.UserConnectionRequestDeniedNotification");
					intent.putExtra("user", appSession.getSessionUser());
					intent.putExtra("target", targetUser);
					broadcaster.sendBroadcast(intent);
					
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
	 * Removes an existing connection; the response body is not read, so any success status yields
	 * Boolean true as the result, followed by the disconnected broadcast.
	 */
	public void disconnectFromUser(final User targetUser, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/" + "user/me/connections/" + targetUser.getId() + "/delete/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.post(url, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String content) {
				isUpToDate = false;
				callback.completed(true, new Boolean(true), null);	
				LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
				Intent intent = new Intent("com.velvano.notifications.UserConnectionDisconnectedNotification");
				intent.putExtra("user", appSession.getSessionUser());
				intent.putExtra("target", targetUser);
				broadcaster.sendBroadcast(intent);
		    }
		    
		    @Override
			public void onFailure(Throwable ex, String response) {
		    	callback.completed(false, null, ex);
		    }				    
		});		
	}

	/**
	 * Compares the intent's action with four connection actions; any match clears isUpToDate, and
	 * other actions change nothing.
	 */
	@Override
	protected void notificationReceived(Context context, Intent notification) {
		//Check for UserConnectionRequestNotification
		if (notification.getAction().equals("com.velvano.notifications.UserConnectionRequestNotification")) {
			isUpToDate = false;
		}
		//Check for UserConnectionRequestApprovedNotification
		else if (notification.getAction().equals("com.velvano.notifications.UserConnectionRequestApprovedNotification")) {
			isUpToDate = false;
		}
		//Check for UserConnectionRequestDeniedNotification
		else if (notification.getAction().equals("com.velvano.notifications.UserConnectionRequestDeniedNotification")) {
			isUpToDate = false;
		}
		//Check for UserConnectionDisconnectedNotification
		else if (notification.getAction().equals("com.velvano.notifications.UserConnectionDisconnectedNotification")) {
			isUpToDate = false;
		}
	}
}
