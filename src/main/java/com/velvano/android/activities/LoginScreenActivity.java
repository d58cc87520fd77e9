/*
 * Login screen offering Facebook and Twitter sign-in. Facebook opens FacebookSignInActivity, while
 * Twitter goes through a TwitterSignInFragment added under the tag "twitin" without a container.
 * Either choice finishes this screen.
 */
package com.velvano.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;

import com.velvano.android.R;
import com.velvano.android.activities.signup.FacebookSignInActivity;
import com.velvano.android.activities.signup.TwitterSignInFragment;

import roboguice.activity.RoboFragmentActivity;

public class LoginScreenActivity extends RoboFragmentActivity {
	
	private TwitterSignInFragment twitterFragment;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen_layout);
		final FragmentManager fm1 = getSupportFragmentManager();
		// Reusing an existing fragment by tag avoids adding a duplicate after recreation.
		twitterFragment = (TwitterSignInFragment) fm1.findFragmentByTag("twitin");
		if(twitterFragment == null){
			twitterFragment = new TwitterSignInFragment();
			fm1.beginTransaction().add(twitterFragment, "twitin").commit();
		}
	}
	
	public void facebookButtonClicked(final View v) {
		final Intent intent = new Intent(this, FacebookSignInActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void twitterButtonClicked(View view) {
		twitterFragment.triggerSignIn();
		finish();
	}

}
