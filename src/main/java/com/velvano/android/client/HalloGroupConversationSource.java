/*
 * Wraps the server API for one group conversation: it loads pages of messages, fetches a single
 * message, uploads voice messages (a new recording or a cached file from an earlier message) and
 * deletes messages. Each method sends an asynchronous request through the session's
 * AsyncHttpClient, parses the reply with Gson and reports through callback.completed(success,
 * result, error). The inherited isUpToDate flag is set true only by a successful page load and
 * cleared by single-message fetches, deletions and matching broadcasts. Uploads and deletions send
 * local broadcasts, which notificationReceived here and in the other sources turn back into
 * isUpToDate changes.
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
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Message;
import com.velvano.entity.PagedConversation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class HalloGroupConversationSource extends HalloClientSource {
	
	/**
	 * The recipient id builds every group URL and the recipientId request parameter, and it
	 * filters broadcasts in notificationReceived. Its mostRecentActivityDate decides whether a
	 * dated broadcast makes this source stale.
	 */
	protected GroupConversation conversation;
	
	public HalloGroupConversationSource(GroupConversation conversation,HalloClientSession session, Context context) {
		super(session,context);
		this.conversation = conversation;
	}
	
	/**
	 * Requests one page, for example startIndex 40 and pageSize 20 for recipient 7, giving
	 * ".../conversations/group/7/?startIndex=40&pageSize=20". On success the callback receives the
	 * PagedConversation read from the reply's "pagedConversation" object.
	 */
	public void loadMessages(Long startIndex, Long pageSize, final HalloClientCallback callback) {
        String url = Settings.getInstance().getAPIUrl() + "/conversations/group/" + conversation.getRecipient().getId() + "/";
        url +="?startIndex=" + startIndex + "&pageSize=" + pageSize;
        AsyncHttpClient httpClient = appSession.getClient();
        
        httpClient.get(url, new AsyncHttpResponseHandler() {
        	public void onSuccess(String content) {
        		try {
        			Gson gson = appSession.getGson();
        			
        			JsonParser parser = new JsonParser();
        			// Only a JsonSyntaxException becomes a failed callback; other exceptions, such
        			// as a failed cast when the reply is not a JSON object, are not caught here.
        			JsonObject responseObject = (JsonObject) parser.parse(content);
        			JsonObject pagedConversationJson = (JsonObject) responseObject.get("pagedConversation");
        			PagedConversation pagedConversation = gson.fromJson(pagedConversationJson, PagedConversation.class);
        			// The flag is set before the callback runs, so code the callback starts
        			// already sees this source as current.
        			isUpToDate = true;
        			callback.completed(true, pagedConversation,null);
    			} catch (JsonSyntaxException ex) {
    				callback.completed(false,null,ex);
    			}
        	}
        	
        	public void onFailure(Throwable error) {
        		callback.completed(false,null,error);
        	}
        });
    };
    
    /**
     * Fetches one message from the generic message endpoint and reads it as a GroupMessage. A
     * success also clears isUpToDate, so the next check treats the loaded page as stale.
     */
    public void loadMessageForMessageId(String messageId, final HalloClientCallback callback) {
    	String url = Settings.getInstance().getAPIUrl() + "/messages/" + messageId + "/";
    	AsyncHttpClient httpClient = appSession.getClient();
    	
    	httpClient.get(url, new AsyncHttpResponseHandler() {
    		public void onSuccess (String content) {
    			try {
    				Gson gson = appSession.getGson();
    				
    				JsonParser parser = new JsonParser();
        			JsonObject responseObject = (JsonObject) parser.parse(content);
        			JsonObject messageJson = (JsonObject) responseObject.get("message");
        			GroupMessage message = gson.fromJson(messageJson, GroupMessage.class);
        			
        			isUpToDate = false;
        			callback.completed(true, message, null);
    			} catch (JsonSyntaxException ex) {
    				callback.completed(false,null,ex);
    			}
    		}
    		
    		public void onFailure(Throwable error) {
    			callback.completed(false,null,error);
    		}
    	});
    }
    
    /**
     * Uploads a recording as a multipart form: the file goes in as "audio/3gpp" under its own
     * name, and duration and recipientId go in as strings. A missing file throws
     * FileNotFoundException to the caller before any request is made, and the finally block closes
     * the stream once post returns.
     */
    public void postVoiceMessage(File soundFile, Long duration, final HalloClientCallback callback) throws Exception {
    	String url = Settings.getInstance().getAPIUrl() + "/messages/group/send/";
    	AsyncHttpClient httpClient = appSession.getClient();
    	final Gson gson = appSession.getGson();
    	
    	FileInputStream fis = null;
    	try {
    		 fis = new FileInputStream(soundFile);
    	
	    	RequestParams params = new RequestParams();
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
			params.put("duration", "" + duration);
			
			params.put("recipientId", "" + conversation.getRecipient().getId());
			
			httpClient.post(url, params, new AsyncHttpResponseHandler() {
				public void onSuccess(String content) {
					try {
						JsonParser parser = new JsonParser();
	        			JsonObject responseObject = (JsonObject) parser.parse(content);
	        			JsonObject messageJson = (JsonObject) responseObject.get("message");
						// The reply is read as a plain Message, not a GroupMessage.
						Message message = gson.fromJson(messageJson, Message.class);
						callback.completed(true, message, null);
					} catch (JsonSyntaxException ex) {
						callback.completed(false,null,ex);
					}
					
					// This broadcast runs after the callback, whether the response parsed or not.
					// It carries the recipientId extra, so notificationReceived in this class can
					// match it to this group.
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
	            	Intent broadcastIntent = new Intent("com.velvano.notifications.GroupConversationModifiedNotification");
	            	broadcastIntent.putExtra("recipientId", conversation.getRecipient().getId());
	            	broadcaster.sendBroadcast(broadcastIntent);
				}
				
				// No broadcast is sent on failure, so other listeners keep their state.
				public void onFailure(Throwable error) {
					callback.completed(false,null,error);
				}
			});
    	} finally {
    	    if (fis != null) {
    	        fis.close();
    	    }
    	}
    }
    
    /**
     * Re-sends an earlier message's audio from the cache directory, where the file is named "o"
     * plus the message id plus ".tmp" (id 42 gives "o42.tmp"). It uses the same endpoint and
     * parameters as postVoiceMessage, but a success sends no broadcast.
     */
    public void postErrorVoiceMessage(GroupAudioMessage m, final HalloClientCallback callback) throws Exception {
    	
    	File soundFile = new File(appContext.getCacheDir(),"o" + m.getId() + ".tmp");
		// The duration sent is the one stored on the message, not one measured from the file.
		int duration = m.getDuration(); 
		
		String url = Settings.getInstance().getAPIUrl() + "/messages/group/send/";
    	AsyncHttpClient httpClient = appSession.getClient();
    	final Gson gson = appSession.getGson();
    	
    	FileInputStream fis = null;
    	try {
    		 fis = new FileInputStream(soundFile);
    	
	    	RequestParams params = new RequestParams();
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
			params.put("duration", "" + duration);
			
			params.put("recipientId", "" + conversation.getRecipient().getId());
			
			httpClient.post(url, params, new AsyncHttpResponseHandler() {
				public void onSuccess(String content) {
					try {
						JsonParser parser = new JsonParser();
	        			JsonObject responseObject = (JsonObject) parser.parse(content);
	        			JsonObject messageJson = (JsonObject) responseObject.get("message");
						Message message = gson.fromJson(messageJson, Message.class);
						callback.completed(true, message, null);
					} catch (JsonSyntaxException ex) {
						callback.completed(false,null,ex);
					}
				}
				
				public void onFailure(Throwable error) {
					callback.completed(false,null,error);
				}
			});
    	} finally {
    	    if (fis != null) {
    	        fis.close();
    	    }
    	}
    }
    
    /**
     * Posts an empty form to the message's delete endpoint. On success it clears isUpToDate, calls
     * back with the message the server returned, and then sends two broadcasts: one marks this
     * group's conversation as modified and one announces the deleted message.
     */
    public void deleteMessage(final Message message, final HalloClientCallback callback) {
    	String url = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/delete/";
    	AsyncHttpClient httpClient = appSession.getClient();
    	
    	RequestParams params = new RequestParams();
    	httpClient.post(url, params, new AsyncHttpResponseHandler() {
    		public void onSuccess(String content) {
    			try {
    				Gson gson = appSession.getGson();
    				
    				JsonParser parser = new JsonParser();
        			JsonObject responseObject = (JsonObject) parser.parse(content);
        			JsonObject messageJson = (JsonObject) responseObject.get("message");
        			// This local variable hides the parameter, so the callback and the deletion
        			// broadcast carry the server's copy, not the object passed in.
        			Message message = gson.fromJson(messageJson, Message.class);
        			
        			isUpToDate = false;
        			callback.completed(true, message, null);
        			
        			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
        			Intent broadcastIntent = new Intent("com.velvano.notifications.GroupConversationModifiedNotification");
        			broadcastIntent.putExtra("recipientId", conversation.getRecipient().getId());
					broadcaster.sendBroadcast(broadcastIntent);
					
					Intent intent = new Intent("com.velvano.notifications.MessageDeletedNotification");
	                intent.putExtra("message", message);
	                broadcaster.sendBroadcast(intent);
					
    			} catch (JsonSyntaxException ex) {
    				callback.completed(false,null,ex);
    			}
    		}
    		
    		public void onFailure(Throwable error) {
    			callback.completed(false,null,error);
    		}
    	});
    }
    
    /**
     * For a group-modified broadcast, only a matching recipientId counts; a broadcast without that
     * extra reads as 0. With a mostRecentActivityDate extra, the source turns stale only if that
     * date is strictly later than the conversation's date, so an equal date changes nothing.
     * Without the date, as in the upload broadcast, it always turns stale. Any
     * ConversationsModifiedNotification marks it stale.
     */
    @Override
    protected void notificationReceived(Context context, Intent intent) {
    	if (intent.getAction().equals("com.velvano.notifications.GroupConversationModifiedNotification")) {
    		Long recipientId = intent.getLongExtra("recipientId", 0);
    		if (recipientId.equals(conversation.getRecipient().getId())) {
    			if (intent.hasExtra("mostRecentActivityDate")) {
	    			Date date = (Date) intent.getSerializableExtra("mostRecentActivityDate");
	    			if (date.after(conversation.getMostRecentActivityDate()) ) {
	    				isUpToDate = false;
	    			}
    			} else {
    				isUpToDate = false;
    			}
    		}
    	} else if (intent.getAction().equals("com.velvano.notifications.ConversationsModifiedNotification")) {
    		isUpToDate = false;
    	}
    }
}
