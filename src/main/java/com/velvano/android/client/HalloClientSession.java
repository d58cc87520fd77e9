/*
 * Keeps the app's single HTTP session with the Hallo API: a lazily created singleton owns an async
 * HTTP client, a persistent cookie store and a Gson with custom deserializers. It exposes sign-in,
 * sign-up, sign-out, push-registration and init calls. Each request method builds form params,
 * sends them through getClient, and reports back through HalloClientCallback.completed(success,
 * result, error) from loopj's response handler. Sign-in and sign-up methods replace the cookie
 * store before posting so the server's session cookie is persisted, and isValid later looks for
 * that cookie. Successful sign-ins and sign-ups set the session user, broadcast a session-started
 * intent and save social-network tokens in per-user preferences; restoreSocialNetworkConnections
 * copies those tokens back into Settings.
 */
package com.velvano.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.android.Facebook;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.contactmatching.HalloFacebookContactMatcher;
import com.velvano.android.contactmatching.HalloTwitterContactMatcher;
import com.velvano.android.settings.HalloUserPreferencesManager;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.share.TwitterPoster;
import com.velvano.entity.APIError;
import com.velvano.entity.Conversation;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Initialization;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.SkinnyConversation;
import com.velvano.entity.Status;
import com.velvano.entity.User;
import com.velvano.gson.deserializers.ConversationDeserializer;
import com.velvano.gson.deserializers.DateDeserializer;
import com.velvano.gson.deserializers.GroupMessageDeserializer;
import com.velvano.gson.deserializers.OneToOneMessageDeserializer;
import com.velvano.gson.deserializers.SkinnyConversationDeserializer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class HalloClientSession{
	
	/**
	 * Read once when the class loads, while every request method reads
	 * Settings.getInstance().getAPIUrl() again at call time, so a later settings change reaches
	 * requests but not these constants.
	 */
	public static final String API_URL = Settings.getInstance().getAPIUrl();
	/**
	 * Only the host part of the API URL, with scheme, port and path dropped.
	 */
	public static final String HOST = android.net.Uri.parse(API_URL).getHost();
	public static final String API_URL_S = API_URL; 
	public static final String API_URL_PIC = API_URL;
	
	/**
	 * The shared instance that currentSession hands out; clear() resets it.
	 */
	private static HalloClientSession tapvoxSession = null;
	
	/**
	 * Built on first use by getGson and reused for every response parse.
	 */
	private Gson clientGson;
	/**
	 * Built on first use by getClient; later calls reuse it but reapply the cookie store, timeout
	 * and headers.
	 */
	private AsyncHttpClient halloClient;
	/**
	 * Set from the "user" object of a sign-in or sign-up response; the preference helpers use it
	 * to pick whose preferences to read and write.
	 */
	private User me;
	/**
	 * A cache of the last session cookie value found by getSessionId.
	 */
	private String sessionId;
	/**
	 * Null until setCookieStore or a sign-in/sign-up call creates it; each of those calls replaces
	 * it with a new PersistentCookieStore.
	 */
	private PersistentCookieStore cookieStore;
	
	/**
	 * Creates the session on its first call and returns the same object until clear() runs.
	 */
	public static HalloClientSession currentSession(){
		if(tapvoxSession == null){
			tapvoxSession = new HalloClientSession();
		}
		return tapvoxSession	;
	}
	
	/**
	 * Drops only the static reference, so the next currentSession() builds a fresh session with no
	 * client, cookies or user; callers already holding this object keep a working instance.
	 */
	public void clear(){
		tapvoxSession = null;
	}
	
	public void setSessionUser(User user){
		me = user;
	}
	
	public void setSessionID(String sessionId){
		this.sessionId = sessionId;
	}

	/**
	 * Searches the cookie store for a cookie named TVSESSIONID, ignoring case, and caches its
	 * value. It returns "" when there is no store or no such cookie, never null. The value given
	 * to setSessionID is not what is returned here; the result comes only from the cookie store.
	 */
	public String getSessionId() {
		if(cookieStore != null){
			List<Cookie> cookies = cookieStore.getCookies();
			for(Cookie cookie: cookies){
				if(cookie.getName().equalsIgnoreCase("TVSESSIONID")){
					this.sessionId = cookie.getValue();
					return sessionId;
				}
			}
		}
		return "";
	}
	
	/**
	 * True exactly when a TVSESSIONID cookie is present, so a successful sign-out, which clears
	 * the cookie store, makes this false.
	 */
	public boolean isValid(){
		return !getSessionId().equals("");
	}

	public User getSessionUser(){
		return me;
	}
	
	/**
	 * Creates the client on the first call, then on every call points it at the current cookie
	 * store, sets a 30-second timeout and adds the API version and JSON Accept headers. Because
	 * these settings are reapplied each time, a cookie store swapped in by a sign-in is picked up
	 * on the next request.
	 */
	public AsyncHttpClient getClient(){
		if(halloClient == null){
			halloClient = new AsyncHttpClient();
			// loopj hands each response to the main thread through a Handler that holds its responder
			// only weakly: each request (which holds its responder) stays referenced until the main
			// thread has handled the request's messages, so a garbage collection can't drop them.
			halloClient.setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
				@Override
				public Future<?> submit(final Runnable request) {
					// The Handler is bound to the main looper, the same thread that receives
					// loopj's response messages.
					final Handler mainThread = new Handler(Looper.getMainLooper());
					return super.submit(new Runnable() {
						public void run() {
							request.run();
							// This empty message is queued after the responder's own messages,
							// which were posted while request.run() executed, so the request stays
							// referenced until those messages have been delivered.
							mainThread.post(new Runnable() {
								final Runnable handled = request;
								public void run() {}
							});
						}
					});
				}
			});
			
			try{
				//Formulate a nice accurate user agent string here.
				PackageInfo packageInfo = TapVoxApplication.getInstance().getPackageManager().getPackageInfo(TapVoxApplication.getInstance().getPackageName(), 0);
				String versionName = packageInfo.versionName;
				String versionCode = "" + packageInfo.versionCode;
				String deviceMaker = Build.MANUFACTURER;
				String deviceModel = Build.MODEL;
				String osVersion = Build.VERSION.RELEASE;
				String locale = Locale.getDefault().toString();
				// The library's default agent is read before it is replaced so it can be appended
				// to the end of the new string.
				String curUserAgent = HttpProtocolParams.getUserAgent(halloClient.getHttpClient().getParams());
				
				// With version name 2.0, version code 14 and Android 4.1 in locale en_US, this
				// gives "Hallo-Android/2.0 rv:2.0-14 (Android 4.1; en_US; Maker Model)" followed
				// by the default agent. If the package lookup throws, the catch leaves the default
				// agent unchanged.
				halloClient.setUserAgent("Hallo-Android/" + versionName + " rv:" + versionName + "-" + versionCode + " (Android " + osVersion + "; " + locale + "; " + deviceMaker + " " + deviceModel + ") " + curUserAgent );
			}catch(Exception e){}
			
		}
		halloClient.setCookieStore(getCookieStore());
		halloClient.setTimeout(30000);
		
		halloClient.addHeader("Hallo-Api-Version", "1.1.0");
		halloClient.addHeader("Accept", "application/json");
		
		return halloClient;
	}
	
	public void setCookieStore(Context context){
		cookieStore = new PersistentCookieStore(context);
	}
	
	
	public PersistentCookieStore getCookieStore(){
		return cookieStore;
	}
	
	/**
	 * Registers deserializers for dates, full and short conversations, and one-to-one and group
	 * messages, so every parse through this Gson maps those types in the app's own way.
	 */
	public Gson getGson(){
		//set up all the custom deserializers
		if(clientGson == null){
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Date.class, new DateDeserializer());
			builder.registerTypeAdapter(Conversation.class, new ConversationDeserializer());
			builder.registerTypeAdapter(SkinnyConversation.class, new SkinnyConversationDeserializer());
			builder.registerTypeAdapter(OneToOneMessage.class, new OneToOneMessageDeserializer());
			builder.registerTypeAdapter(GroupMessage.class, new GroupMessageDeserializer());
			clientGson = builder.create();
		}
		return clientGson;
	}
	
	
	/**
	 * Posts the Facebook id and token to the sign-in endpoint. On success it sets the session
	 * user, calls back, broadcasts session start, saves the Facebook token and expiry, and
	 * restores any saved social credentials.
	 */
	public void signInWithFacebook(Long userId, String accessToken, long expiration, final HalloClientCallback callback, final Context context){
		
		String url = Settings.getInstance().getAPIUrl() + "/account/signin/with-facebook/";
		AsyncHttpClient httpClient = this.getClient();
		RequestParams params = new RequestParams();
		// A new store is installed before the post so the session cookie in the response is
		// written to it, and later requests built by getClient send that cookie.
		cookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(cookieStore);
		
		
		params.put("facebookid", userId.toString());
		params.put("fbaccesstoken", accessToken);
		
		final String fbAccessToken = accessToken;
		final long expires = expiration;
		httpClient.post(url, params, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		        try {
					Gson serializer = HalloClientSession.this.getGson();
					JsonParser parser = new JsonParser();
					// The body must be a JSON object whose "user" member holds the signed-in user.
					JsonObject jsonObject = (JsonObject)parser.parse(result);
					
					JsonElement userJSON = jsonObject.get("user");
					User u = serializer.fromJson(userJSON, User.class);
					// This must come before saveFacebookCredentials and
					// restoreSocialNetworkConnections, which choose the preferences to use from
					// the session user.
					HalloClientSession.this.setSessionUser(u);
					
					// The callback runs before the broadcast and credential saving, so callers see
					// the user before session-started receivers react.
					callback.completed(true, u, null);
					
					//Notify all that the session has started.
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
				    Intent broadcastIntent = new Intent("com.velvano.notifications.SessionStartedNotification");
				    broadcaster.sendBroadcast(broadcastIntent);
					
					HalloClientSession.this.saveFacebookCredentials(fbAccessToken, expires, context);
					HalloClientSession.this.restoreSocialNetworkConnections(context);			
					
				} catch (JsonSyntaxException  ex) {
					callback.completed(false, null, ex);
				}
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    	
		    	if(content != null){
		    		try{
		    			JsonParser parser = new JsonParser();
				    	JsonObject jsonObject = (JsonObject)parser.parse(content);
				    	JsonObject userJSON = (JsonObject)jsonObject.get("error");
				    	APIError err = HalloClientSession.tapvoxSession.getGson().fromJson(userJSON, APIError.class);
				    	callback.completed(false, err, error);
		            }catch(JsonSyntaxException except){
		            	callback.completed(false, null, error);
		            }catch(ClassCastException except){
		            	callback.completed(false, null, error);
		            }
		    	}else{
		    		callback.completed(false, null, error);
		    	}
		    	
		    	
		    }
		}));
	}
	
	
	/**
	 * Same flow as signInWithFacebook but with the Twitter id, OAuth token and secret.
	 */
	public void signInWithTwitter(Long userId, final String accessToken, final String secret, final String screenName, final HalloClientCallback callback, final Context context){
		
		String url = Settings.getInstance().getAPIUrl() + "/account/signin/with-twitter/";
		AsyncHttpClient httpClient = this.getClient();
		RequestParams params = new RequestParams();
		
		params.put("twitterId", userId.toString());
		params.put("twitterOAuthToken", accessToken);
		params.put("twitterOAuthTokenSecret", secret);
		
		cookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(cookieStore);
		
		httpClient.post(url, params, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		        try {
					Gson serializer = HalloClientSession.this.getGson();
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject)parser.parse(result);
					
					JsonElement userJSON = jsonObject.get("user");
					User u = serializer.fromJson(userJSON, User.class);
					HalloClientSession.this.setSessionUser(u);
					// The user's Twitter screen name comes from Settings, not from the screenName
					// parameter; the parameter is only stored with the saved credentials below.
					HalloClientSession.this.currentSession().getSessionUser().setTwitterScreenName(Settings.getInstance().getTwitterName());
					callback.completed(true, u, null);
					
					//Notify all that the session has started.
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
					Intent broadcastIntent = new Intent("com.velvano.notifications.SessionStartedNotification");
					broadcaster.sendBroadcast(broadcastIntent);
					
					HalloClientSession.this.saveTwitterCredentials(accessToken, secret, screenName, context);
					HalloClientSession.this.restoreSocialNetworkConnections(context);
					
				} catch (JsonSyntaxException  ex) {
					callback.completed(false, null, ex);
				}
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    	
		    	if(content != null){
		    		try{
		    			JsonParser parser = new JsonParser();
				    	JsonObject jsonObject = (JsonObject)parser.parse(content);
				    	JsonObject userJSON = (JsonObject)jsonObject.get("error");
				    	APIError err = HalloClientSession.tapvoxSession.getGson().fromJson(userJSON, APIError.class);
				    	callback.completed(false, err, error);
		            }catch(JsonSyntaxException except){
		            	callback.completed(false, null, error);
		            }catch(ClassCastException except){
		            	callback.completed(false, null, error);
		            }
		    	}else{
		    		callback.completed(false, null, error);
		    	}
		    	
		    	
		    }
		}));
	}
	
	
	/**
	 * Creates an account from userInfo: first name, last name, email and user name are sent as
	 * strings. phoneNumber is optional, and pictureData is an optional InputStream.
	 */
	public void signUpWithFacebook(Dictionary<String, Object> userInfo, Long userId, final String accessToken, final HalloClientCallback callback, final Context context){
		
		String url = Settings.getInstance().getAPIUrl() + "/account/create/with-facebook/";
		AsyncHttpClient httpClient = this.getClient();
		RequestParams params = new RequestParams();
		// Replaced before posting, as in sign-in, so the new account's session cookie is
		// persisted.
		cookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(cookieStore);
		
		params.put("firstName", (String)userInfo.get("firstName"));
		params.put("lastName", (String)userInfo.get("lastName"));
		params.put("email", (String)userInfo.get("email"));
		params.put("userName", (String)userInfo.get("userName"));
		params.put("fbaccesstoken", accessToken);
		params.put("facebookid", "" + userId);
		
		if(userInfo.get("phoneNumber") != null){
			params.put("phoneNumber", (String)userInfo.get("phoneNumber"));
		}
		
		InputStream picInputStream = (InputStream)userInfo.get("pictureData");
		if(picInputStream != null){
			params.put("pictureData", picInputStream);
		}
		
		//Always attach a placeholder data part to the request.
		params.put("dummy", new ByteArrayInputStream(new byte[1]));
		
		httpClient.post(url, params, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		        try {
					Gson serializer = HalloClientSession.this.getGson();
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject)parser.parse(result);
					
					JsonElement userJSON = jsonObject.get("user");
					User u = serializer.fromJson(userJSON, User.class);
					HalloClientSession.this.setSessionUser(u);
					
					callback.completed(true, u, null);
					
					// Contact matching and the saved credentials use the Facebook object held by
					// FacebookPoster, not the accessToken passed in. Unlike sign-in, this method
					// does not call restoreSocialNetworkConnections.
					Facebook facebook = FacebookPoster.getFacebookObject();
					HalloFacebookContactMatcher matcher = new HalloFacebookContactMatcher(HalloClientSession.this, facebook, context);
					matcher.match();
					
					//Notify all that the session has started.
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
				    Intent broadcastIntent = new Intent("com.velvano.notifications.SessionStartedNotification");
				    broadcaster.sendBroadcast(broadcastIntent);
				    
				    //Cache the credentials
					HalloClientSession.this.saveFacebookCredentials(facebook.getAccessToken(), facebook.getAccessExpires(), context);			
					
				} catch (JsonSyntaxException  ex) {
					callback.completed(false, null, ex);
				}
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    	
		    	if(content != null){
		    		try{
		    			JsonParser parser = new JsonParser();
				    	JsonObject jsonObject = (JsonObject)parser.parse(content);
				    	JsonObject userJSON = (JsonObject)jsonObject.get("error");
				    	APIError err = HalloClientSession.tapvoxSession.getGson().fromJson(userJSON, APIError.class);
				    	callback.completed(false, err, error);
		            }catch(JsonSyntaxException except){
		            	callback.completed(false, null, error);
		            }catch(ClassCastException except){
		            	callback.completed(false, null, error);
		            }
		    	}else{
		    		callback.completed(false, null, error);
		    	}
		    	
		    	
		    }
		}));
	}
	
	
	/**
	 * Twitter counterpart of signUpWithFacebook: it sends the Twitter id, OAuth token and secret
	 * in place of the Facebook fields.
	 */
	public void signUpWithTwitter(Dictionary<String, Object> userInfo, Long userId, final String accessToken, final String secret, final HalloClientCallback callback, final Context context){
		
		String url = Settings.getInstance().getAPIUrl() + "/account/create/with-twitter/";
		AsyncHttpClient httpClient = this.getClient();
		RequestParams params = new RequestParams();
		cookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(cookieStore);
		
		params.put("firstName", (String)userInfo.get("firstName"));
		params.put("lastName", (String)userInfo.get("lastName"));
		params.put("email", (String)userInfo.get("email"));
		params.put("userName", (String)userInfo.get("userName"));
		params.put("twitterId", "" + userId);
		params.put("twitterOAuthToken", accessToken);
		params.put("twitterOAuthTokenSecret", secret);
		
		if(userInfo.get("phoneNumber") != null){
			params.put("phoneNumber", (String)userInfo.get("phoneNumber"));
		}
		
		InputStream picInputStream = (InputStream)userInfo.get("pictureData");
		if(picInputStream != null){
			params.put("pictureData", picInputStream);
		}
		
		//Always attach a placeholder data part to the request.
		params.put("dummy", new ByteArrayInputStream(new byte[1]));
		
		httpClient.post(url, params, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		        try {
					Gson serializer = HalloClientSession.this.getGson();
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject)parser.parse(result);
					
					JsonElement userJSON = jsonObject.get("user");
					User u = serializer.fromJson(userJSON, User.class);
					HalloClientSession.this.setSessionUser(u);
					
					callback.completed(true, u, null);
					
					Twitter twitter = TwitterPoster.getTwitterObject();
					// The matcher uses the Twitter object held by TwitterPoster.
					HalloTwitterContactMatcher matcher = new HalloTwitterContactMatcher(HalloClientSession.this.currentSession(), twitter, context);
					matcher.match();
					
					//Notify all that the session has started.
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
				    Intent broadcastIntent = new Intent("com.velvano.notifications.SessionStartedNotification");
				    broadcaster.sendBroadcast(broadcastIntent);
				    
				    //Cache the credentials.
					String twitterName = "";
					try{
						// Looks up the account's screen name through the Twitter API by the
						// authenticated user's id.
						twitterName = twitter.showUser(twitter.getId()).getScreenName();
					}catch(IllegalStateException e){
						e.printStackTrace();
					}catch(TwitterException e){
						e.printStackTrace();
					}
					HalloClientSession.this.saveTwitterCredentials(accessToken, secret, twitterName, context);
					
					
				} catch (JsonSyntaxException  ex) {
					callback.completed(false, null, ex);
				}
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    	
		    	if(content != null){
		    		try{
		    			JsonParser parser = new JsonParser();
				    	JsonObject jsonObject = (JsonObject)parser.parse(content);
				    	JsonObject userJSON = (JsonObject)jsonObject.get("error");
				    	APIError err = HalloClientSession.tapvoxSession.getGson().fromJson(userJSON, APIError.class);
				    	callback.completed(false, err, error);
		            }catch(JsonSyntaxException except){
		            	callback.completed(false, null, error);
		            }catch(ClassCastException except){
		            	callback.completed(false, null, error);
		            }
		    	}else{
		    		callback.completed(false, null, error);
		    	}
		    	
		    	
		    }
		}));
	}
	
	
	/**
	 * Posts to the sign-out endpoint. Local state changes only on success: the callback runs, then
	 * the cookie store is cleared, then session end is broadcast.
	 */
	public void signout( final HalloClientCallback callback, final Context context){
		
		String url = Settings.getInstance().getAPIUrl() + "/account/signout/";
		AsyncHttpClient httpClient = this.getClient();
		
		httpClient.post(url, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		        
		    	callback.completed(true, null, null);
		    	
		    	if(HalloClientSession.this.cookieStore != null){
		    		// Removing the cookies makes isValid() false. The session user in me is left
		    		// as it was.
		    		HalloClientSession.this.cookieStore.clear();
		    	}
		    	
		    	//Notify all that the session has ended.
				LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
			    Intent broadcastIntent = new Intent("com.velvano.notifications.SessionEndedNotification");
			    broadcaster.sendBroadcast(broadcastIntent);
		    	
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    		// On failure the cookies are kept, so the session still counts as valid
		    		// locally.
		    		callback.completed(false, null, error);
		    }
		}));
	}
	
	
	/**
	 * Sends the GCM registration id. The response body is ignored; only success or failure reaches
	 * the callback.
	 */
	public void registerForGCMNotifications(String regId, final HalloClientCallback callback){
		
		String url = Settings.getInstance().getAPIUrl() + "/notifications/gcm/register/";
		AsyncHttpClient httpClient = this.getClient();
		RequestParams params = new RequestParams();
		
		params.put("registrationId", regId);
		
		httpClient.post(url, params, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		    	callback.completed(true, null, null);
		    	
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    		callback.completed(false, null, error);
		    }
		}));
	}

	
	/**
	 * Same as registerForGCMNotifications, but posts to the C2DM endpoint.
	 */
	public void registerForC2DMNotifications(String regId, final HalloClientCallback callback){
		
		String url = Settings.getInstance().getAPIUrl() + "/notifications/c2dm/register/";
		AsyncHttpClient httpClient = this.getClient();
		RequestParams params = new RequestParams();
		
		params.put("registrationId", regId);
		
		httpClient.post(url, params, (new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(final String result) {
		    	callback.completed(true, null, null);
		    	
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content){
		    		callback.completed(false, null, error);
		    }
		}));
	}
	
	
	/**
	 * Stores token, secret and screen name as one JSON object under SavedTwitterCredentials in the
	 * session user's preferences. Any exception is swallowed, so a failed save gives the caller no
	 * signal.
	 */
	public void saveTwitterCredentials(String token, String secret, String username, Context context){
		try {
			HalloUserPreferencesManager.HalloUserPreferences prefs = HalloUserPreferencesManager.getPreferences(this.getSessionUser(), context);
			JSONObject credentials = new JSONObject();
			credentials.put("twitterToken", token);
			credentials.put("twitterSecret", secret);
			
			//The screen name is stored too so it can be restored along with the tokens.
			credentials.put("screenName", username);
			prefs.put("SavedTwitterCredentials", credentials);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Stores the Facebook token and expiry under SavedFacebookCredentials in the session user's
	 * preferences; a failed save is silent, as with the Twitter variant.
	 */
	public void saveFacebookCredentials(String accessToken, Long expiration,  Context context){
		try {
			HalloUserPreferencesManager.HalloUserPreferences prefs = HalloUserPreferencesManager.getPreferences(this.getSessionUser(), context);
			JSONObject credentials = new JSONObject();
			credentials.put("accessToken", accessToken);
			credentials.put("expiration", expiration);
			prefs.put("SavedFacebookCredentials", credentials);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Copies saved Facebook and Twitter credentials from the session user's preferences into
	 * Settings. One try block covers both steps, so a bad Facebook entry, such as a missing key
	 * that makes getString throw, also skips the Twitter restore.
	 */
	public void restoreSocialNetworkConnections(Context context){
		try{	
			HalloUserPreferencesManager.HalloUserPreferences prefs = HalloUserPreferencesManager.getPreferences(this.getSessionUser(), context);
			Settings settings = Settings.getInstance();
			
			if(prefs.has("SavedFacebookCredentials")){
				JSONObject facebookPrefs = (JSONObject) prefs.get("SavedFacebookCredentials");
				settings.setFacebookAccessToken(facebookPrefs.getString("accessToken"));
				settings.setFacebookAccessExpires(facebookPrefs.getLong("expiration"));
				
				//Push the restored token into a facebook object and extend it if needed.
				Facebook fb = new Facebook(settings.getFacebookAppId());
	            fb.setAccessToken(settings.getFacebookAccessToken());
	            // Passing a null listener means the result of any token extension is not reported
	            // back here.
	            fb.extendAccessTokenIfNeeded(context, null);
			}
			
			if(prefs.has("SavedTwitterCredentials")){
				JSONObject twitterPrefs= (JSONObject) prefs.get("SavedTwitterCredentials");
				settings.setTwitterAccessToken(twitterPrefs.getString("twitterToken"));
				settings.setTwitterAccessSecret(twitterPrefs.getString("twitterSecret"));
				settings.setTwitterName(twitterPrefs.getString("screenName"));
			}
			
		}catch(Exception e){
			//We'll just noop then..
		}
	}
	
	
	/**
	 * Fetches the startup configuration with a GET request and passes the parsed "initialization"
	 * object to the callback.
	 */
	public void init(final HalloClientCallback callback){
		
		String url = Settings.getInstance().getAPIUrl() + "/init/android/";
		AsyncHttpClient httpClient = this.getClient();
		
		httpClient.get(url, (new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, String content) {
				
				if(error instanceof HttpResponseException){
					
					HttpResponseException err = (HttpResponseException)error;
					//A 503 means the service is in maintenance; report that as a system status.
					if(err.getStatusCode() == 503){
						Initialization i = new Initialization();
						Status s = new Status();
						s.setEstimate(0L);
						s.setMessage("We're doing a bit of housekeeping and Hallo will be back shortly.");
						s.setMode("InMaintenence");
						i.setSystemStatus(s);
						callback.completed(true, i, null);
						return;
					}
					
				}
				
				// Every other failure, including other HTTP status codes, reaches the callback
				// with a null result and a null error, so the throwable is not passed on.
				callback.completed(false, null, null);	
			}

			@Override
			public void onSuccess(String s) {
				try{
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = (JsonObject)parser.parse(s);
					// The body must be a JSON object with an "initialization" member that is
					// itself an object.
					JsonObject userJSON = (JsonObject) jsonObject.get("initialization");
					Initialization init = HalloClientSession.tapvoxSession.getGson().fromJson(userJSON, Initialization.class);
					callback.completed(true, init, null);
				}catch(JsonSyntaxException e){
					callback.completed(false, null, e);
				}
			}
		}));
		
	}

}
