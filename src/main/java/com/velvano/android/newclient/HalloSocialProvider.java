/*
 * Loads the signed-in user's social connections in two forms: a full list read from
 * "socialConnections", and a reduced list read from "skinnySocialConnections" that is requested
 * with a versioned Accept header. Both methods call the same endpoint asynchronously through the
 * session's client. They parse successful bodies with the injected JsonParser field and map the
 * array to a List of SocialConnection through a TypeToken. Failure bodies are decoded, when
 * possible, from their "error" member into an APIError, or else the transport error alone is
 * passed on.
 */
package com.velvano.android.newclient;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloThinClientSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.SocialConnection;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HalloSocialProvider extends HalloThinClientSource {

	/**
	 * Only the success handlers use this injected parser; the failure handlers declare a local
	 * parser with the same name that shadows it.
	 */
	@Inject private JsonParser parser;

	@Inject
	public HalloSocialProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	};
	
	public void getSocialConnections(final HalloGenericCallback<List<SocialConnection>> callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/user/me/social-connections/";
		
		AsyncHttpClient client = appSession.getClient();

		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				try
				{
					
					// The body must be an object whose "socialConnections" member is an array,
					// e.g. {"socialConnections":[...]}.
					JsonArray socialConnections = parser.parse(result).getAsJsonObject().getAsJsonArray("socialConnections");
					
					// The anonymous TypeToken subclass keeps the generic element type at runtime,
					// so Gson builds SocialConnection items rather than untyped maps.
					Type t = new TypeToken<List<SocialConnection>>(){}.getType();
					List<SocialConnection> scList = appSession.getGson().fromJson(socialConnections, t);

					callback.onSuccess(scList);
				}
				catch (JsonSyntaxException ex) {
				
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String result) {
				if(result != null)
				{
					try
					{
						JsonParser parser = new JsonParser();
				    	JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(result)).get("error");
				    	APIError r = appSession.getGson().fromJson(userJSON, APIError.class);
				    	callback.onFailure(r, error);
					}
					catch(JsonSyntaxException j)
					{
						callback.onFailure(null, j);
					}
					catch(ClassCastException c)
					{
						// A body that parses but lacks an object-valued "error" reports the
						// original transport error with no APIError.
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
	
	/**
	 * Calls the same URL as getSocialConnections but asks for the reduced representation; the
	 * results still map to SocialConnection, so fields absent from that representation are left at
	 * their defaults.
	 */
	public void getSkinnySocialConnections(final HalloGenericCallback<List<SocialConnection>> callback)
	{
		String url = Settings.getInstance().getAPIUrl() + "/user/me/social-connections/";
		
		AsyncHttpClient client = appSession.getClient();
		Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
		Header[] hs = new Header[]{h};
		
		// This overload takes explicit headers; context and params are null because the request
		// needs neither.
		client.get(null, url, hs, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				try
				{
					
					// The reduced response names its array "skinnySocialConnections", so this key
					// must match the media type requested above.
					JsonArray socialConnections = parser.parse(result).getAsJsonObject().getAsJsonArray("skinnySocialConnections");
					
					Type t = new TypeToken<List<SocialConnection>>(){}.getType();
					List<SocialConnection> scList = appSession.getGson().fromJson(socialConnections, t);

					callback.onSuccess(scList);
				}
				catch (JsonSyntaxException ex) {
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String result) {
				if(result != null)
				{
					try
					{
						JsonParser parser = new JsonParser();
				    	JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(result)).get("error");
				    	APIError r = appSession.getGson().fromJson(userJSON, APIError.class);
				    	callback.onFailure(r, error);
					}
					catch(JsonSyntaxException j)
					{
						callback.onFailure(null, j);
					}
					catch(ClassCastException c)
					{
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
