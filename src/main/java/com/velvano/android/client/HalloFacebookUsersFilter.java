/*
 * Asks the API which of a set of Facebook user ids belong to registered users and returns them as
 * User objects. The ids are joined into one comma-separated form field and posted. The "users"
 * array in the reply is converted with the session's Gson and passed to the callback. The source
 * keeps no state, so its notification hook does nothing.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class HalloFacebookUsersFilter extends HalloClientSource {
	public HalloFacebookUsersFilter(HalloClientSession session, Context c) {
		super(session, c);
	}
	
	public void getHalloUsersForFacebookIds(Long[] facebookIds, final HalloClientCallback callback) 
	{
		String url = Settings.getInstance().getAPIUrl() + "/account/find-facebook-friends/";
		AsyncHttpClient myClient = appSession.getClient();
		// Joins via each element's toString. For example, {12, 34} becomes "12,34".
		String facebookIdString = TextUtils.join( "," , facebookIds );
		RequestParams params = new RequestParams();
		params.put("facebookIds", facebookIdString);
		
		myClient.post(url, params, new AsyncHttpResponseHandler() 
        {
            @Override
            public void onSuccess(String content) 
            {
            	try
        		{
            		Gson gson = appSession.getGson();
    				JsonParser parser = new JsonParser();
    		    		
    				JsonObject jsonResult = (JsonObject) parser.parse(content);		
    				// Every element of "users" must be a JSON object. An empty array gives success
    				// with an empty list.
    				JsonArray ja = (JsonArray) jsonResult.get("users"); 
    					
    				ArrayList<User> filteredUsers = new ArrayList<User>();
		    		for(int i = 0; i < ja.size(); i++)
		    		{
		    			JsonObject je = (JsonObject) ja.get(i);
		    			User user = gson.fromJson(je, User.class);
		    			filteredUsers.add(user);
		    		}
		    		
		    		callback.completed(true, filteredUsers, null);
        		} 
        		catch (JsonSyntaxException ex) 
        		{
        			callback.completed(false, null, ex);
        		}
            }
            
            @Override
            public void onFailure(Throwable ex, String response)
            {
        		// Unlike the conversation source, the server's response body is dropped and the
        		// payload is null.
        		callback.completed(false, null, ex);
            }
        });
	}

	/**
	 * Nothing is cached here, so there is nothing to invalidate.
	 */
	@Override
	protected void notificationReceived(Context context, Intent intent) {
	}
}
