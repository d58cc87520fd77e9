/*
 * Drives server-side changes to one group through the session's asynchronous HTTP client and keeps
 * a local copy of that group current. Each mutating call posts to a URL built from the settings'
 * API base and the group id. On success it parses the response's "group" object with the session's
 * Gson, swaps it into the field, clears the shared isUpToDate flag, completes the caller's
 * callback and then broadcasts a group-modified intent inside the app. loadNotificationSettings is
 * the one read: it returns only a Boolean and leaves the group untouched. notificationReceived
 * consumes the same intent action to mark this source stale when a matching group changes.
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
import com.velvano.entity.Contact;
import com.velvano.entity.Group;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HalloConcreteGroupSource extends HalloClientSource {
    /**
     * Group this source acts on; its id is spliced into every request URL, and each successful
     * mutation replaces it with the server's returned copy, so later calls use the refreshed
     * object.
     */
    private Group group;

    public HalloConcreteGroupSource(Group group, HalloClientSession session, Context context) {
        super(session, context);
        this.group = group;
    }

    //region Mutation operations
    public void rename(String newName, final HalloClientCallback callback) {
        // For a group whose id is 42 this yields the API base followed by
        // "/groups/42/name/update/"; the new name travels as the "name" form field.
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/name/update/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        RequestParams params = new RequestParams();
        params.put("name", newName);

        // The request runs asynchronously, so rename returns at once and the outcome reaches the
        // caller only through callback.completed, from one of the two handler methods below.
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    // The body must be a JSON object whose "group" member is itself an object. If
                    // the text cannot be parsed, the JsonSyntaxException is reported through the
                    // callback as a failed completion with a null result.
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    // The flag inherited from HalloClientSource is cleared here even though the
                    // group was just refreshed, and notifyGroupChanged clears it again.
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    // The callback runs before the broadcast is sent, so the caller sees the new
                    // group before any broadcast receiver does.
                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                // The response body is ignored on failure; the caller gets false, a null result
                // and the Throwable from the HTTP layer.
                callback.completed(false, null, ex);
            }
        });
    }

    public void changePrivacyStatus(String privacyStatus, final HalloClientCallback callback) {
        // Same flow as rename, but the privacy value is sent unchanged as the "status" form field
        // to the group's status endpoint.
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/status/update/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        RequestParams params = new RequestParams();
        params.put("status", privacyStatus);

        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }

    public void setNotificationsEnabled(boolean enabled, final HalloClientCallback callback) {
        // Unlike the other mutations, the group id goes in the form body rather than the path, and
        // the endpoint sits under the account rather than the group.
        String url = Settings.getInstance().getAPIUrl() + "/account/group-notification-settings/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        RequestParams params = new RequestParams();
        // The flag is sent as the text "true" or "false", and the id is turned into text by string
        // concatenation.
        params.put("enabled", new Boolean(enabled).toString());
        params.put("groupId", "" + group.getId());

        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    // The reply is still expected to carry a full "group" object, which replaces
                    // the local copy just as the other mutations do.
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }

    public void loadNotificationSettings(final HalloClientCallback callback) {
        // Read-only GET with the group id in the query string; it sends no form parameters.
        String url = Settings.getInstance().getAPIUrl() + "/account/group-notification-setting/?groupId=" + group.getId();
        AsyncHttpClient httpClient = this.appSession.getClient();

        httpClient.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupSettingJSON = (JsonObject) root.get("groupNotificationSetting");
                    // Reads groupNotificationSetting.enabled as a boolean. If that member or its
                    // parent is absent, the call fails before the callback is reached.
                    Boolean enabled = groupSettingJSON.get("enabled").getAsBoolean();
                        // The only place that sets the flag to true; the group field is neither
                        // replaced nor broadcast, so loading the setting alone marks the source
                        // current.
                        HalloConcreteGroupSource.this.isUpToDate = true;

                    // The callback result here is a Boolean, not a Group, so callers must cast
                    // according to which method they invoked.
                    callback.completed(true, enabled, null);
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }
    //endregion

    //region Membership operations
    public void addUser(User user, final HalloClientCallback callback) {
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/members/add/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        RequestParams params = new RequestParams();
        // The whole user is serialized with its own toJSON and sent as a JSON string in the "user"
        // form field.
        params.put("user", user.toJSON().toString());

        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }

    public void addContact(Contact contact, final HalloClientCallback callback) {
        // Hits the same members/add endpoint as addUser and fills the same "user" field, differing
        // only in where the JSON comes from.
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/members/add/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        RequestParams params = new RequestParams();
        params.put("user", contact.toJSON().toString());

        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }

    public void removeUser(User user, final HalloClientCallback callback) {
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/members/remove/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        RequestParams params = new RequestParams();
        // Removal sends only the user's id, as text in the "userId" field, not the serialized
        // user.
        params.put("userId", "" + user.getId());

        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }

    //endregion

    //region Operations on the group
    public void closeGroup(final HalloClientCallback callback) {
        // The close request carries no form parameters; the group id in the path identifies the
        // target.
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/close/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        // The reply is still parsed for a "group" object, so a successful close refreshes the
        // local copy and fires the same broadcast as the other mutations.
        httpClient.post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }

    public void leaveGroup(final HalloClientCallback callback) {
        // Leave follows the close pattern: a parameterless POST whose reply replaces the group and
        // triggers a broadcast.
        String url = Settings.getInstance().getAPIUrl() + "/groups/" + group.getId() + "/leave/";
        AsyncHttpClient httpClient = this.appSession.getClient();

        httpClient.post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    Gson gson = HalloConcreteGroupSource.this.appSession.getGson();
                    JsonParser parser = new JsonParser();
                    JsonObject root = (JsonObject) parser.parse(content);
                    JsonObject groupJSON = (JsonObject) root.get("group");
                    HalloConcreteGroupSource.this.group = gson.fromJson(groupJSON, Group.class);
                    HalloConcreteGroupSource.this.isUpToDate = false;

                    callback.completed(true, HalloConcreteGroupSource.this.group, null);
                    notifyGroupChanged();
                } catch (JsonSyntaxException ex) {
                    callback.completed(false, null, ex);
                }
            }

            @Override
            public void onFailure(Throwable ex, String response) {
                callback.completed(false, null, ex);
            }
        });
    }
    //endregion

    private void notifyGroupChanged() {
        // Every successful mutation ends here after its callback. The flag is cleared, then the
        // current group is attached as a parcelable "group" extra under the shared action string
        // that notificationReceived checks.
        isUpToDate = false;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this.appContext);
        Intent broadcastIntent = new Intent("com.velvano.notifications.GroupModifiedNotification");
        broadcastIntent.putExtra("group", this.group);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app
        // process.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void notificationReceived(Context appContext, Intent intent) {
        // Intents with any other action are ignored and leave the flag unchanged.
        if (intent.getAction().equals("com.velvano.notifications.GroupModifiedNotification")) {
            if (intent.hasExtra("group")) {
                Group modifiedGroup = intent.getParcelableExtra("group");
                // Groups are matched by id using equals, so a different group's update leaves this
                // source marked as it was. For example, an intent for group 7 does nothing when
                // this source holds group 42.
                if (modifiedGroup.getId().equals(this.group.getId()))
                    this.isUpToDate = false;
            } else {
                // An intent with the matching action but no group extra is treated as possibly
                // concerning this group, so the source is marked stale.
                this.isUpToDate = false;
            }
        }
    }
}
