/*
 * Signs a user into Hallo, or links Twitter to the current Hallo account, using Twitter's OAuth
 * PIN flow in a WebView. onCreate gets a request token and loads Twitter's authentication page.
 * After each page load, injected JavaScript looks for the PIN and reports it through the
 * PinRegister bridge. PinRegister exchanges the PIN for an access token on a new thread, stores
 * the credentials in Settings, and then either signs in or links, depending on the "connect"
 * extra. Main-thread work is posted through handler or runOnUiThread. Every failure path shows a
 * toast or alert and finishes the activity.
 */
package com.velvano.android.activities.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velvano.android.CreateAccountActivity;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.User;
import com.mixpanel.android.mpmetrics.MPMetrics;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterSignInActivity extends FragmentActivity {
	/**
	 * Bound to the main looper so that PinRegister's background thread can post session calls and
	 * dialogs to the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Web view showing the Twitter login page
	 */
	private WebView webview;
	/**
	 * Link to the twitter object
	 */
	private Twitter twitter;
	/**
	 * Request token
	 */
	private RequestToken requestToken;
	/**
	 * dialogW shows while the PIN is being verified with Twitter. dialogP shows during the Hallo
	 * sign-in or linking step, and onDestroy dismisses it.
	 */
	ProgressDialog dialogW, dialogP;
	/**
	 * Taken from the "connect" extra. When true, Twitter is linked to the current session user.
	 * When false, the user signs into Hallo with Twitter.
	 */
	private boolean connectFlag;
	private MPMetrics mpMetrics;

	/**
	 * Looks for an element with id 'oauth-pin' or 'oauth_pin'. It accepts a seven-character value
	 * from the element's inner HTML, or failing that from its first code child, and passes it to
	 * setPin. If the page has any element with class 'error', it calls closeDialog instead.
	 */
	private static final String JAVASCRIPT = "javascript:"
		+ "var d = document.getElementById('oauth-pin');"
		+ "if (d == null)"
		+ "d = document.getElementById('oauth_pin');"
		+ "if (d) {"
		+ "var pin = d.innerHTML;"
		+ "if (pin.length == 7)"
		+ "window.PINREGISTER.setPin(pin);"
		+ "else {"
		+ "pin = d.getElementsByTagName('code');"
		+ "if (pin.length > 0)"
		+ "pin = pin[0].innerHTML;"
		+ "if (pin.length == 7)"
		+ "window.PINREGISTER.setPin(pin);"
		+ "}"
		+ "} "
		+"var er = document.getElementsByClassName('error');"
		+ "if(er.length != 0)"
		+ "window.PINREGISTER.closeDialog(); ";
	/**
	 * Set after the script is first injected, so onPageStarted shows the spinner only for later
	 * page loads, such as after the login form is submitted.
	 */
	private boolean second = false;
	private TwitterSignInActivity context;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(dialogP!=null)
			dialogP.dismiss();
		super.onDestroy();
		// Sends any Mixpanel events still queued, such as the twitter_signup event tracked before
		// moving to account creation.
		mpMetrics.flushAll();
	}

	@Override
	public void onStart() {
		super.onStart();
		context = this;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
		dialogW = new ProgressDialog(this);
		dialogW.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogW.setMessage("Signing into Twitter");
		// Expects the launching intent to carry extras. If getExtras() returns null, this line
		// throws.
		connectFlag = getIntent().getExtras().getBoolean("connect");		
		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSavePassword(false);
		// The injected script reaches this object as window.PINREGISTER. Only its setPin and
		// closeDialog are called from the page.
		webview.addJavascriptInterface(new PinRegister(), "PINREGISTER");
		webview.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				CookieManager manager = CookieManager.getInstance();
				String cookie = manager.getCookie(url);
				// Both conditions must hold: the page has cookies or is the oauth/authenticate
				// URL, and the script has already run once.
				if ((!TextUtils.isEmpty(cookie) ||
						url.endsWith("oauth/authenticate")) && second)
					dialogW.show(); 

			}
			public void onPageFinished(WebView view, String url) 
			{
				CookieManager manager = CookieManager.getInstance();
				String cookie = manager.getCookie(url);

				// Injects the PIN script into pages that have cookies or end in
				// oauth/authenticate, then marks that the first injection has happened.
				if (!TextUtils.isEmpty(cookie) ||
						url.endsWith("oauth/authenticate")) {
					view.loadUrl(JAVASCRIPT);
					second = true;
				}
			} 
		});

		// The request token is fetched synchronously. If it fails, the activity shows a toast and
		// finishes, requestToken stays null, and the check below skips loading any URL.
		try {
			twitter = Settings.getInstance().getTwitterInstance();
			requestToken = twitter.getOAuthRequestToken();
		} catch (TwitterException e) {
			Toast.makeText(this, "Could not reach Twitter. Please try again.", Toast.LENGTH_SHORT).show();
			finish();
		}
		if (requestToken != null) {
			String url = requestToken.getAuthenticationURL();
			webview.loadUrl(url);
		}

		setContentView(webview);
	}

	/**
	 * The JavaScript bridge. Each setPin call stores the PIN and starts a new thread that runs
	 * run(), so network calls stay off the UI thread.
	 */
	private class PinRegister implements Runnable 
	{

		private String pin;

		public void setPin(String pin) {
			this.pin = pin;
			new Thread(this).start();
		}

		/**
		 * Called by the script when the page shows an error. It hides the verification spinner
		 * only if it is showing.
		 */
		public void closeDialog()
		{
			if(dialogW!=null && dialogW.isShowing())
				dialogW.dismiss();
		}


		@Override
		public void run() 
		{
			try {
				// Exchanges the request token and PIN for an access token. A TwitterException from
				// here, or from any later Twitter call in this block, jumps to the catch at the
				// end.
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
				String token = accessToken.getToken();
				String secret = accessToken.getTokenSecret();	

				Settings settings = Settings.getInstance();
				twitter.setOAuthAccessToken(accessToken);
				// After setOAuthAccessToken, getId returns the id of the account the user actually
				// logged into. The sign-in and link paths below both rely on it.
				final long twitterId = twitter.getId();
				settings.setTwitterAccessSecret(secret);
				settings.setTwitterAccessToken(token);
				dialogW.dismiss();
				if(!connectFlag)
				{
					runOnUiThread(new Runnable() {
						public void run() {
							dialogP = new ProgressDialog(TwitterSignInActivity.this);
							dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							dialogP.show();
							dialogP.setMessage("Signing into hallo");	
						}
					});

					// The profile lookup runs on this worker thread. Only the session call is
					// posted to the main thread.
					final twitter4j.User twitterUser = twitter.showUser(twitterId);
					String twitterName = twitterUser.getScreenName();
					settings.setTwitterName(twitterName);

					handler.post(new Runnable() { public void run() {
					HalloClientSession.currentSession().signInWithTwitter(twitterId, token, secret, twitterName, new HalloClientCallback() {
						
						@Override
						protected void completed(boolean success, Object data, Throwable ex) {
							if(success) {
								Intent intent = new Intent(getBaseContext(), GlobalTabs.class);
								intent.putExtra("signin", false);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								finish();
							}
							else if(data==null) {
								Toast.makeText(TwitterSignInActivity.this, "Network timeout. Please try again.", Toast.LENGTH_SHORT).show();
								finish();
							}
							else {
								// The cast assumes that any non-null data on failure is an
								// APIError.
								APIError err = (APIError)data;

								if(err.getCode().compareTo(APIErrorCode.ACCOUNT_DOES_NOT_EXIST) == 0) {
									mpMetrics.track("twitter_signup", null);
									mpMetrics.flushAll();

									Intent intent = new Intent(getBaseContext(), CreateAccountActivity.class);
									intent.putExtra("user", new User(twitterUser, token, secret));
									intent.putExtra("accountType", "twitter");	
									startActivity(intent);
									finish();
								}
								else {
									// Overwrites the stored secret, token and name, and removes
									// every WebView cookie, so the next attempt cannot reuse this
									// Twitter login.
									settings.setTwitterAccessSecret("TwitSecret");
									settings.setTwitterAccessToken("TwitToken");
									settings.setTwitterName("");
									CookieManager cookieManager = CookieManager.getInstance();
									cookieManager.removeAllCookie();

									Toast.makeText(TwitterSignInActivity.this, err.getDetails(), Toast.LENGTH_SHORT).show();	

									finish();
								}
							}
						}
					}, getBaseContext());
					}});
				}
				else
				{
					runOnUiThread(new Runnable() {
						public void run() {
							dialogP = new ProgressDialog(TwitterSignInActivity.this);
							dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							dialogP.show();
							dialogP.setMessage("Linking your account to Twitter");
						}
					});
                    // Linking is allowed when the session user has no Twitter id yet
                    // (InvalidTwitterId), or when that id matches the account just logged in. For
                    // example, a stored id of 42 with a login as 42 passes, while a login as 43 is
                    // refused with the Invalid Twitter Login alert.
                    boolean isTwitterLoginValid = true;
                    HalloClientSession session = HalloClientSession.currentSession();
                    if(session.getSessionUser().getTwitterId()==User.InvalidTwitterId)
                        isTwitterLoginValid = true;
                    else
                        isTwitterLoginValid = (session.getSessionUser().getTwitterId() == twitter.getId());

                    if(isTwitterLoginValid) {
                        String twitterName = twitter.showUser(twitter.getId()).getScreenName();

                        handler.post(new Runnable() { public void run() {
                        HalloUsersSource usource = new HalloUsersSource(session,
                                getBaseContext());
                        // On failure, the alert's message names the Twitter screen name when the
                        // error code is TWITTER_ID_TAKEN. Stored credentials and cookies are reset
                        // and the users source is disposed, and the activity finishes when the
                        // user taps OK. On success, the activity finishes.
                        usource.linkMyAccountToTwitter(twitterId, token, secret, twitterName, new HalloClientCallback() {
                            @Override
                            protected void completed(boolean success, final Object data,
                                                     Throwable ex) {
                                if (!success) {
                                    String errorMessage = "An unexpected error occurred. The Hallo team has been notified and is looking into it.";
                                    if (data != null && data instanceof APIError) {
                                        APIError apiError = (APIError) data;
                                        if (apiError.getCode().compareTo(APIErrorCode.TWITTER_ID_TAKEN) == 0)
                                            errorMessage = "The " + twitterName + " is already used. Please use another account.";

                                    }
                                    new AlertDialog.Builder(TwitterSignInActivity.this)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle("Error")
                                            .setMessage(errorMessage)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();

                                    settings.setTwitterAccessSecret("TwitSecret");
                                    settings.setTwitterAccessToken("TwitToken");
                                    settings.setTwitterName("");
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookie();
                                    usource.dispose();
                                }
                                else
                                    finish();
                            }
                        });

                        // These steps run right after the link request is issued, not inside its
                        // callback. So the credentials, Twitter id and name are saved, and the
                        // broadcast is sent, before the server answers.
                        session.saveTwitterCredentials(token, secret, twitterName, getBaseContext());
                        HalloClientSession.currentSession().getSessionUser().setTwitterId(twitterId);
                        settings.setTwitterName(twitterName);
						LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
						// Sent through LocalBroadcastManager, so only receivers in this app's
						// process get the Twitter-connected notification.
						Intent intent = new Intent("com.velvano.notifications.HalloTwitterConnectedNotification");
						broadcaster.sendBroadcast(intent);
                        }});
                    }
                    else
                    {
                        handler.post(new Runnable() { public void run() {
                        new AlertDialog.Builder(TwitterSignInActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Invalid Twitter Login")
                                .setMessage("Please login with the Twitter account you have previously used")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                        }});

                        // Runs on the worker thread straight after the alert is posted. The
                        // rejected account's credentials and cookies are cleared even before the
                        // user dismisses the alert.
                        settings.setTwitterAccessSecret("TwitSecret");
                        settings.setTwitterAccessToken("TwitToken");
                        settings.setTwitterName("");
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                    }
				}
			}
			catch(TwitterException e)
			{
				// Any Twitter failure in the exchange or lookups ends here: the spinner is hidden,
				// and a toast and finish are posted to the UI thread.
				dialogW.dismiss();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TwitterSignInActivity.this, "Could not sign in with Twitter. Please try again.", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}
	}
}
