/*
 * Loads the current user's world feed for a date window from the API, in two variants that differ
 * in the Accept header sent and the response key they unwrap. Both build a query with startIndex
 * fixed at 0, the given page size and the start and end dates as epoch milliseconds. They issue an
 * asynchronous GET through the session's shared client and report through completed(success,
 * result, error). A successful parse sets the inherited isUpToDate flag to true, and
 * notificationReceived sets it back to false when one of the listed subscription or world-message
 * actions arrives.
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

public class HalloWorldFeedSource extends HalloClientSource {

    public HalloWorldFeedSource(HalloClientSession appSession, Context appContext) {
        super(appSession, appContext);

    }

    /**
     * Fetches only the first page of the window. Both dates must be non-null because getTime() is
     * called on them, and a null pageSize is written as the text "null". Example: pageSize 20 with
     * dates at 1000 and 2000 ms gives
     * ".../feed/mine/between-dates/?startIndex=0&pageSize=20&startDate=1000&endDate=2000".
     */
    public void loadMyFullWorldFeedMessages(Date startDate, Date endDate, Long pageSize, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/feed/mine/between-dates/";
        u += "?startIndex=0&pageSize=" + pageSize;
        u += "&startDate=" + startDate.getTime();
        u += "&endDate=" + endDate.getTime();

        AsyncHttpClient client = appSession.getClient();
        client.get(u, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {
                    // deserialize and pass to callback
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    // The casts expect the body to be a JSON object that holds a "pagedFeed"
                    // object. Only JsonSyntaxException is caught, so a body of another JSON shape
                    // raises ClassCastException instead of reaching the callback.
                    JsonObject o = (JsonObject) parser.parse(jsonObject);
                    o = (JsonObject) o.get("pagedFeed");
                    PagedFeed found = gson.fromJson(o, PagedFeed.class);
                    // The flag is set only after deserialization succeeded, so a failed parse
                    // leaves it unchanged.
                    isUpToDate = true;
                    callback.completed(true, found, null);

                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }

            }

            @Override
            public void onFailure(Throwable ex, String jsonObject) {
                callback.completed(false, null, ex);
            }

        });
    }

    public void loadMyWorldFeedMessages(Date startDate, Date endDate, Long pageSize, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/feed/mine/between-dates/";
        u += "?startIndex=0&pageSize=" + pageSize;
        u += "&startDate=" + startDate.getTime();
        u += "&endDate=" + endDate.getTime();

        AsyncHttpClient client = appSession.getClient();
        // Sends a versioned Accept header and, unlike the method above, reads the payload from
        // "skinnyPagedFeed". That payload is still deserialized into the same PagedFeed class.
        Header hAccept = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
        Header[] hdrs = {hAccept};
        client.get(null, u, hdrs, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {
                    // deserialize and pass to callback
                    if (jsonObject != null) {
                        Gson gson = appSession.getGson();
                        JsonParser parser = new JsonParser();
                        JsonObject o = (JsonObject) parser.parse(jsonObject);
                        o = (JsonObject) o.get("skinnyPagedFeed");
                        PagedFeed found = gson.fromJson(o, PagedFeed.class);
                        isUpToDate = true;
                        callback.completed(true, found, null);

                    } else {
                        callback.completed(false, null, null);
                    }
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }

            }

            @Override
            public void onFailure(Throwable ex, String jsonObject) {
                callback.completed(false, null, ex);
            }

        });
    }


    @Override
    protected void notificationReceived(final Context context, final Intent intent) {

        // Each listed action only marks the feed stale, and any other action leaves the flag as it
        // is. getAction() must be non-null or the equals call throws.
        if (intent.getAction().equals("com.velvano.notifications.SubscribedToUserNotification")) {
            isUpToDate = false;
        } else if (intent.getAction().equals("com.velvano.notifications.UnsubscribedFromUserNotification")) {
            isUpToDate = false;
        } else if (intent.getAction().equals("com.velvano.notifications.MessageDeletedNotification")) {
            isUpToDate = false;
        } else if (intent.getAction().equals("com.velvano.notifications.WorldMessageLikedNotification")) {
            isUpToDate = false;
        } else if (intent.getAction().equals("com.velvano.notifications.WorldMessageUnlikedNotification")) {
            isUpToDate = false;
        } else if (intent.getAction().equals("com.velvano.notifications.WorldMessagePostedNotification")) {
            isUpToDate = false;
        } else if (intent.getAction().equals("com.velvano.notifications.WorldMessageReplyNotification")) {
            isUpToDate = false;
        }
    }

}
