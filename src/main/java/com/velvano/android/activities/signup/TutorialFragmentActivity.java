/*
 * Shows the onboarding tutorial as swipeable pages from the injected TutorialFragmentAdapter, with
 * a circle indicator following the current page.
 */
package com.velvano.android.activities.signup;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class TutorialFragmentActivity extends RoboFragmentActivity {
	
	@Inject
	TutorialFragmentAdapter tutorialAdapter;
	
	@InjectView(R.id.tutorial_pager)
	private ViewPager viewPager;
	
	@InjectView(R.id.tutorial_indicator)
	private CirclePageIndicator pageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The injected views are filled in when the content view is set, so viewPager and
		// pageIndicator can only be used after this call.
		setContentView(R.layout.tutorial_layout);
		
		viewPager.setAdapter(tutorialAdapter);
		// The pager and the indicator get the same opaque colour so they read as one surface.
		viewPager.setBackgroundColor(0xFF3988C8);
		
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setBackgroundColor(0xFF3988C8);
	}
	
}
