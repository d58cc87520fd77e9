/*
 * Shows hashtag results: a plain white frame is the content view, the custom title reads "Results
 * for #<tag>:" from the tag extra, and a HashtagListFragment for that tag is added only on first
 * creation, since the fragment manager restores it after recreation.
 */
package com.velvano.android.activities.world;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.fragment.HashtagListFragment;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectExtra;

public class HashtagListActivity extends RoboFragmentActivity {

	@Inject
	protected Resources resources;
	
	@InjectExtra("tag")
	protected String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// root frame layout
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(resources.getColor(R.color.tapvox_white));
		
		// Must come before setContentView, because the platform rejects feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_default_nobuttons);
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setText("Results for #" + tag + ":");
		
		if (savedInstanceState == null) {
			HashtagListFragment frag = new HashtagListFragment(tag);
			
			// Added to android.R.id.content, the window's content container, which holds the frame
			// set above.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, frag).commit();
		}
	}
}
