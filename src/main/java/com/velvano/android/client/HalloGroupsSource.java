/*
 * Loads the current user's groups and single groups, and creates groups from either an array of
 * users or a mixed list of users and contacts. Loads set the inherited isUpToDate flag true. A
 * successful create clears it and sends a GroupModifiedNotification carrying the new group, which
 * notificationReceived in this class also uses to clear the flag. Results and errors come back
 * through HalloClientCallback.completed(success, result, error).
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.Contact;
import com.velvano.entity.Group;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HalloGroupsSource extends HalloClientSource {
	public HalloGroupsSource(HalloClientSession session, Context context) {
		super(session, context);
	}
	
	/**
	 * On success the callback receives an ArrayList<Group> built element by element from the
	 * reply's "groups" array. An empty array gives an empty list and still counts as a success.
	 */
	public void loadMyGroups(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/groups/mine/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.get(url,new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
            	try {
            		Gson gson = appSession.getGson();
            		JsonParser parser = new JsonParser();
            		JsonObject responseObject = (JsonObject) parser.parse(content);
            		JsonArray ja = (JsonArray) responseObject.get("groups");
            		
            		ArrayList<Group> allMyGroups = new ArrayList<Group>();
            		
            		for(int i = 0; i < ja.size(); i++) {
                    	// Each element must be a JSON object; the cast does not check this first.
                    	JsonObject je = (JsonObject)ja.get(i);
                    	Group group = gson.fromJson(je, Group.class);
                    	allMyGroups.add(group);
                    }
            		
            		isUpToDate = true;
            		callback.completed(true,allMyGroups,null);
            	} catch (JsonSyntaxException ex) {
            		callback.completed(false,null,ex);
            	}
			}
			
			// The response body is ignored here; only the throwable reaches the callback.
			public void onFailure(Throwable ex, String response) {
				callback.completed(false,null,ex);
			}
		});
	}
	
	/**
	 * Loads one group by id from the reply's "group" object. A success sets isUpToDate true, just
	 * as loading the full list does.
	 */
	public void loadGroup(String groupId, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/";
		AsyncHttpClient httpClient = appSession.getClient();
		
		httpClient.get(url,new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
            	try {
            		Gson gson = appSession.getGson();
            		JsonParser parser = new JsonParser();
            		JsonObject responseObject = (JsonObject) parser.parse(content);
            		JsonObject groupJSON = (JsonObject) responseObject.get("group");
            		
            		
            		Group group = gson.fromJson(groupJSON, Group.class);
            		isUpToDate = true;
            		callback.completed(true,group,null);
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
	 * Sends the group name plus a "members" parameter holding a JSON string of the form
	 * {"members":[...]}, where each entry comes from User.toJSON(). An empty array sends an empty
	 * member list.
	 */
	public void createHalloGroup(String groupName, User[] memberArray, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/groups/create/for-android/";
		AsyncHttpClient httpClient = appSession.getClient();
		RequestParams params = new RequestParams();
		params.put("name", groupName);
		JSONArray members = new JSONArray();
		
		for (User user : memberArray) {
			JSONObject member = user.toJSON();
			members.put(member);
		}
		
		JSONObject groupObj = new JSONObject();
		
		try {
			groupObj.put("members", members);
		} catch (JSONException e) {
			callback.completed(false,null,e);
		}
		
		params.put("members", groupObj.toString());
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				try {
            		Gson gson = appSession.getGson();
            		JsonParser parser = new JsonParser();
            		JsonObject responseObject = (JsonObject) parser.parse(content);
            		JsonObject groupJSON = (JsonObject) responseObject.get("group");
            		
            		Group group = gson.fromJson(groupJSON, Group.class);
            		// The flag is cleared before the callback and the broadcast; the broadcast
            		// clears it again through notificationReceived.
            		isUpToDate = false;
            		callback.completed(true,group,null);
            		
            		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
	            	Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
	            	broadcastIntent.putExtra("group", group);
					broadcaster.sendBroadcast(broadcastIntent);
            	} catch (JsonSyntaxException ex) {
            		callback.completed(false,null,ex);
            	}
			}
			
			public void onFailure(Throwable ex, String response) {
				// On failure the result slot holds the raw response body, not a parsed APIError as
				// in the mixed-member overload.
				callback.completed(false,response,ex);
			}
		});
	}
	
	/**
	 * Works like the array overload, but only User and Contact entries become members, each
	 * through its own toJSON(). Entries of any other type, including null, are skipped without
	 * error.
	 */
	public void createHalloGroup(String groupName, ArrayList<Object> mixedMembers, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/groups/create/for-android/";
		AsyncHttpClient httpClient = appSession.getClient();
		RequestParams params = new RequestParams();
		params.put("name", groupName);
		JSONArray members = new JSONArray();
		
		for (Object member : mixedMembers) {
			
			if (member instanceof User) {
				members.put(((User)member).toJSON());
			} else if (member instanceof Contact) {
				members.put(((Contact)member).toJSON());
			}
		}
		
		JSONObject groupObj = new JSONObject();
		
		try {
			groupObj.put("members", members);
		} catch (JSONException e) {
			callback.completed(false,null,e);
		}
		
		params.put("members", groupObj.toString());
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				try {
            		Gson gson = appSession.getGson();
            		JsonParser parser = new JsonParser();
            		JsonObject responseObject = (JsonObject) parser.parse(content);
            		JsonObject groupJSON = (JsonObject) responseObject.get("group");
            		
            		Group group = gson.fromJson(groupJSON, Group.class);
            		isUpToDate = false;
            		callback.completed(true,group,null);
            		
            		LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
	            	Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
	            	broadcastIntent.putExtra("group", group);
					broadcaster.sendBroadcast(broadcastIntent);
            	} catch (JsonSyntaxException ex) {
            		callback.completed(false,null,ex);
            	}
			}
			
			// The caller reads the result as an APIError: the body's "error", or null when it has none.
			public void onFailure(Throwable ex, String response) {
				APIError apiError = null;
				// Any exception while reading the error, such as a null body or a body that is not
				// a JSON object, also leaves apiError null.
				try {
					JsonObject errorJSON = (JsonObject) ((JsonObject) new JsonParser().parse(response)).get("error");
					apiError = appSession.getGson().fromJson(errorJSON, APIError.class);
				} catch (Exception e) {
				}
				callback.completed(false,apiError,ex);
			}
		});
	}
	
	/**
	 * Any GroupModifiedNotification marks the group list stale, whichever group it carries.
	 */
	@Override
    protected void notificationReceived(Context context, Intent intent) {
    	if (intent.getAction().equals("com.velvano.notifications.GroupModifiedNotification")) {
    		isUpToDate = false;
    	}
    }
}
