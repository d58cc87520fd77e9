package com.velvano.android.activities.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.entity.User;

import roboguice.activity.RoboFragmentActivity;

/**
 * Lists the messages that the user in the "user" extra has liked. LikesFragment is a
 * RoboListFragment, so the host is a RoboGuice activity.
 */
public class LikesActivity extends RoboFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(new FrameLayout(this));

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_default_nobuttons);
		TextView title = (TextView) findViewById(android.R.id.title);
		title.setText("Likes");

		User user = (User) getIntent().getParcelableExtra("user");
		// After recreation the fragment manager restores the list; adding it again would stack a
		// second one.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			Fragment frag = LikesFragment.createInstance(user);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, frag).commit();
		}
	}
}
