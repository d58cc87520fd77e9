package com.velvano.android.newclient;

import android.content.Context;
import android.content.Intent;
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
import com.velvano.entity.Group;
import com.velvano.entity.GroupAudioMessage;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.GroupTextMessage;
import com.velvano.entity.PagedGroupConversation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Client for the group message endpoints, the group twin of HalloOneToOneConversationProvider.
 * Every call is asynchronous and answers through the callback. Server errors are unwrapped from
 * the "error" key into an APIError. Posts and deletes that succeed also send a
 * GroupConversationModifiedNotification carrying the group id as "recipientId".
 */
public class HalloGroupConversationProvider extends HalloThinClientSource {

	@Inject
	public HalloGroupConversationProvider(final Context appContext, final HalloClientSession appSession) {
		super(appContext, appSession);
	}

	public void loadMessageForMessageId(final String messageId, final HalloGenericCallback<GroupMessage> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + messageId + "/";

		AsyncHttpClient client = appSession.getClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject messageJson = (JsonObject) ((JsonObject) parser.parse(response)).get("message");
					callback.onSuccess(appSession.getGson().fromJson(messageJson, GroupMessage.class));
				} catch (JsonSyntaxException ex) {
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				reportFailure(callback, error, content);
			}
		});
	}

	/**
	 * One page of the group's messages, read in the v1.1.0 form as OneToOne's loadMessages does.
	 */
	public void loadMessages(final Long groupId, Long startIndex, Long pageSize, final HalloGenericCallback<PagedGroupConversation> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/conversations/group/" + groupId + "/?startIndex=" + startIndex + "&pageSize=" + pageSize;

		AsyncHttpClient client = appSession.getClient();
		Header[] hs = new Header[]{new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json")};
		client.get(null, url, hs, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject pagedJson = (JsonObject) ((JsonObject) parser.parse(response)).get("skinnyPagedConversation");
					callback.onSuccess(appSession.getGson().fromJson(pagedJson, PagedGroupConversation.class));
				} catch (JsonSyntaxException ex) {
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				reportFailure(callback, error, content);
			}
		});
	}

	public void postTextMessage(final Group recipient, String textMessage, final HalloGenericCallback<GroupTextMessage> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/group/text/send/";

		RequestParams params = new RequestParams();
		params.put("text", textMessage);
		params.put("recipientId", "" + recipient.getId());

		appSession.getClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject messageJson = (JsonObject) ((JsonObject) parser.parse(response)).get("message");
					callback.onSuccess(appSession.getGson().fromJson(messageJson, GroupTextMessage.class));
					notifyConversationModified(recipient.getId());
				} catch (JsonSyntaxException ex) {
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				reportFailure(callback, error, content);
			}
		});
	}

	/**
	 * Sends the file as multipart part "soundFile" (audio/3gpp) to the group groupId. If the file
	 * cannot be opened, the exception reaches the caller and no request is made.
	 */
	public void postVoiceMessage(final Long groupId, File soundFile, int duration, final HalloGenericCallback<GroupAudioMessage> callback) throws Exception {
		postSoundFile(groupId, soundFile, duration, callback);
	}

	/**
	 * Re-sends a failed message from the cache file "o" + id + ".tmp" to the message's group.
	 */
	public void postErrorVoiceMessage(final GroupAudioMessage m, final HalloGenericCallback<GroupAudioMessage> callback) throws Exception {
		File soundFile = new File(appContext.getCacheDir(), "o" + m.getId() + ".tmp");
		postSoundFile(m.getRecipient().getId(), soundFile, m.getDuration(), callback);
	}

	private void postSoundFile(final Long groupId, File soundFile, int duration, final HalloGenericCallback<GroupAudioMessage> callback) throws Exception {
		String url = Settings.getInstance().getAPIUrl() + "/messages/group/send/";

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(soundFile);
			RequestParams params = new RequestParams();
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
			params.put("duration", "" + duration);
			params.put("recipientId", "" + groupId);

			appSession.getClient().post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JsonParser parser = new JsonParser();
						JsonObject messageJson = (JsonObject) ((JsonObject) parser.parse(response)).get("message");
						callback.onSuccess(appSession.getGson().fromJson(messageJson, GroupAudioMessage.class));
						notifyConversationModified(groupId);
					} catch (JsonSyntaxException ex) {
						callback.onFailure(null, ex);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					reportFailure(callback, error, content);
				}
			});
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public void deleteMessage(final GroupMessage message, final HalloGenericCallback<GroupMessage> callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/delete/";

		appSession.getClient().post(url, new RequestParams(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject messageJson = (JsonObject) ((JsonObject) parser.parse(response)).get("message");
					callback.onSuccess(appSession.getGson().fromJson(messageJson, GroupMessage.class));
					notifyConversationModified(message.getRecipient().getId());
				} catch (JsonSyntaxException ex) {
					callback.onFailure(null, ex);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				reportFailure(callback, error, content);
			}
		});
	}

	private void notifyConversationModified(Long groupId) {
		Intent broadcastIntent = new Intent("com.velvano.notifications.GroupConversationModifiedNotification");
		broadcastIntent.putExtra("recipientId", groupId);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcastIntent);
	}

	/**
	 * A body of the form {"error": {...}} becomes an APIError; a body that is not JSON gives a null
	 * APIError and the parse exception.
	 */
	private void reportFailure(HalloGenericCallback<?> callback, Throwable error, String content) {
		if (content != null) {
			try {
				JsonParser parser = new JsonParser();
				JsonObject errorJson = (JsonObject) ((JsonObject) parser.parse(content)).get("error");
				Gson gson = appSession.getGson();
				callback.onFailure(gson.fromJson(errorJson, APIError.class), error);
			} catch (JsonSyntaxException j) {
				callback.onFailure(null, j);
			} catch (ClassCastException j) {
				callback.onFailure(null, error);
			}
		} else {
			callback.onFailure(null, error);
		}
	}
}
