/*
 * Signs a user in or up through Facebook. triggerSignIn asks Facebook to authorize a set of
 * permissions; on success the token and expiry go to Settings, and the profile is fetched from the
 * Graph "me" endpoint. The profile JSON becomes a FacebookUser, whose id and token are passed to
 * the session's Facebook sign-in. Success opens GlobalTabs and finishes the host activity, while
 * failure opens CreateAccountActivity prefilled with that user. Errors end in a dialog or toast
 * posted through the shared handler.
 */
package com.velvano.android.activities.signup;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velvano.android.CreateAccountActivity;
import com.velvano.android.R;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.facebook.FacebookUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import roboguice.fragment.RoboFragment;

public class FacebookSignUpFragment extends RoboFragment {

	@Inject
	private Facebook facebook;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper. The Facebook
	 * callbacks use it to show dialogs and toasts there rather than on the thread that delivered
	 * the callback.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on so the injected Facebook object can complete an authorization flow
		// that came back as an activity result.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void triggerSignIn() {
		authorizeFacebook();
	}
	
	private void authorizeFacebook() {
		// The profile fields requested later, such as birthday, email and location, depend on the
		// matching grants asked for here.
		String[] permissions = new String[] { 
				"user_about_me", "user_birthday", "user_location", 
				"email", 
				"publish_stream",
				"offline_access", 
				"read_friendlists" };
		facebook.authorize(getActivity(), permissions, new Facebook.DialogListener() {
			@Override
			public void onCancel() {}
			@Override
			public void onComplete(Bundle values) {
				Settings settings = Settings.getInstance();
				// Token and expiry are stored before the profile request, so they are kept even if
				// the later steps fail.
				settings.setFacebookAccessToken(facebook.getAccessToken());
				settings.setFacebookAccessExpires(facebook.getAccessExpires());
				signUpWithFacebook();
			}
			@Override
			public void onFacebookError(final FacebookError e) { 
				handler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
							.setCancelable(true)
							.setTitle(R.string.dialog_title_facebook_error)
							.setMessage(e.getMessage()).show();
					}
				});
			}

			@Override
			public void onError(final DialogError e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
							.setCancelable(true)
							.setTitle(R.string.dialog_title_dialog_error)
							.setMessage(e.getMessage()).show();
					}
					
				});
			}
		});
	}
	
	private void signUpWithFacebook() {
		AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
		params.putString("fields", "id,first_name,last_name,name,gender,locale,username,third_party_id,timezone,birthday,email,location");
		asyncFacebookRunner.request("me", params, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				JsonParser parser = new JsonParser();
				// Dates in the response are read as month/day/year, e.g. "04/23/1990".
				Gson fbGson = new GsonBuilder().setDateFormat("MM/dd/yyyy").create();
				JsonElement je = parser.parse(response);
				// A Graph error reply is an object with an "error" key; it gets the same failure
				// toast, and nothing after it runs.
				if (je.getAsJsonObject().has("error")) {
					facebookSignInFailed();
					return;
				}
				final FacebookUser facebookUser = fbGson.fromJson(je, FacebookUser.class);

				// A Facebook user who already has an account signs in; anyone else gets the form.
				HalloClientSession.currentSession().signInWithFacebook(facebookUser.getId(), facebook.getAccessToken(), facebook.getAccessExpires(),
						new HalloClientCallback() {
					@Override
					protected void completed(boolean success, Object data, Throwable ex) {
						// Only the success path finishes the host activity, so back does not
						// return to sign-up; "signin" is false, as in the tutorial's exit button.
						if (success) {
							startActivity(new Intent(getActivity(), GlobalTabs.class).putExtra("signin", false));
							getActivity().finish();
							return;
						}
						// The Facebook profile is wrapped in a User for the account form and
						// tagged with accountType "facebook"; the host activity stays open.
						Intent createAccountIntent = new Intent(getActivity(), CreateAccountActivity.class);
						createAccountIntent.putExtra("user", new User(facebookUser));
						createAccountIntent.putExtra("accountType", "facebook");

						startActivity(createAccountIntent);
					}
				}, getActivity());
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				// IO, missing-file, malformed-URL and Facebook errors all end in the same toast;
				// the exception itself is neither shown nor logged.
				facebookSignInFailed();
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				facebookSignInFailed();
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				facebookSignInFailed();
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				facebookSignInFailed();
			}
		});
	}
	
	private void facebookSignInFailed() {
		// AsyncFacebookRunner calls its listener from its own worker thread, so the toast is
		// posted through the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(getActivity(), "Failed to sign in with Facebook", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
}
