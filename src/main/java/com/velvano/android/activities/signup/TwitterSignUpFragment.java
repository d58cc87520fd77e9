/*
 * When the host calls triggerSignIn, starts TwitterSignUpActivity with no extras.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.velvano.android.activities.auth.TwitterSignUpActivity;

public class TwitterSignUpFragment extends Fragment {
	
	public void triggerSignIn() {
		Intent signInIntent = new Intent(getActivity(), TwitterSignUpActivity.class);
		startActivity(signInIntent);
	}
}
