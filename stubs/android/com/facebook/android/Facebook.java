package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvano.android.settings.Settings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in of the old Facebook Android SDK's Facebook class (the SDK is not served): a sign-in
 * client of the stand-in server's Graph routes at {@code <server root>/graph/}, the root being
 * Settings' API URL without its trailing /api. authorize asks the sign-in dialog's route
 * (dialog/oauth) for a token of the account signed in there and reports through the listener on
 * the main thread; request is a blocking Graph call, as in the SDK.
 */
public class Facebook {

	/** Passed as the activity code, it made the SDK skip single sign-on; here every sign-in uses the dialog. */
	public static final int FORCE_DIALOG_AUTH = -1;

	private static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	private static final String REDIRECT_URI = "fbconnect://success";
	// A token set more than a day ago is extended, as the SDK did.
	private static final long REFRESH_TOKEN_BARRIER = 24L * 60L * 60L * 1000L;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private long lastAccessUpdate = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
		lastAccessUpdate = System.currentTimeMillis();
	}

	/** Milliseconds since the epoch; 0 means the token does not expire. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, DEFAULT_AUTH_ACTIVITY_CODE, listener);
	}

	public void authorize(Activity activity, final String[] permissions, int activityCode, final DialogListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("client_id", appId);
				params.putString("redirect_uri", REDIRECT_URI);
				params.putString("type", "user_agent");
				params.putString("display", "touch");
				if (permissions.length > 0) {
					params.putString("scope", TextUtils.join(",", permissions));
				}
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(graphUrl("dialog/oauth") + "?" + encodeUrl(params)).openConnection();
					conn.setInstanceFollowRedirects(false);
					int status = conn.getResponseCode();
					String location = conn.getHeaderField("Location");
					conn.disconnect();
					if (location == null || !location.startsWith(REDIRECT_URI)) {
						throw new IOException("The sign-in dialog answered " + status + " without going back to " + REDIRECT_URI);
					}
					final Bundle values = decodeUrl(location.substring(REDIRECT_URI.length()).replace('?', '&').replace('#', '&'));
					main.post(new Runnable() {
						public void run() {
							completeAuthorize(values, listener);
						}
					});
				} catch (final IOException e) {
					main.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.getMessage(), e));
						}
					});
				}
			}
		}.start();
	}

	private void completeAuthorize(Bundle values, DialogListener listener) {
		String error = values.getString("error");
		if (error != null) {
			if (error.equals("access_denied")) {
				listener.onCancel();
			} else {
				String description = values.getString("error_description");
				listener.onFacebookError(new FacebookError(description != null ? description : error));
			}
			return;
		}
		setAccessToken(values.getString("access_token"));
		setAccessExpiresIn(values.getString("expires_in"));
		if (isSessionValid()) {
			listener.onComplete(values);
		} else {
			listener.onFacebookError(new FacebookError("Failed to receive access token."));
		}
	}

	private void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			setAccessExpires(expiresIn.equals("0") ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
		}
	}

	/** The stand-in never starts an activity to sign in, so no activity result belongs to it. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Revokes the token at the service, then forgets it. */
	public String logout(Context context) throws MalformedURLException, IOException {
		String response = request("me/permissions", new Bundle(), "DELETE");
		setAccessToken(null);
		setAccessExpires(0);
		return response;
	}

	/**
	 * A valid token set more than a day ago is exchanged for a fresh one in the background; the
	 * listener, if any, hears of it on the main thread.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, final ServiceListener listener) {
		if (!isSessionValid() || System.currentTimeMillis() - lastAccessUpdate < REFRESH_TOKEN_BARRIER) {
			return true;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		final String token = accessToken;
		new Thread() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("grant_type", "fb_exchange_token");
				params.putString("client_id", appId);
				params.putString("fb_exchange_token", token);
				try {
					final Bundle values = decodeUrl(openUrl(graphUrl("oauth/access_token"), "GET", params));
					main.post(new Runnable() {
						public void run() {
							if (values.getString("access_token") == null) {
								if (listener != null) {
									listener.onFacebookError(new FacebookError("Failed to extend the access token."));
								}
								return;
							}
							setAccessToken(values.getString("access_token"));
							setAccessExpiresIn(values.getString("expires"));
							if (listener != null) {
								listener.onComplete(values);
							}
						}
					});
				} catch (final IOException e) {
					main.post(new Runnable() {
						public void run() {
							if (listener != null) {
								listener.onError(new Error(e));
							}
						}
					});
				}
			}
		}.start();
		return true;
	}

	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		return request(graphPath, params, "GET");
	}

	/** Blocking Graph call; a Graph error comes back as its JSON body, as in the SDK. */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		Bundle all = new Bundle(params);
		all.putString("format", "json");
		if (isSessionValid()) {
			all.putString("access_token", getAccessToken());
		}
		return openUrl(graphUrl(graphPath), httpMethod, all);
	}

	static String graphUrl(String path) {
		return Settings.getInstance().getServerRoot() + "/graph/" + path;
	}

	/** Methods other than GET go as a form POST naming the method, as the SDK sent them. */
	private static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		HttpURLConnection conn;
		if (method.equals("GET")) {
			conn = (HttpURLConnection) new URL(url + "?" + encodeUrl(params)).openConnection();
		} else {
			if (!params.containsKey("method")) {
				params.putString("method", method);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(encodeUrl(params).getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}

	private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (!(value instanceof String)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode((String) value, "UTF-8"));
		}
		return sb.toString();
	}

	private static Bundle decodeUrl(String s) throws UnsupportedEncodingException {
		Bundle params = new Bundle();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(Error e);
	}
}
