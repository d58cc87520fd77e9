/*
 * Hosts a LikersFragment for the WorldMessage passed as the "root" parcelable extra. The fragment
 * goes straight into the window's content root, with no layout of its own.
 */
package com.velvano.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.velvano.android.activities.fragment.LikersFragment;
import com.velvano.entity.WorldMessage;

public class LikersActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
        final Bundle b = getIntent().getExtras();
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// Expects the launching intent to carry extras holding a "root" WorldMessage.
		final LikersFragment frag = LikersFragment.createInstance((WorldMessage) b.getParcelable("root"));
		ft.replace(android.R.id.content, frag);
		ft.commit();
	}

}
