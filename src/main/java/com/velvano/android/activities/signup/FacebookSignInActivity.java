/*
 * Signs the user in with Facebook as soon as the activity is created. Authorization stores the
 * access token and expiry in Settings and shows a spinner. It then fetches the "me" profile with
 * the async runner and parses it with Gson using MM/dd/yyyy dates. Age and gender are registered
 * as Mixpanel super properties, and the session's Facebook sign-in is then started on the main
 * thread. On success the user goes to GlobalTabs. If the API reports the account does not exist,
 * CreateAccountActivity opens prefilled with the profile. Any other API error shows its details,
 * and a reply with no data shows a timeout toast.
 */
package com.velvano.android.activities.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvano.android.CreateAccountActivity;
import com.velvano.android.R;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.APIError;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.User;
import com.velvano.facebook.FacebookUser;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;

public class FacebookSignInActivity extends RoboFragmentActivity {
	private Facebook facebook;
	/**
	 * Created during construction on the main thread, so every posted Runnable runs there.
	 */
	private Handler handler = new Handler();

	private MPMetrics mpMetrics;
	/**
	 * Kept as a field so the sign-in callback can pass the profile to account creation.
	 */
	FacebookUser facebookUser;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the SDK's login result back to it so the DialogListener below is called.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
		facebook = new Facebook(Settings.getInstance().getFacebookAppId());
		authorizeFacebook();
	}

	/**
	 * Stays null until authorization completes, which is why each use checks for null.
	 */
	ProgressDialog dialogP;

	@Override
	protected void onDestroy() {
		// Dismissed before the activity's window is torn down.
		if (dialogP!=null)dialogP.dismiss();
		super.onDestroy();
		this.mpMetrics.flushAll();
	}

	private void authorizeFacebook() {
		final String[] permissions = {"user_about_me", "user_birthday", "user_location", "email", "publish_stream", "offline_access", "read_friendlists"};
		facebook.authorize(FacebookSignInActivity.this, permissions, new Facebook.DialogListener(){

			public void onCancel() {
				// Cancelling authorization closes the activity.
				FacebookSignInActivity.this.finish();
			}

			public void onFacebookError(final FacebookError e) {
				// SDK errors are shown on the main thread, and the activity stays open.
				handler.post(new Runnable(){

					public void run() {
						new AlertDialog.Builder(FacebookSignInActivity.this)
								.setCancelable(true)
								.setTitle(R.string.dialog_title_facebook_error)
								.setMessage(e.getMessage())
								.show();		
					}

				});

			}

			public void onError(final DialogError e) {

				handler.post(new Runnable(){

					public void run() {
						new AlertDialog.Builder(FacebookSignInActivity.this)
								.setCancelable(true)
								.setTitle(R.string.dialog_title_dialog_error)
								.setMessage(e.getMessage())
								.show();		
					}

				});

			}

			public void onComplete(Bundle bundle) {
				Settings settings = Settings.getInstance();
				settings.setFacebookAccessToken(facebook.getAccessToken());
				// Saved in Settings so later Facebook calls can reuse the token.
				settings.setFacebookAccessExpires(facebook.getAccessExpires());

				dialogP = new ProgressDialog(FacebookSignInActivity.this);
				dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialogP.setMessage("Signing into voxly");
				dialogP.show();

				signInWithFacebook();
			}

		});
	}

	private void signInWithFacebook() {
		AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);

		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,name,gender,locale,username,third_party_id,timezone,birthday,email,location");
		// The runner issues the request on a background thread, so UI work in these callbacks is
		// posted to the handler.
		runner.request("me", params, new AsyncFacebookRunner.RequestListener(){

			public void onComplete(String response, Object state) {

				try {

					JsonParser parser = new JsonParser();
					Gson facebookGson = new GsonBuilder()
							.setDateFormat("MM/dd/yyyy")
							.create();

					JsonElement je = parser.parse(response);	
					// A Graph reply carrying an "error" key is treated like a parse failure, and
					// both only dismiss the spinner.
					if (je.getAsJsonObject().has("error")) {
						facebookSignInFailed();
						return;
					}
					facebookUser = facebookGson.fromJson(je, FacebookUser.class);

				} catch (JsonSyntaxException e) {
					facebookSignInFailed();
					return;
				}
				
				// Age is the year difference, lowered by one if this year's birthday has not come
				// yet. For example, with a birth month and day of 8/15 and a current month and day
				// of 3/10, a year difference of 22 becomes 21.
				int age = 0;
				if (facebookUser.getBirthday() != null) {
					Calendar dob = Calendar.getInstance();  
					dob.setTime(facebookUser.getBirthday());  
					Calendar today = Calendar.getInstance(); 
					age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR); 
					if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
							|| (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
							&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)))
						age--;
				}
				
				JSONObject properties = new JSONObject();
				try {
					// Age stays 0 when there is no birthday, and only positive ages are
					// registered.
					if (age > 0)
						properties.put("age", age);
					properties.put("gender", facebookUser.getGender());
				} catch(Exception e) { }
				// Super properties are attached to every event tracked later.
				mpMetrics.registerSuperProperties(properties);
				
				// The reply's toasts and screens need the main thread, so the request starts there.
				handler.post(new Runnable() { public void run() {
				HalloClientSession clientSession = HalloClientSession.currentSession();
				clientSession.signInWithFacebook(facebookUser.getId(), facebook.getAccessToken(), facebook.getAccessExpires(), 
						new HalloClientCallback() {
					@Override
					protected void completed(boolean success,
							Object data, Throwable ex) {
						if (success) {
							Intent intent = new Intent(FacebookSignInActivity.this, GlobalTabs.class);
							// The task flag starts GlobalTabs in a new task, and the extra marks
							// it as not a sign-in launch.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("signin", false);
							finish();
							startActivity(intent);
						}
						else if (data != null) {
							// On failure, non-null data holds the APIError for the reply.
							APIError err = (APIError)data;
							// A zero from compareTo means the same enum constant, which sends a
							// new Facebook user to account creation.
							if (err.getCode().compareTo(APIErrorCode.ACCOUNT_DOES_NOT_EXIST) == 0) {
								mpMetrics.track("facebook_signup", null);
								// Flushed before leaving so the signup event is sent.
								mpMetrics.flushAll();
								Intent intent = new Intent(getBaseContext(), CreateAccountActivity.class);
								intent.putExtra("user", new User(facebookUser));
								intent.putExtra("accountType", "facebook");
								startActivity(intent);
								finish();
								return;
							}
							Toast.makeText(FacebookSignInActivity.this, err.getDetails(), Toast.LENGTH_SHORT).show();
							finish();
						}
						else {
							Toast.makeText(FacebookSignInActivity.this, "Network timeout. Please try again.", Toast.LENGTH_SHORT).show();
							finish();
						}
					}}, getBaseContext());
				}});

			}

			public void onIOException(IOException e, Object state) {
				facebookSignInFailed();
			}

			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				facebookSignInFailed();
			}

			public void onMalformedURLException(MalformedURLException e, Object state) {
				facebookSignInFailed();
			}

			public void onFacebookError(FacebookError e, Object state) {
				facebookSignInFailed();	
			}

		});
	}

	private void facebookSignInFailed() {
		// Failures only dismiss the spinner, on the main thread, and leave the activity open.
		handler.post(new Runnable() { public void run() {
			if (dialogP != null)
				dialogP.dismiss();
		}});
	}

}
