/*
 * Shows the suggested-signup onboarding screen under a custom title bar. Its next button opens the
 * tutorial and finishes this activity, so back does not return here.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.velvano.android.R;

import roboguice.activity.RoboFragmentActivity;

public class SuggestedSignupActivity extends RoboFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout set with
		// setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.onboarding_suggested_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
	                R.layout.title_bar_onboarding);
		((Button)findViewById(R.id.title_next_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getBaseContext(),TutorialFragmentActivity.class);
		        startActivity(intent);
		        finish();
				
			}
			
		});
	}
	
}
