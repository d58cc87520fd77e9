/*
 * Runs a Facebook login with no visible window and returns the outcome to the activity that
 * launched it. onCreate registers a broadcast receiver and then calls triggerSignIn. triggerSignIn
 * asks the Facebook SDK to authorize a fixed set of permissions. When that succeeds, the access
 * token and its expiry go to TapvoxClientService. The final result comes back later as a
 * FacebookSignIn broadcast, which sets the result code and finishes the activity. A cancel ends
 * the activity at once, while SDK errors only show an alert.
 */
package com.velvano.android.activities.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;

import javax.inject.Inject;

import roboguice.activity.RoboFragmentActivity;

public class FacebookAuthenticatorActivity extends RoboFragmentActivity {
	@Inject
	private Facebook facebook;
	private Handler handler = new Handler();
	private BroadcastReceiver receiver;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the SDK so that an authorization run in another activity (such as
		// the Facebook app) can complete and call the listener set in triggerSignIn.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	{
		// The receiver is built in an instance initializer, so it exists before onCreate registers
		// it. Only the FacebookSignIn action is handled. The Failure category maps to
		// RESULT_FIRST_USER, and anything else maps to RESULT_OK.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.tapvox.android.TapVoxClientService.FacebookSignIn")) {
					if(intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure"))
						FacebookAuthenticatorActivity.this.setResult(Activity.RESULT_FIRST_USER);
					else
						FacebookAuthenticatorActivity.this.setResult(Activity.RESULT_OK);
					finish();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration must come before triggerSignIn, or a fast service reply could be missed.
		// onDestroy unregisters the same receiver.
		registerReceiver(receiver, TapvoxClientService.INTENT_FILTER);

		setVisible(false);

		triggerSignIn();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void triggerSignIn() {
		String permissions[] = {
				"user_about_me",
				"user_birthday",
				"user_location",
				"email",
				"publish_stream",
				"offline_access"};
		facebook.authorize(this, permissions, new Facebook.DialogListener() {

			@Override
			public void onCancel() {
				FacebookAuthenticatorActivity.this.setResult(Activity.RESULT_CANCELED);
				finish();
			}

			@Override
			public void onFacebookError(final FacebookError e) {
				// The Handler was created while the activity was constructed, so it posts the
				// dialog to that thread's looper. No result is set and the activity does not
				// finish here.
				handler.post(new Runnable() {
					public void run() {

						AlertDialog builder = new AlertDialog.Builder(FacebookAuthenticatorActivity.this)
						.setCancelable(true)
						.setTitle(R.string.dialog_title_facebook_error)
						.setMessage(e.getMessage()).show();
					}
				});
			}

			@Override
			public void onError(final DialogError e) {
				handler.post(new Runnable() {
					public void run() {

						AlertDialog builder = new AlertDialog.Builder(FacebookAuthenticatorActivity.this)
						.setCancelable(true)
						.setTitle(R.string.dialog_title_dialog_error)
						.setMessage(e.getMessage()).show();
					}
				});
			}

			@Override
			public void onComplete(Bundle arg0) {
				// Sets no result and does not finish. Both happen in the receiver once the service
				// broadcasts its sign-in outcome.
				TapvoxClientService.sendSignInWithFacebookIntent(
						FacebookAuthenticatorActivity.this, 
						facebook.getAccessToken(), 
						facebook.getAccessExpires());
			}
		});
	}
}
