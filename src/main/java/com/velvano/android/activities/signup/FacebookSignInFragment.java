/*
 * Fragment that signs in with Facebook only when its host calls triggerSignIn. It authorizes with
 * forced dialog auth, saves the token and expiry in Settings, fetches the "me" profile and signs
 * into the session. A successful sign-in opens the Facebook onboarding screen and finishes the
 * host. Any failure opens account creation prefilled with the profile. An error reply from the
 * profile request triggers one reauthorization with a fresh Facebook object, and canAttempt blocks
 * any further retries.
 */
package com.velvano.android.activities.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.velvano.android.CreateAccountActivity;
import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.facebook.FacebookUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import roboguice.fragment.RoboFragment;

public class FacebookSignInFragment extends RoboFragment {

	/**
	 * Replaced with a fresh object on the first error reply, so every later call uses the new one.
	 */
	private Facebook facebook = new Facebook(Settings.getInstance().getFacebookAppId());
	private Handler handler = new Handler();
	ProgressDialog dialogP;
	/**
	 * Allows exactly one reauthorization after an error reply.
	 */
	private boolean canAttempt = true;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns the login result to the SDK so the DialogListener fires.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void triggerSignIn() {
		authorizeFacebook();
	}
	
	private void authorizeFacebook() {
		final String[] permissions = {"user_about_me", "user_birthday", "user_location", "email", "publish_stream", "read_friendlists"};
		// FORCE_DIALOG_AUTH makes the SDK use its login dialog rather than single sign-on.
		facebook.authorize(getActivity(), permissions, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener(){

			// Cancelling leaves the user on the host screen.
			public void onCancel() {
				
			}

			public void onFacebookError(final FacebookError e) {
				handler.post(new Runnable(){

					public void run() {
						new AlertDialog.Builder(getActivity())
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
						new AlertDialog.Builder(getActivity())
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
				settings.setFacebookAccessExpires(facebook.getAccessExpires());

				signInWithFacebook();
			}

		});
	}

	private void signInWithFacebook() {
		AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);

		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,name,gender,locale,username,third_party_id,timezone,birthday,email,location");
		runner.request("me", params, new AsyncFacebookRunner.RequestListener(){

			public void onComplete(String response, Object state) {
				JsonParser parser = new JsonParser();
				Gson facebookGson = new GsonBuilder()
				.setDateFormat("MM/dd/yyyy")
				.create();

				// Runs on the runner's background thread.
				JsonElement je = parser.parse(response);
				if (je.getAsJsonObject().has("error")) {
					// On the first error the fragment swaps in a new Facebook object and
					// reauthorizes on the main thread. On a second error canAttempt is already
					// false, so no retry follows.
					if (canAttempt){
						
						facebook = new Facebook(Settings.getInstance().getFacebookAppId());
						handler.post(new Runnable(){

							public void run() {
								authorizeFacebook();
							}

						});
					}
					facebookSignInFailed();
					canAttempt = false;
					return;
				}
				// Final so the session callback can pass it to account creation.
				final FacebookUser facebookUser = facebookGson.fromJson(je, FacebookUser.class);

				HalloClientSession clientSession = HalloClientSession.currentSession();
				
				clientSession.signInWithFacebook(facebookUser.getId(), facebook.getAccessToken(), facebook.getAccessExpires(), 
						new HalloClientCallback() {
					@Override
					protected void completed(boolean success,
							Object data, Throwable ex) {
						// Success opens onboarding. Any other outcome, whatever its cause, opens
						// account creation.
						if (success) {
							Intent intent = new Intent(getActivity(), FacebookOnboardingActivity.class);
							startActivity(intent);
							getActivity().finish();
						} 
						else {
							Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
							intent.putExtra("user", new User(facebookUser));
							intent.putExtra("accountType", "facebook");
							startActivity(intent);
						}
					}}, getActivity());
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
		
	}

}
