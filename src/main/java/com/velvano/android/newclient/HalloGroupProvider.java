/*
 * Wraps the server's group endpoints in asynchronous calls that report back through
 * HalloGenericCallback. Every method joins the configured API base URL with a group or account
 * path, sends a GET or POST through the session's shared AsyncHttpClient and returns at once; the
 * result arrives later in an anonymous response handler. On success that handler parses the body
 * with Gson's tree parser, picks one top-level key and turns it into a Group, a list of groups or
 * a Boolean. Every call that posts a change and gets a Group back also sends a local broadcast
 * carrying that Group. Most handlers turn server error bodies of the form {"error": {...}} into an
 * APIError.
 */
package com.velvano.android.newclient;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloThinClientSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.Contact;
import com.velvano.entity.Group;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own beyond what the superclass holds. Each call builds fresh request
 * parameters and a fresh handler, so calls may overlap, and nothing here orders their callbacks
 * relative to the order of the calls.
 */
public class HalloGroupProvider extends HalloThinClientSource {

    /**
     * Injected constructor. The context and session go to the superclass, which exposes them as
     * the appContext and appSession fields used below: appSession supplies the HTTP client and the
     * Gson instance, and appContext is needed to reach the LocalBroadcastManager.
     */
    @Inject
    public HalloGroupProvider(Context appContext, HalloClientSession appSession) {
        super(appContext, appSession);
    }

