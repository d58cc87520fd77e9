/*
 * Drives the one-to-one messaging endpoints: fetching a single message, paging through a
 * conversation with a user, sending text or voice messages, resending a cached voice message and
 * deleting a message. Each call runs asynchronously through the session's AsyncHttpClient. A
 * success body is unwrapped from one named top-level member and mapped to an entity with the
 * session's Gson. A failure body is decoded, when possible, from its "error" member into an
 * APIError. After the callback, sends, resends and deletes broadcast a local conversation-modified
 * intent carrying the recipient id, and a delete also broadcasts the deleted message itself. A
 * user with the invalid id gets an empty page without any network call.
 */
package com.velvano.android.newclient;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import com.velvano.entity.CursorEntity;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.OneToOneTextMessage;
import com.velvano.entity.PagedOneToOneConversation;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HalloOneToOneConversationProvider extends HalloThinClientSource {

	@Inject
	public HalloOneToOneConversationProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	}
	
	/**
	 * The message id goes straight into the path, e.g. "m1" becomes ".../messages/m1/"; the result
	 * arrives only through the callback.
	 */
	public void loadMessageForMessageId(final String messageId, final HalloGenericCallback<OneToOneMessage> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/"+messageId+"/";
		
		final AsyncHttpClient client = appSession.getClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {		    
				try
				{
					Gson gson = appSession.getGson(); 	    
					JsonParser parser = new JsonParser();
					// Only the "message" member of the response object is mapped; the message's
					// concrete subtype depends on how the session's Gson handles OneToOneMessage.
					JsonObject messageJson = (JsonObject)((JsonObject)parser.parse(response)).get("message");
					OneToOneMessage message = gson.fromJson(messageJson, OneToOneMessage.class);
					callback.onSuccess(message);
				}
				catch(JsonSyntaxException ex)
				{
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if(content != null)
				{
					try
					{
					JsonParser parser = new JsonParser();
			    	JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(content)).get("error");
			    	APIError r = appSession.getGson().fromJson(userJSON, APIError.class);
			    	callback.onFailure(r, error);
					}
					catch(JsonSyntaxException j)
					{
						callback.onFailure(null, j);
					}
					catch(ClassCastException c)
					{
						// A body that is valid JSON but not shaped as {"error":{...}} reports the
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
	
	public void loadMessages(final User user, Long startIndex, Long pageSize, final HalloGenericCallback<PagedOneToOneConversation> callback) {
		// A null user id throws NullPointerException here; InvalidHalloId skips the request and
		// takes the empty-page branch below.
		if(!user.getId().equals(User.InvalidHalloId))
		{
			String urlString = Settings.getInstance().getAPIUrl() + "/conversations/one-to-one/"+user.getId();
			
			// The paging values are appended as text, so user id 42, start 0 and size 20 give
			// ".../one-to-one/42/?startIndex=0&pageSize=20"; a null Long becomes the literal
			// "null".
			urlString = urlString+"/?startIndex="+startIndex+"&pageSize="+pageSize;
			
			final AsyncHttpClient client = appSession.getClient();
			// This versioned Accept header selects the representation whose body carries
			// "skinnyPagedConversation" rather than a full conversation.
			Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
			Header[] hs = new Header[]{h};
			// This overload takes an explicit header array; the context and request params are
			// passed as null because the query is already in the URL.
			client.get(null, urlString, hs, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {		
					try
					{
						Gson gson = appSession.getGson(); 	    
						JsonParser parser = new JsonParser();
						// The page comes from the "skinnyPagedConversation" member, matching the
						// media type requested above.
						JsonObject pagedConversationJson = (JsonObject)((JsonObject)parser.parse(response)).get("skinnyPagedConversation");
						PagedOneToOneConversation pagedConversation = gson.fromJson(pagedConversationJson, PagedOneToOneConversation.class);
						callback.onSuccess(pagedConversation);
					}
					catch (JsonSyntaxException ex)
					{
						callback.onFailure(null, ex);
					}
					catch(Exception ex)
					{
						// Any other decoding error, such as a ClassCastException from an
						// unexpected shape, is also routed to onFailure with no APIError.
						callback.onFailure(null, ex);
					}
	     		 
				}

				@Override
				public void onFailure(Throwable error, String content) {
					if(content != null)
					{
						try
						{
							JsonParser parser = new JsonParser();
							JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(content)).get("error");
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
		else
		{
			// A user without a valid id gets an empty conversation on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run()
				{
					// The cursor sets current, next and estimated count to 0, so a pager sees zero
					// results and no further page.
					PagedOneToOneConversation fakePagedConversation = new PagedOneToOneConversation();
					CursorEntity fakeCursor = new CursorEntity();
					fakeCursor.setCurrentIndex(0L);
					fakeCursor.setEstimatedNumberOfResults(0L);
					fakeCursor.setNextIndex(0L);
					
					// An empty list rather than null, so callers can iterate the results without a
					// null check.
					fakePagedConversation.setResults(new ArrayList<OneToOneMessage>());
					fakePagedConversation.setCursor(fakeCursor);

					// Posting through the main looper keeps delivery asynchronous and on the main
					// thread, matching how the network path reports results.
					callback.onSuccess(fakePagedConversation);
				}
			});
		}
	}

	
	/**
	 * The text and the recipient are sent as form fields, with the recipient serialized to a JSON
	 * string by its toJSON method.
	 */
	public void postTextMessage(final User recipient, String textMessage, final HalloGenericCallback<OneToOneTextMessage> callback) {
		String urlString = Settings.getInstance().getAPIUrl() + "/messages/one-to-one/text/send/";
		
		final AsyncHttpClient client = appSession.getClient();
		final Gson gson = appSession.getGson();
	    
		RequestParams params = new RequestParams();
        params.put("text", textMessage);
        params.put("recipient", recipient.toJSON().toString());
        
        client.post(urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
            
            	try
            	{   
            		JsonParser parser = new JsonParser();
            		JsonObject messageJson = (JsonObject)((JsonObject)parser.parse(response)).get("message");
            		OneToOneTextMessage msg = gson.fromJson(messageJson, OneToOneTextMessage.class);
            		// The callback runs before the broadcast, so listeners are notified only if
            		// the callback returns without throwing.
            		callback.onSuccess(msg);
            		
		            // Notify local listeners that the conversation with this recipient changed.
		            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
		            // Receivers match this action string exactly, and they get only the recipient
		            // id, not the new message.
		            Intent broadcastIntent = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
		            broadcastIntent.putExtra("recipientId", recipient.getId());
		            broadcaster.sendBroadcast(broadcastIntent);            		
            	}
            	catch(JsonSyntaxException ex)
            	{
            		callback.onFailure(null, ex);
            	}
	    		 
            }

            @Override
            public void onFailure(Throwable error, String response) {
            	if(response != null)
            	{
            		try
            		{
		                JsonParser parser = new JsonParser();
		                JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(response)).get("error");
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

	/**
	 * The audio is streamed from the file as a multipart part typed audio/3gpp, alongside the
	 * duration and the JSON-serialized recipient.
	 */
	public void postVoiceMesage(final User recipient, File soundFile, int duration, final HalloGenericCallback<OneToOneAudioMessage> callback) throws Exception
	{
		String urlString = Settings.getInstance().getAPIUrl() + "/messages/one-to-one/send/";
		
		final AsyncHttpClient client = appSession.getClient();
		final Gson gson = appSession.getGson();
		
		FileInputStream fis = null;
		try
		{
			// A missing or unreadable file makes this throw before any request, and the exception
			// propagates to the caller through the declared throws clause.
			fis = new FileInputStream(soundFile);
			RequestParams params = new RequestParams();
	        params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
	        // Duration is sent as its decimal string, e.g. 12 becomes "12"; this method does not
	        // check its unit or range.
	        params.put("duration", ""+duration);
	        params.put("recipient", recipient.toJSON().toString());
	        
	        client.post(urlString, params, new AsyncHttpResponseHandler() {
	            @Override
	            public void onSuccess(String response) {
	            	try
	            	{     
	            		JsonParser parser = new JsonParser();
	            		JsonObject messageJson = (JsonObject)((JsonObject)parser.parse(response)).get("message");
	            		OneToOneAudioMessage msg = gson.fromJson(messageJson, OneToOneAudioMessage.class);
	            		callback.onSuccess(msg);
	            		
			            // Notify local listeners that the conversation with this recipient changed.
			            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
			            Intent broadcastIntent = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
			            broadcastIntent.putExtra("recipientId", recipient.getId());
			            broadcaster.sendBroadcast(broadcastIntent);  	            		
	            	}
	            	catch(JsonSyntaxException ex)
	            	{
	            		callback.onFailure(null, ex);
	            	}
		    		 
	            }

	            @Override
	            public void onFailure(Throwable error, String response) {
	            	if(response != null)
	            	{
	            		try
	            		{
			                JsonParser parser = new JsonParser();
			                JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(response)).get("error");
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
		finally
		{
			// If the file never opened, fis is null and the resulting NullPointerException is
			// swallowed here, so the caller still sees the original open failure.
			try { fis.close(); } catch(Exception e) {}			
		}
	}

	/**
	 * Resends a voice message from its cached audio file, reusing the duration and recipient
	 * stored on the message object.
	 */
	public void postErrorVoiceMessage(final OneToOneAudioMessage m, final HalloGenericCallback<OneToOneAudioMessage> callback) throws Exception
	{
		// The cache file name is built from the message id, so id 17 reads "o17.tmp" in the app
		// cache directory; it must still exist when this is called.
		File soundFile = new File(appContext.getCacheDir(), "o"+m.getId()+".tmp");
		int duration = m.getDuration();
		String urlString = Settings.getInstance().getAPIUrl() + "/messages/one-to-one/send/";
		
		final AsyncHttpClient client = appSession.getClient();
		final Gson gson = appSession.getGson();
		
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(soundFile);
			RequestParams params = new RequestParams();
	        params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
	        params.put("duration", ""+duration);
	        // Unlike the first send, the recipient comes from the message object rather than a
	        // separate argument.
	        params.put("recipient", m.getRecipient().toJSON().toString());
      
	        client.post(urlString, params, new AsyncHttpResponseHandler() {
	            @Override
	            public void onSuccess(String response) {
	            	try
	            	{     
	            		JsonParser parser = new JsonParser();
	            		JsonObject messageJson = (JsonObject)((JsonObject)parser.parse(response)).get("message");
	            		OneToOneAudioMessage msg = gson.fromJson(messageJson, OneToOneAudioMessage.class);
	            		callback.onSuccess(msg);
	            		
			            // Notify local listeners that the conversation with this recipient changed.
			            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
			            Intent broadcastIntent = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
			            // Here the recipient id is taken from the message returned by the server,
			            // not from the message passed in.
			            broadcastIntent.putExtra("recipientId", msg.getRecipient().getId());
			            broadcaster.sendBroadcast(broadcastIntent);  	
	            		
	            	}
	            	catch(JsonSyntaxException ex)
	            	{
	            		callback.onFailure(null, ex);
	            	}
	            }
	            
	            @Override
	            public void onFailure(Throwable error, String response) {
	            	if(response != null)
	            	{
	            		try
	            		{
			                JsonParser parser = new JsonParser();
			                JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(response)).get("error");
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
		finally
		{
			// Unlike the close in postVoiceMesage, this close has a null guard, and any exception
			// from close propagates to the caller.
			if (fis != null) { fis.close(); }
		}	
	}

	
	/**
	 * Deletion is a POST with an empty parameter set; the message id is carried only in the path.
	 */
	public void deleteMessage(final OneToOneMessage message, final HalloGenericCallback<OneToOneMessage> callback) {
		String urlString = Settings.getInstance().getAPIUrl() + "/messages/"+message.getId()+"/delete/";
		
		final AsyncHttpClient client = appSession.getClient();
	    
		RequestParams params = new RequestParams();
        
        client.post(urlString, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseString) {
            	try
            	{
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
    				// The server echoes the deleted message under "message", and that copy feeds
    				// both the callback and the broadcasts.
    				JsonObject messageJson = (JsonObject)((JsonObject)parser.parse(responseString)).get("message");
                    OneToOneMessage deletedMsg = gson.fromJson(messageJson, OneToOneMessage.class);
                    callback.onSuccess(deletedMsg);
                    
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
		            Intent broadcastIntent = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
		            // The recipient id for the conversation notice comes from the echoed message,
		            // so a null recipient there would throw after the callback has already
		            // succeeded.
		            broadcastIntent.putExtra("recipientId", deletedMsg.getRecipient().getId());
		            broadcaster.sendBroadcast(broadcastIntent);            

		            // A second, separate broadcast lets receivers that track individual messages
		            // react, distinct from the conversation-level notice above.
		            Intent deleteBroadcastIntet = new Intent("com.velvano.notifications.MessageDeletedNotification");
		            // The whole deleted message rides in the intent extra, so receivers need no
		            // further lookup to identify it.
		            deleteBroadcastIntet.putExtra("message", deletedMsg);
		            broadcaster.sendBroadcast(deleteBroadcastIntet);
            	}
            	catch(JsonSyntaxException ex)
            	{
            		callback.onFailure(null, ex);
            	}
	    		 
            }

            @Override
            public void onFailure(Throwable error, String content) {
            	if(content != null)
            	{
            		try
            		{
		                JsonParser parser = new JsonParser();
		                JsonObject userJSON = (JsonObject)((JsonObject)parser.parse(content)).get("error");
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
