/*
 * Requests a page of suggested users from the REST API, optionally for onboarding, and passes the
 * decoded PagedUsers to the caller's callback through the session's HTTP client and Gson.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedUsers;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HalloSuggestedUsersSource extends HalloClientSource {

	public HalloSuggestedUsersSource(HalloClientSession session, Context context) {
		super(session, context);
	}
	
	public void loadSuggestedUsers(boolean forOnBoardingFlag,
			Long startIndex, Long pageSize, 
			final HalloClientCallback callback){

		//store the correct URL to make the request
		String url = Settings.getInstance().getAPIUrl() + "/user/suggested/";
		
		//append start and page size
		url = url + "?startIndex="+startIndex+"&pageSize="+pageSize;
		
		//add onboarding flag if it needs to be set
		if(forOnBoardingFlag){
			// Appended after the paging parameters, so it joins with & rather than starting the
			// query; with startIndex 0 and pageSize 10 the query ends
			// &pageSize=10&onboarding=true.
			url=url+"&onboarding=true";
		}
		
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject pagedUsersJSON = (JsonObject) ((JsonObject)parser.parse(content)).get("pagedSuggestedUsers");
					
					PagedUsers pagedUsers = gson.fromJson(pagedUsersJSON, PagedUsers.class);
					
					// The inherited freshness flag is set only after the response parses; a syntax
					// error reports failure and leaves the flag as it was.
					isUpToDate = true;
					callback.completed(true, pagedUsers, null);
					
				}
				catch(JsonSyntaxException ex){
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
	 * No broadcast affects this source, so notifications never reset its freshness.
	 */
	@Override
	protected void notificationReceived(Context context, Intent intent) {	}	
}
