/*
 * Fetches pages of the public message feed, either the popular or the most-recent list, and hands
 * each decoded PagedFeed to the caller's callback. Both loaders build a paged URL and send an
 * asynchronous GET with a versioned Accept header. On a response, each pulls out the
 * skinnyPagedFeed object and converts it with the session's Gson. Both stamp one shared load time,
 * isUpToDate measures its age, and a message-deleted broadcast clears it.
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HalloPopularMessagesSource extends HalloClientSource {

	/**
	 * Freshness window in milliseconds, compared against Date.getTime differences: 1800000 ms is
	 * 30 minutes.
	 */
	private static final Long popularMessagesExpiry = 1800000L;
	/**
	 * Null until a load succeeds, and null again after a deletion notice, which makes isUpToDate
	 * report false.
	 */
	private Date dateLoaded = null;
	
	public HalloPopularMessagesSource(HalloClientSession session, Context context) {
		super(session, context);
	}	
	
	@Override
	public boolean isUpToDate(){
		boolean isUpToDate = false;
		if(this.dateLoaded!=null){
			Date now = new Date();		
			// Strict less-than: a load 10 minutes ago gives 600000 < 1800000 and counts as fresh,
			// but one exactly 30 minutes old does not.
			if((now.getTime()-this.dateLoaded.getTime())<HalloPopularMessagesSource.popularMessagesExpiry){
				isUpToDate = true;
			}			
		}

		return isUpToDate;			
	}
	
	public void loadPopularMessages(Long startIndex,Long pageSize,
			final HalloClientCallback callback){	
		// Paging values are concatenated into the query, so startIndex 0 and pageSize 20 give
		// ?startIndex=0&pageSize=20, and a null Long appears as the text null.
		String url = Settings.getInstance().getAPIUrl() + "/feed/public/popular/";
		
		//append start and page size
		url = url + "?startIndex="+startIndex+"&pageSize="+pageSize;
		
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		
		Header h = new BasicHeader("Accept","application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = {h};
		httpClient.get(null, url, hs, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject pagedPopularMessages =(JsonObject) ((JsonObject)parser.parse(content)).get("skinnyPagedFeed");			
									
					PagedFeed pagedFeed = gson.fromJson(pagedPopularMessages, PagedFeed.class);
					// Stamped only after parsing succeeds, so a failed or unparseable response
					// leaves the earlier load time unchanged.
					dateLoaded = new Date();				
					callback.completed(true, pagedFeed, null);
									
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
	
	public void loadRecentMessages(Long startIndex,Long pageSize,
			final HalloClientCallback callback){
		
		String url = Settings.getInstance().getAPIUrl() + "/feed/public/most-recent/";
		
		//append start and page size
		url = url + "?startIndex="+startIndex+"&pageSize="+pageSize;
		
		//attempt to call the rest service and wait for a response
		AsyncHttpClient httpClient = appSession.getClient();
		
		Header h = new BasicHeader("Accept","application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = {h};
		
		httpClient.get(null, url, hs, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try{
					Gson gson = appSession.getGson();
					
					JsonParser parser = new JsonParser();
					JsonObject pagedPopularMessages =(JsonObject) ((JsonObject)parser.parse(content)).get("skinnyPagedFeed");			
									
					PagedFeed pagedFeed = gson.fromJson(pagedPopularMessages, PagedFeed.class);
					// The most-recent list stamps the same field, so loading it also makes
					// isUpToDate report fresh.
					dateLoaded = new Date();				
					callback.completed(true, pagedFeed, null);
									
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

	@Override
	protected void notificationReceived(Context context, Intent intent) 
	{				
		// Clearing the timestamp makes isUpToDate return false until the next successful load of
		// either list.
		if(intent.getAction().equals("com.velvano.notifications.MessageDeletedNotification"))
		{			
			//force a reload on the next request
			this.dateLoaded = null;
		}
	}
}
