/*
 * Lets a new user post a public tweet during onboarding, or skip it with the title bar's next
 * button. Either way SuggestedSignupActivity opens and this activity finishes. A successful post
 * records a Mixpanel event, and the metrics client is flushed in onDestroy.
 */
package com.velvano.android.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvano.android.R;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.TwitterPoster;
import com.mixpanel.android.mpmetrics.MPMetrics;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class TwitterOnboardingActivity extends RoboActivity {
	@InjectView(R.id.twitterPostMessage)
	private EditText editText;
	
	@InjectView(R.id.twitterPostMessageButton)
	private Button postTwitterButton;
	
	private MPMetrics mpMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The custom title is requested before setContentView and its layout set afterwards, as
		// the window requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.twitter_onboarding_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_bar_onboarding);
		((Button)findViewById(R.id.title_next_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getBaseContext(),SuggestedSignupActivity.class);
		        startActivity(intent);
		        finish();
				
			}
			
		});
		
		mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
		
		// Caps the message at 140 characters; longer typed or pasted text is cut to that length.
		InputFilter[] filterLength140 = new InputFilter[1];
		filterLength140[0] = new InputFilter.LengthFilter(140);
		editText.setFilters(filterLength140);
		
		postTwitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a non-empty message is tracked and posted; an empty one shows a toast and
				// leaves the screen open.
				if(editText.getText().toString().length() > 0) {
					mpMetrics.track("twitter_onboard_invite", null);
					TwitterPoster.postPublicTwitterMessage(editText.getText().toString());
					Intent intent = new Intent(getBaseContext(),SuggestedSignupActivity.class);
			        startActivity(intent);
			        finish();
				} else {
					Toast.makeText(getBaseContext(), "Tweet is empty", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the queued tracking events, such as the invite event, when the screen goes away.
		mpMetrics.flushAll();
	}

}
