/*
 * Sends and changes world messages through the API and reports each outcome through
 * completed(success, result, error). Posting uploads a 3GPP audio file with its duration and
 * snippet as a multipart form. Like, unlike, flag and delete are bodiless POSTs to per-message
 * paths, and loading one message is a GET. Each success response is unwrapped from its "message"
 * key into a WorldMessage and clears the inherited isUpToDate flag. The post, like, unlike, flag
 * and delete paths then send a local broadcast so that listeners for those actions, such as the
 * feed source's notificationReceived, can mark their own data stale.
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
import com.velvano.entity.WorldMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;

public class HalloWorldMessagesSource extends HalloClientSource {

    public HalloWorldMessagesSource(HalloClientSession appSession, Context appContext) {
        super(appSession, appContext);

    }

    /**
     * Streams the given recording as the "soundFile" part under the file's own name, with duration
     * sent as text; a null duration becomes "null". If the file cannot be opened, the
     * FileInputStream constructor throws before any request is made.
     */
    public void postWorldMessage(File soundFile, Long duration, String snippet, final HalloClientCallback callback) throws Exception {

        final File f = soundFile;

        String u = Settings.getInstance().getAPIUrl() + "/messages/world/send/";
        AsyncHttpClient client = appSession.getClient();
        final Gson gson = appSession.getGson();

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            RequestParams params = new RequestParams();
            // The content type is always declared as audio/3gpp, whatever the file's actual
            // format.
            params.put("soundFile", fin, f.getName(), "audio/3gpp");
            params.put("duration", "" + duration);
            params.put("snippet", snippet);

            client.post(u, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String jsonObject) {
                    try {
                        JsonParser parser = new JsonParser();
                        // The body must be a JSON object. If it has no "message" key, o becomes
                        // null, Gson returns null for a null element, and the callback then
                        // reports success with a null message.
                        JsonObject o = (JsonObject) parser.parse(jsonObject);
                        o = (JsonObject) o.get("message");
                        WorldMessage posted = gson.fromJson(o, WorldMessage.class);
                        isUpToDate = false;
                        // The callback runs before the broadcast, so the caller receives the
                        // posted message before any listener for the posted action reacts.
                        callback.completed(true, posted, null);

                        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
                        Intent notification = new Intent("com.velvano.notifications.WorldMessagePostedNotification");
                        // This extra carries the literal text "message", not the posted object.
                        // The like, unlike, flag and delete broadcasts carry the deserialized
                        // WorldMessage instead.
                        notification.putExtra("message", "message");
                        localBroadcaster.sendBroadcast(notification);

                    } catch (JsonSyntaxException ex) {
                        callback.completed(false, null, ex);
                    }

                }

                @Override
                public void onFailure(Throwable ex) {
                    callback.completed(false, null, ex);
                }

            });
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    /**
     * Re-sends a message whose audio was stored earlier in the app cache directory as "w" + id +
     * ".tmp"; for example, id 42 reads "w42.tmp". If that file is absent, opening it throws and no
     * request is sent. Apart from where the audio, duration and snippet come from, this follows
     * the same steps as the file-based overload.
     */
    public void postWorldMessage(WorldMessage message, final HalloClientCallback callback) throws Exception {

        final File f = new File(appContext.getCacheDir(), "w" + message.getId() + ".tmp");

        String u = Settings.getInstance().getAPIUrl() + "/messages/world/send/";
        AsyncHttpClient client = appSession.getClient();
        final Gson gson = appSession.getGson();

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            RequestParams params = new RequestParams();
            params.put("soundFile", fin, f.getName(), "audio/3gpp");
            // Duration and snippet come from the message object, so a null duration is sent as the
            // text "null".
            params.put("duration", "" + message.getDuration());
            params.put("snippet", message.getSnippet());

            client.post(u, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String jsonObject) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject o = (JsonObject) parser.parse(jsonObject);
                        o = (JsonObject) o.get("message");
                        WorldMessage posted = gson.fromJson(o, WorldMessage.class);
                        isUpToDate = false;
                        callback.completed(true, posted, null);

                        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
                        Intent notification = new Intent("com.velvano.notifications.WorldMessagePostedNotification");
                        notification.putExtra("message", "message");
                        localBroadcaster.sendBroadcast(notification);

                    } catch (JsonSyntaxException ex) {
                        callback.completed(false, null, ex);
                    }

                }

                @Override
                public void onFailure(Throwable ex) {
                    callback.completed(false, null, ex);
                }

            });
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    /**
     * Posts to a path built from the message id; for example, id 42 gives ".../messages/42/like/".
     * The server's updated message is passed to the callback and then broadcast under the liked
     * action.
     */
    public void likeWorldMessage(WorldMessage message, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/like/";

        AsyncHttpClient client = appSession.getClient();
        client.post(u, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {

                    // deserialize and pass to callback
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject o = (JsonObject) parser.parse(jsonObject);
                    o = (JsonObject) o.get("message");
                    WorldMessage found = gson.fromJson(o, WorldMessage.class);
                    isUpToDate = false;
                    callback.completed(true, found, null);

                    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent notification = new Intent("com.velvano.notifications.WorldMessageLikedNotification");
                    // The broadcast carries the deserialized message, which may be null when the
                    // response lacked a "message" key.
                    notification.putExtra("message", found);
                    localBroadcaster.sendBroadcast(notification);

                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.completed(false, null, ex);
            }

        });
    }

    /**
     * Mirrors likeWorldMessage on the "/unlike/" path and broadcasts the unliked action with the
     * updated message.
     */
    public void unlikeWorldMessage(WorldMessage message, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/unlike/";

        AsyncHttpClient client = appSession.getClient();
        client.post(u, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {

                    // deserialize and pass to callback
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject o = (JsonObject) parser.parse(jsonObject);
                    o = (JsonObject) o.get("message");
                    WorldMessage found = gson.fromJson(o, WorldMessage.class);
                    isUpToDate = false;
                    callback.completed(true, found, null);

                    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent notification = new Intent("com.velvano.notifications.WorldMessageUnlikedNotification");
                    notification.putExtra("message", found);
                    localBroadcaster.sendBroadcast(notification);

                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.completed(false, null, ex);
            }

        });
    }

    /**
     * Flags the message on the "/flag/" path and broadcasts the reported action. Of all the
     * methods shown, notificationReceived in either source lists no reported action.
     */
    public void reportWorldMessage(WorldMessage message, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/flag/";

        AsyncHttpClient client = appSession.getClient();
        client.post(u, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {

                    // deserialize and pass to callback
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject o = (JsonObject) parser.parse(jsonObject);
                    o = (JsonObject) o.get("message");
                    WorldMessage found = gson.fromJson(o, WorldMessage.class);
                    isUpToDate = false;
                    callback.completed(true, found, null);

                    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent notification = new Intent("com.velvano.notifications.WorldMessageReportedNotification");
                    notification.putExtra("message", found);
                    localBroadcaster.sendBroadcast(notification);

                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String jsonObject) {
                // Unlike the other handlers, this failure path passes the response body as the
                // callback result, so a failed flag may return the server's error text rather than
                // null.
                callback.completed(false, jsonObject, ex);
            }

        });
    }

    /**
     * Deletes on the "/delete/" path. The action broadcast here, WorldMessageDeletedNotification,
     * is a different string from MessageDeletedNotification, the one both notificationReceived
     * methods check.
     */
    public void deleteWorldMessage(WorldMessage message, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/delete/";

        AsyncHttpClient client = appSession.getClient();
        client.post(u, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {

                    // deserialize and pass to callback
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject o = (JsonObject) parser.parse(jsonObject);
                    o = (JsonObject) o.get("message");
                    WorldMessage found = gson.fromJson(o, WorldMessage.class);
                    isUpToDate = false;
                    callback.completed(true, found, null);

                    LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent notification = new Intent("com.velvano.notifications.WorldMessageDeletedNotification");
                    notification.putExtra("message", found);
                    localBroadcaster.sendBroadcast(notification);

                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                callback.completed(false, null, ex);
            }

        });
    }

    /**
     * The id is concatenated into the path exactly as given, so a null id produces
     * ".../messages/null/". This is a read, yet success still clears isUpToDate, as the write
     * methods do.
     */
    public void loadMessageForMessageId(String messageId, final HalloClientCallback callback) {

        String u = Settings.getInstance().getAPIUrl() + "/messages/" + messageId + "/";

        AsyncHttpClient client = appSession.getClient();
        client.get(u, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String jsonObject) {
                try {
                    // deserialize and pass to callback
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject o = (JsonObject) parser.parse(jsonObject);
                    o = (JsonObject) o.get("message");
                    WorldMessage found = gson.fromJson(o, WorldMessage.class);
                    isUpToDate = false;
                    callback.completed(true, found, null);

                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                // Network or HTTP failure reaches the callback with a null result and the
                // library's exception.
                callback.completed(false, null, ex);
            }

        });
    }

    @Override
    protected void notificationReceived(final Context context, final Intent intent) {

        // Only these five actions mark the messages stale. Subscription changes, which the feed
        // source reacts to, are ignored here, as is any action not listed.
        if (intent.getAction().equals("com.velvano.notifications.MessageDeletedNotification")) {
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
