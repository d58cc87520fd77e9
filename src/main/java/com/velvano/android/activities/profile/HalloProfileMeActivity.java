/*
 * Shows the signed-in user's profile screen by setting the profile_activity layout when the
 * activity is created.
 */
package com.velvano.android.activities.profile;

import android.os.Bundle;

import com.velvano.android.R;

import roboguice.activity.RoboFragmentActivity;

public class HalloProfileMeActivity extends RoboFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profile_activity);
	}
}
