/*
 * When the host calls triggerSignIn, starts TwitterSignInActivity with "connect" set to false.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velvano.android.activities.auth.TwitterSignInActivity;

public class TwitterSignInFragment extends Fragment {

	public void triggerSignIn() {
		Intent signInIntent = new Intent(getActivity(), TwitterSignInActivity.class);
		signInIntent.putExtra("connect", false);
		startActivity(signInIntent);
	}
}
