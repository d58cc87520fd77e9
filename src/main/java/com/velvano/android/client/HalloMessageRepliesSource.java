/*
 * Fetches and posts replies for one parent message against the HTTP API, using the session's
 * shared AsyncHttpClient and Gson. Each load method builds a URL from the parent's id and paging
 * or date arguments, issues an asynchronous GET, unwraps one named JSON object or array from the
 * body, and hands the result to the callback as completed(success, result, error). Successful
 * reply loads set the inherited isUpToDate flag. Posting a reply, or receiving a delete, like,
 * unlike or reply broadcast, clears it, so callers can tell when a reload is due. The skinny
 * variants differ by sending a versioned Accept header and reading differently named payload keys.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.PagedFeed;
import com.velvano.entity.PagedLikers;
import com.velvano.entity.PagedWorldReplies;
import com.velvano.entity.WorldMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HalloMessageRepliesSource extends HalloClientSource {
	/**
	 * The message whose replies, likers and ancestry are requested; its id goes into each request,
	 * either as a path segment or as the parentId form field.
	 */
	private WorldMessage parentMessage;

	public HalloMessageRepliesSource(WorldMessage newMessage, HalloClientSession newSession, Context newContext) {
		super(newSession, newContext);
		parentMessage = newMessage;
	}
	
	/**
	 * Requests up to pageSize replies posted between the two dates. Both dates go out as epoch
	 * milliseconds from getTime(), so a start one second after the epoch becomes startDate=1000.
	 * The start index is fixed at 0, so this returns the first page of that window.
	 */
	public void loadReplies(Date startDate, Date endDate, Long pageSize, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/replies/between-dates/";
		url += "?startIndex=0&pageSize=" + pageSize;
		url += "&startDate=" + startDate.getTime();
		url += "&endDate=" + endDate.getTime();

		AsyncHttpClient cl = this.appSession.getClient();

		cl.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					// Unwraps the pagedReplies object from the top-level body; a body that is not
					// valid JSON raises JsonSyntaxException and is reported as a failure below.
					JsonObject repliesElement = (JsonObject)((JsonObject)parser.parse(response)).get("pagedReplies");
					PagedFeed replies = gson.fromJson(repliesElement, PagedFeed.class);
					// The flag is set only after the body has been decoded, so a malformed reply
					// leaves the previous state in place; the callback then runs and sees it
					// already true.
					isUpToDate = true;
					callback.completed(true, replies, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				// Network or HTTP errors pass the throwable through with a null result; the
				// response text is not forwarded.
				callback.completed(false, null, call);
			}
		});
	}
	
	/**
	 * Same payload and parsing as loadReplies, but paged by a numeric start index instead of a
	 * date window, e.g. startIndex 20 and pageSize 10 send ?startIndex=20&pageSize=10.
	 */
	public void loadRepliesIndexedLong(Long startIndex, Long pageSize, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/replies/";
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;

		AsyncHttpClient cl = this.appSession.getClient();

		cl.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					JsonObject repliesElement = (JsonObject)((JsonObject)parser.parse(response)).get("pagedReplies");
					PagedFeed replies = gson.fromJson(repliesElement, PagedFeed.class);
					isUpToDate = true;
					callback.completed(true, replies, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, null, call);
			}
		});
		
	}
	
	/**
	 * The start index is a String and is concatenated into the query as given, without URL
	 * encoding. The request asks for the v1.1.0 media type through the Accept header and decodes
	 * into PagedWorldReplies rather than PagedFeed.
	 */
	public void loadSkinnyRepliesStringIndex(String startIndex, Long pageSize, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/replies/";
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;

		AsyncHttpClient cl = this.appSession.getClient();

		Header apiHeader = new BasicHeader("Accept","application/vnd.hallo.api-v1.1.0+json");
		Header[] headerList = {apiHeader};
		// This overload takes a Context (null here), the URL, a header array, request params
		// (none) and the handler; the header array carries only the versioned Accept value.
		cl.get(null, url, headerList, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					JsonObject pagedObject = (JsonObject)((JsonObject)parser.parse(response)).get("pagedReplies");
					PagedWorldReplies replies = gson.fromJson(pagedObject, PagedWorldReplies.class);
					isUpToDate = true;
					callback.completed(true, replies, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, null, call);
			}
		});
		
	}
	
	/**
	 * Reads the grouped replies endpoint. The payload key is pagedGroupedReplies, so parsing
	 * differs from the ungrouped loaders, which read pagedReplies.
	 */
	public void loadGroupedReplies(String startIndex, Long pageSize, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/replies/grouped/";
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;

		AsyncHttpClient cl = this.appSession.getClient();

		cl.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					JsonObject pagedObject = (JsonObject)((JsonObject)parser.parse(response)).get("pagedGroupedReplies");
					PagedWorldReplies replies = gson.fromJson(pagedObject, PagedWorldReplies.class);
					isUpToDate = true;
					callback.completed(true, replies, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, null, call);
			}
		});
		
	}
	
	/**
	 * Combines the grouped endpoint with the versioned Accept header and reads
	 * skinnyPagedGroupedReplies. A body lacking that key gives a null JsonObject, which Gson
	 * decodes to a null result that is still reported as success.
	 */
	public void loadSkinnyGroupedReplies(String startIndex, Long pageSize, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/replies/grouped/";
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;

		AsyncHttpClient cl = this.appSession.getClient();

		Header apiHeader = new BasicHeader("Accept","application/vnd.hallo.api-v1.1.0+json");
		Header[] headerList = {apiHeader};
		cl.get(null, url, headerList, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					JsonObject pagedObject = (JsonObject)((JsonObject)parser.parse(response)).get("skinnyPagedGroupedReplies");
					PagedWorldReplies replies = gson.fromJson(pagedObject, PagedWorldReplies.class);
					isUpToDate = true;
					callback.completed(true, replies, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, null, call);
			}
		});
		
	}
	
	/**
	 * Pages through users who liked the parent message; both paging values are strings pasted into
	 * the query. This never touches isUpToDate, and on failure it passes the raw response text as
	 * the result so the caller can inspect the server's error body.
	 */
	public void loadLikers(String startIndex, String pageSize, HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/likers/";
		url += "?startIndex=" + startIndex + "&pageSize=" + pageSize;

		AsyncHttpClient cl = this.appSession.getClient();

		cl.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					JsonObject pagedObject = (JsonObject)((JsonObject)parser.parse(response)).get("pagedLikers");
					PagedLikers likers = gson.fromJson(pagedObject, PagedLikers.class);
					callback.completed(true, likers, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, response, call);
			}
		});
		
	}

	@Override
	protected void notificationReceived(Context context, Intent intent) {
		if (intent.getAction().equals("com.velvano.notifications.MessageDeletedNotification")) {
			isUpToDate = false;
		}
		else if (intent.getAction().equals("com.velvano.notifications.WorldMessageLikedNotification")) {
			isUpToDate = false;
		}
		else if (intent.getAction().equals("com.velvano.notifications.WorldMessageUnlikedNotification")) {
			isUpToDate = false;
		}
		else if (intent.getAction().equals("com.velvano.notifications.WorldMessageReplyNotification")) {
			isUpToDate = false;
		}
	}
	
	/**
	 * Fetches the chain of messages above the parent. Each element of the messageAncestry array is
	 * decoded into a WorldMessage, keeping the server's order, and an empty array yields an empty
	 * list. Ancestry loads report success without changing isUpToDate.
	 */
	public void loadAncestry(HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/ancestry/";

		AsyncHttpClient cl = this.appSession.getClient();

		cl.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();	

					JsonObject returnObject = (JsonObject)parser.parse(response);
					JsonArray ancestryList = returnObject.getAsJsonArray("messageAncestry");

					List<WorldMessage> worldMessages = new ArrayList<WorldMessage>();

					for (int i = 0; i < ancestryList.size(); i++) {
						JsonElement ancestryElement = ancestryList.get(i);
						JsonObject je = (JsonObject)ancestryElement;
						worldMessages.add(gson.fromJson(je, WorldMessage.class));
					}
					
					callback.completed(true, worldMessages, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}

			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, response, call);
			}
		});
		
	}
	
	/**
	 * Same as loadAncestry, except that it sends the versioned Accept header and reads the
	 * skinnyMessageAncestry array.
	 */
	public void loadSkinnyAncestry(HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/messages/" + parentMessage.getId() + "/ancestry/";

		AsyncHttpClient cl = this.appSession.getClient();
		
		Header apiHeader = new BasicHeader("Accept","application/vnd.hallo.api-v1.1.0+json");
		Header[] headerList = {apiHeader};
		cl.get(null, url, headerList, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					Gson gson = appSession.getGson();
					JsonParser parser = new JsonParser();					
					JsonObject returnedObject = (JsonObject)parser.parse(response);
					JsonArray ancestryList = (JsonArray)returnedObject.getAsJsonArray("skinnyMessageAncestry");

					List<WorldMessage> worldMessages = new ArrayList<WorldMessage>();

					for (int i = 0; i < ancestryList.size(); i++) {
						JsonElement ancestryElement = ancestryList.get(i);
						JsonObject je = (JsonObject)ancestryElement;
						worldMessages.add(gson.fromJson(je, WorldMessage.class));
					}
					
					callback.completed(true, worldMessages, null);
				}
				catch (JsonSyntaxException ex) {
					callback.completed(false, null, ex);
				}
			}
			
			@Override
			public void onFailure(Throwable call, String response) {
				callback.completed(false, response, call);
			}
		});
		
	}

	/**
	 * Uploads a recorded reply as multipart form data to the world send endpoint, linking it to
	 * the parent through parentId. The duration and parent id become strings by concatenation with
	 * an empty string, so a duration of 4200 is sent as "4200".
	 */
	public void postReplyMessage(File soundFile, Long duration, String snippet, HalloClientCallback callback) throws Exception {
		String url = Settings.getInstance().getAPIUrl() + "/messages/world/send/";

		AsyncHttpClient cl = this.appSession.getClient();
		
		Gson gson = appSession.getGson();

		FileInputStream fis = null;

		try {
			// The file is opened before anything is sent, so a missing or unreadable file throws
			// FileNotFoundException out of this method and no request is made.
			fis = new FileInputStream(soundFile);
			RequestParams params = new RequestParams();
			// The stream is sent under the field soundFile, with the file's own name and
			// audio/3gpp as its content type.
			params.put("soundFile", fis, soundFile.getName(), "audio/3gpp");
			params.put("duration", "" + duration);
			params.put("snippet", snippet);
			params.put("parentId", "" + parentMessage.getId());

			cl.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						JsonParser parser = new JsonParser();					
						JsonObject returnedObject = (JsonObject)parser.parse(response);
						JsonObject messageObject = (JsonObject)returnedObject.get("message");
						WorldMessage message = gson.fromJson(messageObject, WorldMessage.class);
						// A new reply changes the reply list, so the loaded state is marked stale
						// before the caller hears of success.
						isUpToDate = false;

						callback.completed(true, message, null);
						
						// The reply broadcast goes out after the callback, and any source whose
						// notificationReceived handles this action marks itself stale. The message
						// extra is the literal string "message", not the decoded entity.
						LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
						Intent newMessageNotification = new Intent("com.velvano.notifications.WorldMessageReplyNotification");
						newMessageNotification.putExtra("message", "message");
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

	
	
}
