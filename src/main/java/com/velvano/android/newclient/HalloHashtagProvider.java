/*
 * Fetches one page of messages tagged with a given hashtag and hands the decoded page to a
 * caller-supplied callback. The HTTP client, Gson instance and context all come from the inherited
 * HalloThinClientSource session. The request runs asynchronously, so results arrive only through
 * the callback. A success body is unwrapped from its "messages" member. A failure body is decoded,
 * when possible, from its "error" member into an APIError.
 */
package com.velvano.android.newclient;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloThinClientSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.PagedWorldMessages;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HalloHashtagProvider extends HalloThinClientSource {

	@Inject
	public HalloHashtagProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	}
	
	/**
	 * The hashtag is concatenated into the path as given; for example "cats" yields
	 * ".../search/tags/cats/".
	 */
	public void getPagedTags(Long index, String limit, final String hashtag, final HalloGenericCallback<PagedWorldMessages> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/search/tags/"+hashtag+"/";
	    
	    final AsyncHttpClient client = appSession.getClient();
	    RequestParams params = new RequestParams();
	    // A null index throws NullPointerException here, before any request is sent.
	    params.put("startIndex", index.toString());
	    params.put("pageSize", limit);
	    client.get(url, params, new AsyncHttpResponseHandler() {
		      @Override
		      public void onSuccess(String response) {
		    	Gson gson = appSession.getGson();
		    	try
		    	{
		    		JsonParser parser = new JsonParser();
		    		// The body must be a JSON object holding a "messages" object, e.g.
		    		// {"messages":{...}}; only that inner object is mapped to PagedWorldMessages.
		    		JsonObject messageJson = (JsonObject)((JsonObject)parser.parse(response)).get("messages");
				    PagedWorldMessages worldMessages = gson.fromJson(messageJson, PagedWorldMessages.class);
				    callback.onSuccess(worldMessages);
		    	}
		    	catch(JsonSyntaxException ex)
		    	{
		    		// A null APIError tells the callback that the server supplied no structured
		    		// error, only the exception.
		    		callback.onFailure(null, ex);
		    	}
		      }
		      
		      @Override
		      public void onFailure(Throwable error, String content) {
			    	// With no response body there is nothing to decode, so only the transport
			    	// error is forwarded.
			    	if(content != null)
			    	{
			    		try
			    		{
					    	JsonParser parser = new JsonParser();
					    	JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(content)).get("error");
					    	APIError r = appSession.getGson().fromJson(userJSON, APIError.class);
					    	callback.onFailure(r, error);
			    		}
			    		catch(JsonSyntaxException ex)
			    		{
			    			callback.onFailure(null, ex);
			    		}
			    		catch(ClassCastException c)
			    		{
			    			// A body that parses but is not an object, or whose "error" member is
			    			// not an object, falls back to the original transport error.
			    			callback.onFailure(null, error);
			    		}
			    	}
			    	else
			    	{
			    		callback.onFailure(null, error);
			    	}
		      }
	    });
	}

}
