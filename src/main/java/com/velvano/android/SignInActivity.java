/*
 * Sign-in screen offering username and password sign-in alongside Facebook and Twitter sign-in
 * through view-less fragments. onCreate finds each fragment by tag and adds it only if it is
 * absent. After a recreation the existing instances are reused instead of duplicated. Button
 * handlers hand work to the matching fragment or to TapvoxClientService.
 */
package com.velvano.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velvano.android.activities.signup.FacebookSignInFragment;
import com.velvano.android.activities.signup.TwitterSignInFragment;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class SignInActivity extends RoboFragmentActivity {

    private FacebookSignInFragment facebookFragment;
    private TwitterSignInFragment twitterFragment;

    @InjectView(R.id.sign_in_username)
    private EditText usernameField;

    @InjectView(R.id.sign_in_password)
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.sign_in_activity);

        FragmentManager fm = getSupportFragmentManager();

        // Added without a container, so the fragment has no view and serves only for its sign-in
        // logic; the tag lookup avoids a second copy after recreation.
        facebookFragment =
                (FacebookSignInFragment) fm.findFragmentByTag("facebook");
        if(facebookFragment == null) {
            facebookFragment = new FacebookSignInFragment();
            fm.beginTransaction().add(facebookFragment, "facebook").commit();
        }

        twitterFragment =
                (TwitterSignInFragment) fm.findFragmentByTag("twitter");
        if(twitterFragment == null) {
            twitterFragment = new TwitterSignInFragment();
            fm.beginTransaction().add(twitterFragment, "twitter").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on only to the Facebook fragment.
        facebookFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void facebookButtonClicked(View v) {
        facebookFragment.triggerSignIn();
    }

    public void twitterButtonClicked(View v) {
        twitterFragment.triggerSignIn();
    }

    public void signInClicked(View v) {
        // Both fields must have non-zero length, and a whitespace-only value passes. If either is
        // empty, an alert is shown and nothing is sent.
        if(!(TextUtils.isEmpty(usernameField.getText()) || TextUtils.isEmpty(passwordField.getText()))) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            TapvoxClientService.sendSignInWithEmailIntent(this, username, password);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You must have a username and password");
            builder.setTitle("Cannot Sign In");
            builder.show();
        }
    }
}