    /**
     * Fetches the current account's groups. The callback receives a new list in the same order as
     * the server's groups array; an empty array gives an empty list rather than a failure.
     */
    public void loadMyGroups(final HalloGenericCallback<ArrayList<Group>> callback) {

        // The base URL comes from the Settings singleton on every call, so a changed setting takes
        // effect on the next request without rebuilding this provider.
        String url = Settings.getInstance().getAPIUrl() + "/groups/mine/";

        AsyncHttpClient httpClient = appSession.getClient();
        // The request is only queued here; the method returns before any response, and the caller
        // learns the outcome solely through the callback.
        httpClient.get(url,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // Uses the session's Gson rather than a new one, so every response in this
                    // class is decoded with the same configuration.
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    // The body must be a JSON object shaped like {"groups":[{...},{...}]}; the
                    // groups value is then read as an array.
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonArray groupsArray = (JsonArray) userJSON.get("groups");

                    ArrayList<Group> allMyGroups = new ArrayList<Group>();

                    // Each element is converted on its own into a Group and appended, so the list
                    // length equals the array size.
                    for (int i=0; i<groupsArray.size(); i++) {
                        JsonObject groupObject = (JsonObject)groupsArray.get(i);
                        Group group = gson.fromJson(groupObject, Group.class);
                        allMyGroups.add(group);
                    }

                    callback.onSuccess(allMyGroups);
                } catch (JsonSyntaxException ex) {
                    // A malformed body is reported with a null APIError and the parse exception,
                    // so a caller can tell it apart from a decoded server error by the null first
                    // argument.
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                // message holds the response body of the failed request and is null when no body
                // was received; in that case there is nothing to decode, and only the throwable is
                // passed on.
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        // Traced cases: a body {"error":{...}} yields an APIError plus the
                        // original throwable; a body [1] parses but fails the JsonObject cast,
                        // which ends in the ClassCastException branch below.
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        // Here the parse exception, not the original HTTP failure, is what reaches
                        // the callback.
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        // Reached when the body is valid JSON but is not an object, or when its
                        // error value is not an object; the original HTTP throwable is kept
                        // instead of the cast exception.
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });

    }

    /**
     * Loads one group by id. groupId is inserted into the path verbatim, so "42" gives base +
     * "/groups/42/". Unlike the methods that change a group, this one sends no broadcast.
     */
    public void loadGroup(String groupId, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/";

        AsyncHttpClient httpClient = appSession.getClient();
        httpClient.get(url,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    // Expects a body shaped like {"group":{...}}; only the group object is handed
                    // to Gson.
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The decoded Group goes straight to the caller; nothing else is notified,
                    // because a read does not change the group.
                    callback.onSuccess(group);

                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                // Error bodies are decoded exactly as in loadMyGroups: an error object becomes an
                // APIError, and anything else falls back to a null APIError.
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Posts the notification switch for one group. The callback receives the value the server
     * reports back, not the requested one, so the caller sees the stored state.
     */
    public void setNotificationSettings(final boolean enabled, String groupId, final HalloGenericCallback<Boolean> callback) {

        // Same URL as loadNotificationSettings; this method writes with POST, while that one reads
        // with GET.
        String url = Settings.getInstance().getAPIUrl() + "/account/group-notification-setting/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        params.put("groupId", groupId);
        // Boolean.toString sends the literal text "true" or "false" as the enabled form field.
        params.put("enabled", Boolean.toString(enabled));

        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JsonParser parser = new JsonParser();
                    // No Gson instance is needed here, because only one primitive is read from the
                    // parsed tree.
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonElement notificationSettingJsonElement = userJSON.get("userGroupNotificationSetting");

                    // An explicit JSON null setting is reported as enabled:
                    // {"userGroupNotificationSetting":null} gives onSuccess(true).
                    if (notificationSettingJsonElement.isJsonNull()) {
                        callback.onSuccess(true);
                    } else {
                        // With {"userGroupNotificationSetting":{"enabled":false}}, the enabled
                        // primitive is read and onSuccess(false) is called.
                        JsonPrimitive enabledJson = (JsonPrimitive)notificationSettingJsonElement.getAsJsonObject().get("enabled");
                        callback.onSuccess(enabledJson.getAsBoolean());
                    }
                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Here the error body arrives as content and the throwable as error; the decoding
                // is the same as in the other failure handlers.
                if (content != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(content);
                        JsonObject errorJSON = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(errorJSON, APIError.class);
                        callback.onFailure(apiError, error);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        // A non-object body keeps the original HTTP throwable, not the cast
                        // exception.
                        callback.onFailure(null, error);
                    }
                } else {
                    callback.onFailure(null, error);
                }
            }
        });
    }

    /**
     * Reads the notification switch for one group, using the same response decoding as
     * setNotificationSettings.
     */
    public void loadNotificationSettings(String groupId, final HalloGenericCallback<Boolean> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/account/group-notification-setting/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        // With a GET, the params are sent as a query string, e.g. ?groupId=42, on the shared
        // notification-setting URL.
        params.put("groupId", groupId);

        httpClient.get(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject j = (JsonObject) parser.parse(content);

                    JsonElement notificationSettingJsonElement = j.get("userGroupNotificationSetting");

                    // An explicit null setting again means enabled, so a read and a write report
                    // the same state for the same response shape.
                    if (notificationSettingJsonElement.isJsonNull()) {
                        callback.onSuccess(true);
                    } else {
                        // The enabled value must be a JSON primitive for getAsBoolean; a body like
                        // {"userGroupNotificationSetting":{"enabled":true}} gives true.
                        JsonPrimitive enabledJson = (JsonPrimitive)notificationSettingJsonElement.getAsJsonObject().get("enabled");
                        callback.onSuccess(enabledJson.getAsBoolean());
                    }
                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (content != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(content);
                        JsonObject errorJSON = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(errorJSON, APIError.class);
                        callback.onFailure(apiError, error);
                    } catch (JsonSyntaxException e) {
                        // As in the other handlers, a body that will not parse reports its own
                        // parse exception.
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, error);
                    }
                } else {
                    callback.onFailure(null, error);
                }
            }
        });

    }

    /**
     * Creates a group from an array of users. memberArray must be non-null, because the for-each
     * loop dereferences it; an empty array posts an empty member list.
     */
    public void createHalloGroup(String groupName, User[] memberArray, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/create/for-android/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        params.put("name", groupName);

        // The request payload is built with org.json, kept apart from the Gson tree types used to
        // read responses.
        JSONArray members = new JSONArray();

        for (User member : memberArray) {
            // Each user adds its own toJSON output, and the array order follows memberArray.
            members.put(member.toJSON());
        }

        // The array is wrapped in an object, so the members form field carries a single string
        // such as {"members":[{...},{...}]}, or {"members":[]} for no members.
        JSONObject groupObj = new JSONObject();

        try {
            groupObj.put("members", members);
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException; it is routed to the callback with
            // a null APIError.
            callback.onFailure(null, e);
        }

        // The whole wrapper object travels as one form value, alongside the name field.
        params.put("members", groupObj.toString());


        // Posted as form fields name and members to the create path.
        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The callback runs before the broadcast, so the caller sees the group first;
                    // if the callback throws, the broadcast below is not sent.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    // Receivers must register for this exact action string with
                    // LocalBroadcastManager; the broadcast stays inside this app's process.
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    // This putExtra call compiles only because Group is Serializable or
                    // Parcelable; receivers read the group under the key group.
                    broadcastIntent.putExtra("group", group);

                    // LocalBroadcastManager queues the intent for the receivers that registered
                    // for this action.
                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * An overload for a mixed member list. User and Contact entries are serialized; any other
     * object is skipped silently, so a list holding only other types posts {"members":[]}.
     */
    public void createHalloGroup(String groupName, ArrayList<Object> memberArray, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/create/for-android/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        params.put("name", groupName);

        JSONArray members = new JSONArray();

        for (Object member : memberArray) {
            if (member instanceof User) {
                members.put(((User)member).toJSON());
            } else if (member instanceof Contact) {
                // A Contact contributes its own toJSON output to the same array, so users and
                // contacts share one members list in list order.
                members.put(((Contact)member).toJSON());
            }
        }

        JSONObject groupObj = new JSONObject();

        try {
            groupObj.put("members", members);
        } catch (JSONException e) {
            callback.onFailure(null, e);
        }

        // The form fields are the same as in the array overload, so the server receives the same
        // shape from either overload.
        params.put("members", groupObj.toString());


        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // As in the array overload, the callback runs before the group-modified
                    // broadcast.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                // This overload's failure handler never reads the body: callers always get a null
                // APIError with the throwable, even when the server sent an error object.
                callback.onFailure(null, ex);
            }
        });
    }

    /**
     * Renames a group. The server's updated Group is passed to the callback and then broadcast as
     * modified.
     */
    public void rename(String groupId, String newName, final HalloGenericCallback<Group> callback) {

        // For groupId "42", the request goes to base + "/groups/42/name/update/".
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/name/update/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        // The new name is sent unchanged as the form field name; no trimming or length check
        // happens on the client.
        params.put("name", newName);

        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The Group passed on and broadcast is the server's copy, not a local edit of
                    // the caller's object.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Changes a group's privacy status. The status string is passed through unchanged as the form
     * field status, without client-side validation.
     */
    public void changePrivacyStatus(String groupId, String privacyStatus, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/status/update/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        params.put("status", privacyStatus);

        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The callback gets the updated group first, and only then are other receivers
                    // notified through the broadcast.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        // A decodable error object from the server reaches the caller as an
                        // APIError alongside the HTTP throwable.
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Adds a registered user to a group. The user's toJSON output is sent as a JSON string in the
     * form field user; user must be non-null.
     */
    public void addUser(String groupId, User user, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/members/add/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        // toString flattens the JSONObject into one form value, e.g. {"id":...}, which the server
        // parses on its side.
        params.put("user", user.toJSON().toString());

        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The returned Group reflects the server's membership after the add and is
                    // also broadcast.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Adds a contact to a group. It uses the same endpoint and the same user form field as
     * addUser, and differs only in sending the contact's toJSON payload.
     */
    public void addContact(String groupId, Contact contact, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/members/add/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        // contact must be non-null; its JSON travels under the key user, just as in addUser.
        params.put("user", contact.toJSON().toString());

        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // As in addUser, the updated group is delivered first and then broadcast.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Removes a member from a group. Only the user's id is sent, not the full JSON used by
     * addUser.
     */
    public void removeUser(String groupId, User user, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/members/remove/";

        AsyncHttpClient httpClient = appSession.getClient();
        RequestParams params = new RequestParams();

        // Concatenating with an empty string turns the id into text whatever its type, e.g. 17
        // becomes "17".
        params.put("userId", "" + user.getId());

        httpClient.post(url, params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The returned Group reflects the membership after removal and is broadcast
                    // like the other changes.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Closes a group with a bodyless POST. The server's resulting Group is delivered to the
     * callback and then broadcast.
     */
    public void closeGroup(String groupId, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/close/";

        AsyncHttpClient httpClient = appSession.getClient();

        // This post overload sends no form parameters; the group is identified only by the path.
        httpClient.post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The caller receives the group as the server returned it after closing.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }

    /**
     * Leaves a group with a bodyless POST shaped like closeGroup. The Group from the response is
     * delivered and then broadcast, so registered receivers see the change.
     */
    public void leaveGroup(String groupId, final HalloGenericCallback<Group> callback) {

        String url = Settings.getInstance().getAPIUrl() + "/groups/" + groupId + "/leave/";

        AsyncHttpClient httpClient = appSession.getClient();

        // No parameters are sent; the session's client identifies which account leaves.
        httpClient.post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject userJSON = (JsonObject) parser.parse(content);

                    JsonObject groupJSON = (JsonObject)userJSON.get("group");

                    Group group = gson.fromJson(groupJSON, Group.class);

                    // The callback gets the group from the response body, after the leave has been
                    // applied by the server.
                    callback.onSuccess(group);

                    // broadcast group update
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
                    Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
                    broadcastIntent.putExtra("group", group);

                    broadcaster.sendBroadcast(broadcastIntent);


                } catch (JsonSyntaxException ex) {
                    callback.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String message) {
                if (message != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject userJSON = (JsonObject) parser.parse(message);
                        JsonObject error = (JsonObject) userJSON.get("error");

                        Gson gson = appSession.getGson();
                        APIError apiError = gson.fromJson(error, APIError.class);
                        // Error decoding is the same as in every handler except the mixed-list
                        // createHalloGroup: an error object becomes an APIError, and anything else
                        // gives a null APIError.
                        callback.onFailure(apiError, ex);
                    } catch (JsonSyntaxException e) {
                        callback.onFailure(null, e);
                    } catch (ClassCastException e) {
                        callback.onFailure(null, ex);
                    }
                } else {
                    callback.onFailure(null, ex);
                }
            }
        });
    }
}
