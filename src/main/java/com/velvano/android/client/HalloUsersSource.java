/*
 * Wraps the account and user HTTP endpoints of the API for the Android client. Each public method
 * builds a URL from the configured API base, sends the request through the session's shared
 * AsyncHttpClient, parses the JSON reply with Gson and reports through
 * HalloClientCallback.completed(success, result, error). The result is a User, a Boolean, a list,
 * a mode, an APIError or a raw string, depending on the call. The inherited isUpToDate flag is the
 * shared cache state: user reloads set it, each successful account change clears it, and
 * notificationReceived clears it on user-related local broadcasts. Most account changes that
 * succeed also broadcast the session user locally through notifyUserChanged, after the callback
 * has run.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.ConnectionRequestMode;
import com.velvano.entity.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Friendship;

/**
 * Relies on the inherited appSession, appContext and isUpToDate fields and overrides the inherited
 * notificationReceived hook.
 */
public class HalloUsersSource extends HalloClientSource {

	public HalloUsersSource(HalloClientSession session, Context context) {
		super(session, context);
	}

	/**
	 * Fetches /user/<id>/ and hands the parsed "user" object to the callback as a new User. The
	 * argument only supplies the id and is not updated.
	 */
	public void reloadUserObject(final User user,
			final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/" + user.getId() + "/";
		// The client is shared through the session, so settings made on it elsewhere also apply
		// here, such as the cookie store installed by loadMyUserObject.
		AsyncHttpClient httpClient = appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							JsonParser parser = new JsonParser();
							JsonObject responseJSON = (JsonObject) parser
									.parse(content);
							JsonObject userJSON = (JsonObject) responseJSON
									.get("user");
							User user = appSession.getGson().fromJson(userJSON,
									User.class);

							// Reloads of a user are the only calls in this class that set
							// isUpToDate to true.
							isUpToDate = true;
							callback.completed(true, user, null);
						} catch (JsonSyntaxException e) {
							callback.completed(false, null, e);
						}
					}

					@Override
					public void onFailure(Throwable ex, String responseString) {
						// Unlike the name-based overload, the raw response body is passed as the
						// result on failure, so callers get a String or null here.
						callback.completed(false, responseString, ex);
					}
				});

	}

	/**
	 * Uses the same request and parsing as the id overload, but the name is concatenated into the
	 * path as given. It must already be URL-safe; for example, "anna" yields <base>/user/anna/.
	 */
	public void reloadUserObject(final String userName,
			final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/user/" + userName + "/";
		AsyncHttpClient httpClient = appSession.getClient();
		httpClient.get(url, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							JsonParser parser = new JsonParser();
							JsonObject responseJSON = (JsonObject) parser
									.parse(content);
							JsonObject userJSON = (JsonObject) responseJSON
									.get("user");
							User user = appSession.getGson().fromJson(userJSON,
									User.class);

							isUpToDate = true;
							callback.completed(true, user, null);
						} catch (JsonSyntaxException e) {
							callback.completed(false, null, e);
						}
					}

					@Override
					public void onFailure(Throwable ex, String responseString) {
						callback.completed(false, null, ex);
					}
				});

	}

	/**
	 * Loads the signed-in account through the /user/me/ path. The parsed User goes only to the
	 * callback; the session user is not replaced here.
	 */
	public void loadMyUserObject(final HalloClientCallback callback) {

		String url = Settings.getInstance().getAPIUrl() + "/user/me/";

		AsyncHttpClient httpClient = appSession.getClient();
		// Installs a PersistentCookieStore on the shared client before the request. Cookies saved
		// in the app's preferences by earlier sessions are then sent, and cookies returned are
		// kept for later calls on the same client.
		httpClient.setCookieStore(new PersistentCookieStore(appContext));
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {

				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonObject userJSON = (JsonObject) responseJSON.get("user");
					User user = appSession.getGson().fromJson(userJSON,
							User.class);

					isUpToDate = true;
					callback.completed(true, user, null);
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Asks whether the account has unseen activity. On success the result is the Boolean read from
	 * the "iCanHasNewActivity" field.
	 */
	public void hasNewActivity(final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/recent-activity/anything-new/";
		AsyncHttpClient httpClient = appSession.getClient();

		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonPrimitive primitive = (JsonPrimitive) responseJSON
							.get("iCanHasNewActivity");
					callback.completed(true, primitive.getAsBoolean(), null);
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Links the account to a Facebook identity by posting the id and access token. facebookId must
	 * not be null, because toString is called on it before any request.
	 */
	public void linkMyAccountToFacebook(final Long facebookId,
			final String facebookToken, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/social-accounts/facebook/connect/";
		AsyncHttpClient httpClient = appSession.getClient();

		RequestParams params = new RequestParams();

		params.put("facebookid", facebookId.toString());
		params.put("fbaccesstoken", facebookToken);

		httpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonObject userJSON = (JsonObject) responseJSON.get("user");
					User user = appSession.getGson().fromJson(userJSON,
							User.class);

					// On success the local session user is updated to mirror the link, and sharing
					// is switched on locally. The parsed User from the reply is only handed to the
					// callback.
					appSession.getSessionUser().setFacebookId(facebookId);
					appSession.getSessionUser()
							.setFacebookAccessToken(facebookToken);
					appSession.getSessionUser().setFacebookSharingEnabled(true);
					isUpToDate = false;

					// The callback runs before the broadcast. A caller reacting to completion
					// already sees the updated session user, while broadcast listeners fire
					// afterwards.
					callback.completed(true, user, null);

					notifyUserChanged(appSession.getSessionUser());
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				// Tries to read an {"error":{"details","code"}} body field by field into an
				// APIError. A null body also ends in the catch, so the callback then gets a null
				// error and only the throwable.
				APIError error = null;
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser
							.parse(responseString);
					JsonObject errorJSON = responseJSON.get("error")
							.getAsJsonObject();

					APIError tempError = new APIError();
					tempError.setDetails(errorJSON.get("details").getAsString());
					tempError.setServerCode(errorJSON.get("code").getAsString());
					error = tempError;
				} catch (Exception e) {
					// Response is not a parsable API error; report without details.
				}
				callback.completed(false, error, ex);
			}
		});
	}

	/**
	 * Sends the flag as the literal form value "true" or "false". The session user is not changed
	 * here, so the broadcast carries it with its previous local sharing setting.
	 */
	public void setFacebookSharingEnabled(boolean enabled,
			final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/social-accounts/facebook/sharing-enabled/";
		AsyncHttpClient httpClient = appSession.getClient();

		RequestParams params = new RequestParams();

		if (enabled) {
			params.put("facebookSharingEnabled", "true");
		} else {
			params.put("facebookSharingEnabled", "false");
		}

		httpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonObject userJSON = (JsonObject) responseJSON.get("user");
					User user = appSession.getGson().fromJson(userJSON,
							User.class);
					isUpToDate = false;
					callback.completed(true, user, null);

					notifyUserChanged(appSession.getSessionUser());
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Twitter counterpart of setFacebookSharingEnabled, with the same request shape, isUpToDate
	 * handling and callback-then-broadcast order.
	 */
	public void setTwitterSharingEnabled(boolean enabled,
			final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/social-accounts/twitter/sharing-enabled/";
		AsyncHttpClient httpClient = appSession.getClient();

		RequestParams params = new RequestParams();

		if (enabled) {
			params.put("twitterSharingEnabled", "true");
		} else {
			params.put("twitterSharingEnabled", "false");
		}

		httpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonObject userJSON = (JsonObject) responseJSON.get("user");
					User user = appSession.getGson().fromJson(userJSON,
							User.class);
					isUpToDate = false;
					callback.completed(true, user, null);

					notifyUserChanged(appSession.getSessionUser());
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Reads the same path as setFacebookSharingEnabled with GET. The result is the Boolean in
	 * "facebookSharingEnabled".
	 */
	public void getFacebookSharingEnabled(
			final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/social-accounts/facebook/sharing-enabled/";
		AsyncHttpClient httpClient = appSession.getClient();

		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonPrimitive primitive = (JsonPrimitive) responseJSON
							.get("facebookSharingEnabled");
					callback.completed(true, primitive.getAsBoolean(), null);
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				callback.completed(false, null, ex);
			}
		});
	}

	/**
	 * Reads the Twitter sharing path with GET. The result is the Boolean in
	 * "twitterSharingEnabled".
	 */
	public void getTwitterSharingEnabled(
			final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/social-accounts/twitter/sharing-enabled/";
		AsyncHttpClient httpClient = appSession.getClient();

		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				try {
					JsonParser parser = new JsonParser();
					JsonObject responseJSON = (JsonObject) parser.parse(content);
					JsonPrimitive primitive = (JsonPrimitive) responseJSON
							.get("twitterSharingEnabled");
					callback.completed(true, primitive.getAsBoolean(), null);
				} catch (JsonSyntaxException e) {
					callback.completed(false, null, e);
				}
			}

			@Override
			public void onFailure(Throwable ex, String responseString) {
				callback.completed(false, null, ex);
			}
		});
	}

    /**
     * Only the id, token and secret are sent. After success, username is used solely to set the
     * local screen name and the Twitter name stored in Settings. A null twitterId is concatenated
     * as the text "null" rather than failing.
     */
    public void linkMyAccountToTwitter(final Long twitterId, final String token,
                                       final String secret, final String username,
                                       final HalloClientCallback callback) {
        String url = Settings.getInstance().getAPIUrl() + "/account/social-accounts/twitter/connect/";
        AsyncHttpClient httpClient = appSession.getClient();

        RequestParams params = new RequestParams();

        params.put("twitterId", "" + twitterId);
        params.put("twitterOAuthToken", token);
        params.put("twitterOAuthTokenSecret", secret);

        httpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject responseJSON = (JsonObject) parser.parse(content);
                    JsonObject userJSON = (JsonObject) responseJSON.get("user");
                    User user = appSession.getGson().fromJson(userJSON,
                            User.class);

                    appSession.getSessionUser().setTwitterId(twitterId);
                    appSession.getSessionUser()
                            .setTwitterOAuthToken(token);
                    appSession.getSessionUser()
                            .setTwitterOAuthTokenSecret(secret);
                    appSession.getSessionUser().setTwitterSharingEnabled(true);
                    appSession.getSessionUser().setTwitterScreenName(username);
                    Settings.getInstance().setTwitterName(username);
                    isUpToDate = false;

                    callback.completed(true, user, null);

                    notifyUserChanged(appSession.getSessionUser());
                } catch (JsonSyntaxException e) {
                    callback.completed(false, null, e);
                }
            }

            @Override
            public void onFailure(Throwable ex, String responseString) {
                // Unlike the Facebook link, a null body skips parsing and reports only the
                // throwable. A non-null body is parsed the same field-by-field way.
                if (responseString != null) {
                    APIError error = null;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject responseJSON = (JsonObject) parser
                                .parse(responseString);
                        JsonObject errorJSON = responseJSON.get("error")
                                .getAsJsonObject();

                        APIError tempError = new APIError();
                        tempError.setDetails(errorJSON.get("details").getAsString());
                        tempError.setServerCode(errorJSON.get("code").getAsString());
                        error = tempError;
                    } catch (Exception e) {
                        // Response is not a parsable API error; report without details.
                    }
                    callback.completed(false, error, ex);
                } else {
                    callback.completed(false, null, ex);
                }
            }
        });
    }

    /**
     * Expects String values for firstName, lastName, userName, email, phoneNumber and biography,
     * and an InputStream for pictureData. Any other value type makes the casts throw
     * ClassCastException before a request is sent. phoneNumber, biography and pictureData are
     * added only when present.
     */
    public void updateMyProfile(Dictionary<String, Object> info,
                                final HalloClientCallback callback) {
        String url = Settings.getInstance().getAPIUrl() + "/account/update/";
        AsyncHttpClient httpClient = appSession.getClient();

        RequestParams params = new RequestParams();
        params.put("firstName", (String) info.get("firstName"));
        params.put("lastName", (String) info.get("lastName"));
        params.put("userName", (String) info.get("userName"));
        InputStream pictureDataStream = (InputStream) info.get("pictureData");
        if (pictureDataStream != null)
            params.put("pictureData", pictureDataStream);
        params.put("email", (String) info.get("email"));
        if (info.get("phoneNumber") != null)
            params.put("phoneNumber", (String) info.get("phoneNumber"));
        if (info.get("biography") !=  null)
            params.put("biography", (String)info.get("biography"));
        // Adding a stream parameter makes RequestParams build a multipart body. This one-byte
        // dummy keeps the encoding multipart even when no picture is attached.
        params.put("dummy", new ByteArrayInputStream(new byte[1]));
        httpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject responseJSON = (JsonObject) parser.parse(content);
                    JsonObject userJSON = (JsonObject) responseJSON.get("user");
                    User user = appSession.getGson().fromJson(userJSON,
                            User.class);

                    isUpToDate = false;
                    callback.completed(true, user, null);

                    notifyUserChanged(appSession.getSessionUser());
                } catch (JsonSyntaxException e) {
                    callback.completed(false, null, e);
                }
            }

            @Override
            public void onFailure(Throwable ex, String responseString) {
                // Here the "error" object is mapped into APIError by Gson instead of field by
                // field. Malformed JSON and a non-object reply both fall back to a null error with
                // the original throwable.
                if (responseString != null) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject responseJSON = (JsonObject) parser
                                .parse(responseString);
                        JsonObject userJSON = (JsonObject) responseJSON
                                .get("error");
                        APIError error = appSession.getGson().fromJson(userJSON,
                                APIError.class);

                        callback.completed(false, error, ex);
                    } catch (JsonSyntaxException e) {
                        callback.completed(false, null, ex);
                    } catch (ClassCastException e) {
                        callback.completed(false, null, ex);
                    }
                } else {

                    callback.completed(false, null, ex);
                }
            }
        });
    }

    /**
     * Posts the enum constant's name and returns the mode the server echoes in
     * "connectionRequestMode". valueOf needs that string to equal a constant name exactly, case
     * included.
     */
    public void updateConnectionRequestMode(
            final ConnectionRequestMode mode, final HalloClientCallback callback){
        String url = Settings.getInstance().getAPIUrl() + "/account/connection-request-mode/";
        AsyncHttpClient httpClient = appSession.getClient();

        RequestParams params = new RequestParams();
        params.put("mode", mode.name());
        httpClient.post(url, params, new AsyncHttpResponseHandler(){
           @Override
            public void onSuccess(String content){
               try {
                   JsonParser parser = new JsonParser();
                   JsonObject responseJSON = (JsonObject) parser.parse(content);
                   String modeString = responseJSON.getAsJsonPrimitive("connectionRequestMode").getAsString();
                   ConnectionRequestMode newMode = ConnectionRequestMode.valueOf(modeString);
                   isUpToDate = false;
                   callback.completed(true, newMode, null);
               }catch(JsonSyntaxException e){
                   callback.completed(false, null, e);
               }
           }

            @Override
            public void onFailure(Throwable error){
                callback.completed(false, null, error);
            }
        });
    }

	/**
	 * Sends the friends as one form field holding JSON. For example, two friends become
	 * {"twitterFriends":[{"name":..,"id":..,"screenName":..},{..}]}, and an empty list sends an
	 * empty array. The reply is passed on as the raw response string, unparsed.
	 */
	public void matchMyTwitterFriends(final ArrayList<Friendship> twitterFriends, final HalloClientCallback callback){
		String url = Settings.getInstance().getAPIUrl() + "/account/twitter-friends/match/";
		AsyncHttpClient httpClient = appSession.getClient();

		RequestParams params = new RequestParams();
		try {
			JSONArray twitterFriendsForMatching = new JSONArray();
			for (int i = 0; i < twitterFriends.size(); i++) {
				JSONObject twitterFriendInfo = new JSONObject();
				Friendship friendship = twitterFriends.get(i);
				twitterFriendInfo.put("name", friendship.getName());
				twitterFriendInfo.put("id", friendship.getId());
				twitterFriendInfo.put("screenName", friendship.getScreenName());

				twitterFriendsForMatching.put(twitterFriendInfo);
			}

			JSONObject twitterFriendsEncapsulation = new JSONObject();
			twitterFriendsEncapsulation.put("twitterFriends", twitterFriendsForMatching);

			params.put("twitterFriends", twitterFriendsEncapsulation.toString());

			// The Accept header requests version 1.1.0 of the API's JSON media type. The null
			// context and content type arguments are simply passed as null to the library's post
			// overload.
			Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
			Header[] hs = {h};

			httpClient.post(null, url, hs, params, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					callback.completed(true, content, null);
				}

				@Override
				public void onFailure(Throwable error) {
					callback.completed(false, null, error);
				}

			});
		} catch (final Exception ex) {
			// Failures while building the body, such as a JSONException from JSONObject.put, are
			// posted to the main looper. The callback therefore still runs on the main thread,
			// after this method has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.completed(false, null, ex);
				}
			});
		}
	}

	/**
	 * Wraps the caller's array unchanged under "facebookFriends", so the shape of each entry is
	 * whatever the caller built. The reply is returned raw, as in the Twitter match.
	 */
	public void matchMyFacebookFriends(final JSONArray friends, final HalloClientCallback callback) {
		String url = Settings.getInstance().getAPIUrl() + "/account/facebook-friends/match/";
		AsyncHttpClient httpClient = appSession.getClient();

		RequestParams params = new RequestParams();
		try {
			JSONObject encapsulationObject = new JSONObject();
			encapsulationObject.put("facebookFriends", friends);

			params.put("facebookFriends", encapsulationObject.toString());

			Header h = new BasicHeader("Accept", "application/vnd.hallo.api-v1.1.0+json");
			Header[] hs = {h};
			httpClient.post(null, url, hs, params, null, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					callback.completed(true, content, null);
				}

				@Override
				public void onFailure(Throwable error) {
					callback.completed(false, null, error);
				}
			});
		} catch (final Exception ex) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.completed(false, null, ex);
				}
			});
		}

	}

    /**
     * Joins the ids with commas; for example, [12, 34] becomes "12,34". An empty list answers at
     * once with success and an empty list, synchronously on the caller's thread, without a
     * request.
     */
    public void getHalloUsersFromFacebookIds(final ArrayList<Long> facebookIds, final HalloClientCallback callback){
        String url = Settings.getInstance().getAPIUrl() + "/account/find-facebook-friends/";
        AsyncHttpClient httpClient = appSession.getClient();

        RequestParams params = new RequestParams();
	    try {
            if (facebookIds.size() > 0) {
                String facebookIdsString = TextUtils.join(",", facebookIds);
                params.put("facebookIds", facebookIdsString);

                httpClient.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JsonParser parser = new JsonParser();
                            JsonObject responseJSON = (JsonObject) parser.parse(content);
                            JsonArray users = (JsonArray) responseJSON.get("users");
                            ArrayList<User> finalUsers = new ArrayList<User>();

                            // Each element of "users" is mapped to a User separately, keeping the
                            // server's order.
                            for (int i = 0; i < users.size(); i++) {
                                User user = appSession.getGson().fromJson(users.get(i), User.class);
                                finalUsers.add(user);
                            }

                            callback.completed(true, finalUsers, null);

                        } catch (JsonSyntaxException e) {
                            callback.completed(false, null, e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        callback.completed(false, null, error);
                    }
                });
            } else {
                callback.completed(true, new ArrayList<User>(), null);
            }
	    } catch (final Exception ex) {
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override
			    public void run() {
				    callback.completed(false, null, ex);
			    }
		    });
	    }
    }

	/**
	 * Always throws NoSuchMethodException; the callback is never called and no request is sent.
	 */
	public void deleteMyAccount(final HalloClientCallback callback) throws NoSuchMethodException {
		throw new NoSuchMethodException();
	}

	/**
	 * Broadcasts the UserModifiedNotification action within the app, with the user as the "user"
	 * extra. This putExtra overload requires User to be Parcelable or Serializable.
	 */
	private void notifyUserChanged(User user) {
		LocalBroadcastManager broadcaster = LocalBroadcastManager
				.getInstance(appContext);
		Intent intent = new Intent(
				"com.velvano.notifications.UserModifiedNotification");
		intent.putExtra("user", user);
		broadcaster.sendBroadcast(intent);

	}

	// Below are cache related stuff.

	@Override
	protected void notificationReceived(Context context, Intent intent) {
		// Any of these seven user-related actions marks the cached data stale. Any other action
		// leaves isUpToDate unchanged.
		if (intent
				.getAction()
				.equals("com.velvano.notifications.UserModifiedNotification"))
			isUpToDate = false;

        else if (intent.getAction().equals(
				"com.velvano.notifications.SubscribedToUserNotification")) {
			isUpToDate = false;
		}

        else if (intent.getAction().equals(
				"com.velvano.notifications.UnsubscribedFromUserNotification")) {
			isUpToDate = false;
		}

        else if (intent.getAction().equals(
				"com.velvano.notifications.UserConnectionRequestNotification")) {
			isUpToDate = false;
		}

        else if (intent.getAction()
				.equals("com.velvano.notifications.UserConnectionRequestApprovedNotification")) {
			isUpToDate = false;
		}

        else if (intent.getAction().equals(
				"com.velvano.notifications.UserConnectionRequestDeniedNotification")) {
			isUpToDate = false;
		}

        else if (intent
				.getAction()
				.equals("com.velvano.notifications.UserConnectionDisconnectedNotification")) {
			isUpToDate = false;
		}
    }

}
