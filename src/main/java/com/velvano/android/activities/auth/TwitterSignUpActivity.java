/*
 * Creates a new account from a Twitter login, using the same OAuth PIN flow as the sign-in
 * activity. A WebView shows Twitter's authentication page, and injected JavaScript reports the PIN
 * to PinRegister on the UI thread. PinRegister exchanges the PIN for an access token, builds a
 * User from the Twitter profile, and starts CreateAccountActivity. WaitDialog ties the activity's
 * lifetime to the progress dialog: dismissing it, including from onPause, finishes the activity.
 */
package com.velvano.android.activities.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velvano.android.CreateAccountActivity;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterSignUpActivity extends FragmentActivity {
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
	 * A single instance for the whole activity. Because its onDismiss calls finish, any dismissal
	 * ends sign-up.
	 */
	private WaitDialog waitDialog = new WaitDialog();	

	/**
	 * Same PIN-extraction script as the sign-in activity, but without the error-page check, so
	 * pages with errors never call back into the bridge.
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
		+ "}}";

	@Override
	public void onPause() {
		super.onPause();
		// The isShowing guard avoids dismissing a fragment that was never shown. When it is
		// showing, dismissing it finishes the activity, so leaving the screen abandons sign-up.
		if (waitDialog.isShowing())
			waitDialog.dismiss();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSavePassword(false);
		webview.addJavascriptInterface(new PinRegister(), "PINREGISTER");
		webview.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				CookieManager manager = CookieManager.getInstance();
				String cookie = manager.getCookie(url);
				// Unlike sign-in, the spinner is shown on every qualifying page start, including
				// the first one.
				if (!TextUtils.isEmpty(cookie) ||
						url.endsWith("oauth/authenticate"))
					waitDialog.show(getSupportFragmentManager(), "waitDialog"); 
			}
			public void onPageFinished(WebView view, String url) 
			{
				CookieManager manager = CookieManager.getInstance();
				String cookie = manager.getCookie(url);

				if (!TextUtils.isEmpty(cookie) ||
						url.endsWith("oauth/authenticate")) {
					view.loadUrl(JAVASCRIPT);
				}
			} 
		});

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

	private class PinRegister implements Runnable 
	{

		private String pin;

		public void setPin(String pin) {
			this.pin = pin;
			// Runs the exchange on the UI thread, not on a new thread.
			runOnUiThread(this);			
		}

		@Override
		public void run() {
			// The PIN is handled only while the wait dialog is visible. A report that arrives
			// after it has been dismissed is ignored.
			if(waitDialog==null || !waitDialog.isShowing())
				return;

			// Dismissing triggers onDismiss, which calls finish. The token exchange and the
			// hand-off to CreateAccountActivity still run in this same call.
			waitDialog.dismiss();
			waitDialog.setCancelable(false);

			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
				String token = accessToken.getToken();
				String secret = accessToken.getTokenSecret();	

				try {
					Intent intent = new Intent(getBaseContext(), CreateAccountActivity.class);
					// If the profile lookup throws, no intent is started, but the activity still
					// finishes just below.
					intent.putExtra("user", new User(twitter.showUser(twitter.getId()), token, secret));
					intent.putExtra("accountType", "twitter");
					startActivity(intent);
				} catch (TwitterException e) {
				}
				finish();
			}
			catch(TwitterException e)
			{
				// If the token exchange fails, the dialog, already dismissed above, is dismissed
				// again only if it is showing, and the user gets no message.
				if(waitDialog.isShowing())
					waitDialog.dismiss();
			}
		}
	}

	/**
	 * A progress dialog kept as a fragment. It can be cancelled, and closing it finishes the host
	 * activity.
	 */
	private class WaitDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(true);
			dialog.setMessage("Please wait...");
			dialog.setIndeterminate(true);

			return dialog;
		}

		public boolean isShowing()
		{
			Dialog dialog = getDialog();
			// Returns false before the dialog has been created, for example when the fragment has
			// not been shown yet.
			return (dialog!=null) && dialog.isShowing();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			finish();
		}
	}
}
