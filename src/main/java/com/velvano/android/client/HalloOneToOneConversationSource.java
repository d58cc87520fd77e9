/*
 * Loads and sends one-to-one messages for a single conversation, identified by its recipient,
 * through the session's shared HTTP client and Gson. Load methods issue asynchronous GETs and
 * decode named JSON objects. Send and delete methods post form data and, on success, report to the
 * callback and then broadcast local intents describing the change. notificationReceived clears the
 * inherited isUpToDate flag on any conversations-modified broadcast, and on a conversation
 * broadcast for this recipient that carries no date or a date newer than the conversation's own.
 * As a result, the broadcasts sent here also mark other sources for the same recipient stale.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.CursorEntity;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneAudioMessage;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.PagedConversation;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

public class HalloOneToOneConversationSource extends HalloClientSource {
	/**
	 * The conversation whose recipient supplies the conversation URL, the recipient form field and
	 * the recipientId extra, and whose most recent activity date is the reference for staleness
	 * checks.
	 */
	protected OneToOneConversation conversation;
	
	public HalloOneToOneConversationSource(OneToOneConversation newConversation, HalloClientSession newSession, Context newContext) {
		super(newSession, newContext);
		conversation = newConversation;
	}
	
	@Override
	protected void notificationReceived(Context context, Intent intent) {
		if (intent.getAction().equals("com.velvano.notifications.One2OneConversationModifiedNotification")) {
			// Defaults to 0 when the intent carries no recipientId extra.
			Long recipientId = intent.getLongExtra("recipientId", 0);
			if (recipientId.equals(conversation.getRecipient().getId())) {
				// With a date extra, the flag is cleared only for strictly newer activity: an
				// intent date one second after the conversation's date marks it stale, while an
				// equal or older date leaves it unchanged. Without the extra, any change for this
				// recipient counts.
				if (intent.hasExtra("mostRecentActivityDate")) {
					Date mostRecentActivityDate = (Date)intent.getSerializableExtra("mostRecentActivityDate");
					if (mostRecentActivityDate.after(conversation.getMostRecentActivityDate()))
						isUpToDate = false;
				}
				else {
					isUpToDate = false;
				}
			}
		}
		else if (intent.getAction().equals("com.velvano.notifications.ConversationsModifiedNotification")) {
			// A change to the conversation list as a whole marks this conversation stale, whoever
			// the recipient is.
			isUpToDate = false;
		}
	}

	/**
	 * Fetches one message by id from the general messages endpoint and decodes its message object
	 * as a OneToOneMessage. It clears isUpToDate rather than setting it, so fetching a single
	 * message leaves the paged list marked for reload.
	 */
	public void loadMessageForMessageId(String messageId, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + messageId + "/";
		AsyncHttpClient cl = this.appSession.getClient();
		
		cl.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();
					JsonObject conversationsElement = (JsonObject)((JsonObject)parser.parse(response)).get("message");
					// This local named conversation shadows the field; inside this handler the
					// name refers to the fetched message.
					OneToOneMessage conversation = gson.fromJson(conversationsElement, OneToOneMessage.class);

					isUpToDate = false;
					
					callback.completed(true, conversation, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call) {
				// Failures pass only the throwable, with a null result.
				callback.completed(false, null, call);
			}
		});
	}

	
	/**
	 * Pages the conversation with this recipient. When the recipient's id is User.InvalidHalloId,
	 * no request is made and an empty page is delivered instead.
	 */
	public void loadMessages(Long startIndex, Long pageSize, HalloClientCallback callback) {
		if (conversation.getRecipient().getId() != User.InvalidHalloId) {
			String url = Settings.getInstance().getAPIUrl() + "/conversations/one-to-one/" + conversation.getRecipient().getId();
			url += "/?startIndex=" + startIndex + "&pageSize=" + pageSize;
	
			AsyncHttpClient cl = this.appSession.getClient();
			cl.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						Gson gson = appSession.getGson();
						JsonParser parser = new JsonParser();
						JsonObject conversationsElement = (JsonObject)((JsonObject)parser.parse(response)).get("pagedConversation");
						// The local PagedConversation shadows the conversation field, so the field
						// cannot be reached by that name inside this handler.
						PagedConversation conversation = gson.fromJson(conversationsElement, PagedConversation.class);
	
						// A successful page load is where this source counts as current again.
						isUpToDate = true;
						
						callback.completed(true, conversation, null);
					}
					catch (JsonSyntaxException ex) {
						callback.completed(false, null, ex);
					}
				}
	
				@Override
				public void onFailure(Throwable call) {
					callback.completed(false, null, call);
				}
			});
		}
		else {
			// we don't have a recipient so we'll pull up an empty list
			Handler handler = new Handler(Looper.getMainLooper());
			// The empty result is posted to the main looper, so the callback runs on the main
			// thread after loadMessages returns rather than inside this call.
			handler.post(new Runnable() {
				@Override
				public void run() {
					PagedConversation fakePagedConversation = new PagedConversation();
					CursorEntity fakeCursor = new CursorEntity();
					// A cursor with current index, next index and estimated results all 0, plus an
					// empty result list, lets callers handle this like any page that has no
					// messages.
					fakeCursor.setCurrentIndex(0l);
					fakeCursor.setEstimatedNumberOfResults(0l);
					fakeCursor.setNextIndex(0l);
					
					fakePagedConversation.setResults(new ArrayList<Message>());
					fakePagedConversation.setCursor(fakeCursor);
						
					callback.completed(true, fakePagedConversation, null);
				}
			});
		}
	}

	/**
	 * Uploads a new voice message to this conversation's recipient as multipart form data; the
	 * recipient travels as its full JSON text from toJSON(), not just its id. A missing or
	 * unreadable sound file throws from the FileInputStream constructor before any request is
	 * sent.
	 */
	public void postVoiceMessage(File soundFile, Long duration, final HalloClientCallback callback) throws Exception {
		String url = Settings.getInstance().getAPIUrl() + "/messages/one-to-one/send/";

		AsyncHttpClient cl = this.appSession.getClient();
		
		final Gson gson = appSession.getGson();

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(soundFile);
			RequestParams params = new RequestParams();
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
			params.put("duration", "" + duration);
			params.put("recipient", conversation.getRecipient().toJSON().toString());
			
			cl.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JsonParser parser = new JsonParser();					
						JsonObject returnedObject = (JsonObject)parser.parse(response);
						JsonObject messageObject = (JsonObject)returnedObject.get("message");
						Message message = gson.fromJson(messageObject, Message.class);
						isUpToDate = false;

						callback.completed(true, message, null);
						
						LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
						// This broadcast carries the recipient id without a date, so
						// notificationReceived for the same recipient marks a source stale
						// unconditionally.
						Intent newMessageNotification = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
						newMessageNotification.putExtra("recipientId", conversation.getRecipient().getId());
						broadcaster.sendBroadcast(newMessageNotification);

					}
					catch (JsonSyntaxException ex) {
						callback.completed(false, null, ex);
					}
				}
				@Override
				public void onFailure(Throwable error, String responseString) {
					// When the server sent a body, its error object is decoded into an APIError
					// and passed as the result alongside the throwable. A body that is not JSON,
					// or is JSON but not an object, makes the parse or the JsonObject cast fail,
					// and that falls back to a null result.
					if (responseString != null) {
						try {
							JsonParser parser = new JsonParser();					
							JsonObject returnedObject = (JsonObject)parser.parse(responseString);
							JsonObject userJSON = (JsonObject)returnedObject.get("error");
							APIError apiError = appSession.getGson().fromJson(userJSON, APIError.class);
							
							callback.completed(false, apiError, error);
						}
						catch (JsonSyntaxException ex) {
							callback.completed(false, null, error);
						}
						catch (ClassCastException ex) {
							callback.completed(false, null, error);
						}
					}
					else {
						callback.completed(false, null, error);
					}
				}
			});
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Sends the audio of an existing message m. The audio is read from the app cache file named
	 * "o" plus the message id plus ".tmp" (e.g. o57.tmp for id 57), and the duration stored on the
	 * message is used. Unlike postVoiceMessage, its failure handler passes only the throwable and
	 * never decodes an APIError.
	 */
	public void postErrorVoiceMessage(final OneToOneAudioMessage m, final HalloClientCallback callback) throws Exception {
		File soundFile = new File(appContext.getCacheDir(), "o" + m.getId() + ".tmp");
		int duration = m.getDuration();
		
		String url = Settings.getInstance().getAPIUrl() + "/messages/one-to-one/send/";
		
		AsyncHttpClient cl = this.appSession.getClient();
		
		final Gson gson = appSession.getGson();

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(soundFile);
			RequestParams params = new RequestParams();
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
			params.put("duration", "" + duration);
			params.put("recipient", conversation.getRecipient().toJSON().toString());
			
			cl.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JsonParser parser = new JsonParser();					
						JsonObject returnedObject = (JsonObject)parser.parse(response);
						JsonObject messageObject = (JsonObject)returnedObject.get("message");
						Message message = gson.fromJson(messageObject, Message.class);
						isUpToDate = false;

						callback.completed(true, message, null);
						
						LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
						Intent newMessageNotification = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
						newMessageNotification.putExtra("recipientId", conversation.getRecipient().getId());
						broadcaster.sendBroadcast(newMessageNotification);

					}
					catch (JsonSyntaxException ex) {
						callback.completed(false, null, ex);
					}
				}
				@Override
				public void onFailure(Throwable error) {
					callback.completed(false, null, error);
				}
			});
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Asks the server to delete a message by posting an empty form to its delete endpoint; the
	 * message object in the response is decoded and returned.
	 */
	public void deleteMessage(Message m, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + m.getId() + "/delete/";

		
		AsyncHttpClient cl = this.appSession.getClient();
		
		RequestParams params = new RequestParams();

		cl.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();

					JsonParser parser = new JsonParser();					
					JsonObject returnedObject = (JsonObject)parser.parse(response);
					JsonObject messageObject = (JsonObject)returnedObject.get("message");
					Message message = gson.fromJson(messageObject, Message.class);
					isUpToDate = false;

					callback.completed(true, message, null);
					
					// Two broadcasts follow the callback: first the conversation-modified intent
					// for this recipient, then MessageDeleted carrying the decoded message.
					// notificationReceived in this class and in HalloMessageRepliesSource treats
					// these actions as making loaded data stale.
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
					Intent newMessageNotification = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
					newMessageNotification.putExtra("recipientId", conversation.getRecipient().getId());
					broadcaster.sendBroadcast(newMessageNotification);
					newMessageNotification = new Intent("com.velvano.notifications.MessageDeletedNotification");
					newMessageNotification.putExtra("message", message);
					broadcaster.sendBroadcast(newMessageNotification);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			@Override
			public void onFailure(Throwable error) {
				callback.completed(false, null, error);
			}
		});


	}
	
}
