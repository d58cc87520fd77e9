package com.velvano.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvano.android.TapVoxApplication;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The app's settings, one instance per process over the application's SharedPreferences.
 * Build-time values (service keys, the web pages) are constants; the API address, tokens, the
 * Twitter name, the push registration and free string keys are stored.
 * <p>
 * The API address is the one setting for the server: by default this machine's stand-in
 * server, changed with setAPIUrl. Twitter is reached under the same server root, at
 * {@code <root>/twitter/}, the root being the API address without its trailing "/api".
 */
public class Settings {
	public static final String DEFAULT_API_URL = "http://127.0.0.1:8787/api";

	private static final String PREFERENCES_NAME = "HalloSettings";
	private static final String API_URL = "apiUrl";
	private static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
	private static final String FACEBOOK_ACCESS_EXPIRES = "facebookAccessExpires";
	private static final String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	private static final String TWITTER_ACCESS_SECRET = "twitterAccessSecret";
	private static final String TWITTER_NAME = "twitterName";
	private static final String C2DM_REGISTRATION = "c2dmRegistration";
	private static final String NAME_OR_EMAIL = "nameOrEmail";
	private static final String PASSWORD = "password";
	private static final String OG_LIKE_ENABLED = "ogLikeEnabled.";
	private static final String OG_PLAY_ENABLED = "ogPlayEnabled.";

	private static final String MIXPANEL_API_TOKEN = "hallo-android-mixpanel";
	private static final String FACEBOOK_APP_ID = "hallo-facebook-app-id";
	private static final String TWITTER_CONSUMER_KEY = "hallo-android-consumer-key";
	private static final String TWITTER_CONSUMER_SECRET = "hallo-android-consumer-secret";
	private static final String BITLY_LOGIN = "halloandroid";
	private static final String BITLY_SECRET = "hallo-android-bitly-key";

	private static Settings instance;

	private Settings() {}

	public static synchronized Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}

	/**
	 * Read from the current application each time, so a new application (as in tests) sees its
	 * own preferences.
	 */
	private SharedPreferences preferences() {
		return TapVoxApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private void store(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}

	public static String getMixpanelApiToken() {
		return MIXPANEL_API_TOKEN;
	}

	/**
	 * The API base, without a trailing slash, e.g. http://127.0.0.1:8787/api.
	 */
	public String getAPIUrl() {
		return preferences().getString(API_URL, DEFAULT_API_URL);
	}

	public void setAPIUrl(String apiUrl) {
		store(API_URL, apiUrl);
	}

	/**
	 * The API address without its trailing "/api": the root that the outside services' stand-ins
	 * share.
	 */
	public String getServerRoot() {
		String url = getAPIUrl();
		return url.endsWith("/api") ? url.substring(0, url.length() - "/api".length()) : url;
	}

	/**
	 * The stored value, or "" when the key is unset.
	 */
	public String getSafeString(String key) {
		String value = preferences().getString(key, null);
		return value != null ? value : "";
	}

	public void putString(String key, String value) {
		store(key, value);
	}

	public String getFacebookAppId() {
		return FACEBOOK_APP_ID;
	}

	/**
	 * null when signed out of Facebook.
	 */
	public String getFacebookAccessToken() {
		return preferences().getString(FACEBOOK_ACCESS_TOKEN, null);
	}

	public void setFacebookAccessToken(String token) {
		store(FACEBOOK_ACCESS_TOKEN, token);
	}

	/**
	 * 0 when no expiry is stored.
	 */
	public long getFacebookAccessExpires() {
		return preferences().getLong(FACEBOOK_ACCESS_EXPIRES, 0);
	}

	public void setFacebookAccessExpires(long expires) {
		preferences().edit().putLong(FACEBOOK_ACCESS_EXPIRES, expires).commit();
	}

	public String getTwitterAccessToken() {
		return preferences().getString(TWITTER_ACCESS_TOKEN, null);
	}

	public void setTwitterAccessToken(String token) {
		store(TWITTER_ACCESS_TOKEN, token);
	}

	public String getTwitterAccessSecret() {
		return preferences().getString(TWITTER_ACCESS_SECRET, null);
	}

	public void setTwitterAccessSecret(String secret) {
		store(TWITTER_ACCESS_SECRET, secret);
	}

	public String getTwitterName() {
		return preferences().getString(TWITTER_NAME, null);
	}

	public void setTwitterName(String name) {
		store(TWITTER_NAME, name);
	}

	public String getTwitterConsumerKey() {
		return TWITTER_CONSUMER_KEY;
	}

	public String getTwitterConsumerSecret() {
		return TWITTER_CONSUMER_SECRET;
	}

	/**
	 * A new Twitter client with the app's consumer key and secret, pointed at the Twitter
	 * service under the server root. Callers add the user's access token.
	 */
	public Twitter getTwitterInstance() {
		String twitter = getServerRoot() + "/twitter/";
		ConfigurationBuilder conf = new ConfigurationBuilder()
				.setOAuthConsumerKey(getTwitterConsumerKey())
				.setOAuthConsumerSecret(getTwitterConsumerSecret())
				.setOAuthRequestTokenURL(twitter + "oauth/request_token")
				.setOAuthAuthorizationURL(twitter + "oauth/authorize")
				.setOAuthAuthenticationURL(twitter + "oauth/authenticate")
				.setOAuthAccessTokenURL(twitter + "oauth/access_token")
				.setRestBaseURL(twitter + "1.1/");
		return new TwitterFactory(conf.build()).getInstance();
	}

	public String getBitlyLogin() {
		return BITLY_LOGIN;
	}

	public String getBitlySecret() {
		return BITLY_SECRET;
	}

	/**
	 * Open Graph "like" sharing for this user name; on unless the user turned it off.
	 */
	public boolean getOGLikeEnabled(String userName) {
		return preferences().getBoolean(OG_LIKE_ENABLED + userName, true);
	}

	public void putOGLikeEnabled(String userName, boolean enabled) {
		preferences().edit().putBoolean(OG_LIKE_ENABLED + userName, enabled).commit();
	}

	/**
	 * Open Graph "play" sharing for this user name; on unless the user turned it off.
	 */
	public boolean getOGPlayEnabled(String userName) {
		return preferences().getBoolean(OG_PLAY_ENABLED + userName, true);
	}

	public void putOGPlayEnabled(String userName, boolean enabled) {
		preferences().edit().putBoolean(OG_PLAY_ENABLED + userName, enabled).commit();
	}

	public String getC2DMRegistration() {
		return preferences().getString(C2DM_REGISTRATION, null);
	}

	public void setC2DMRegistration(String registration) {
		store(C2DM_REGISTRATION, registration);
	}

	public void setNameOrEmail(String nameOrEmail) {
		store(NAME_OR_EMAIL, nameOrEmail);
	}

	public void setPassword(String password) {
		store(PASSWORD, password);
	}

	/**
	 * The password of the last email sign-in, which an email sign-up takes for the new account.
	 */
	public String getPassword() {
		return preferences().getString(PASSWORD, null);
	}

	/**
	 * The web pages live on the server root too.
	 */
	public String getPrivacyPolicyURL() {
		return getServerRoot() + "/privacy/";
	}

	public String getTermsOfServiceURL() {
		return getServerRoot() + "/terms/";
	}

	public String getSupportURL() {
		return getServerRoot() + "/support/";
	}
}
