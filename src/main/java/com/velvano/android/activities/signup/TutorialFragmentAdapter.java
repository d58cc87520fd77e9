/*
 * Supplies one tutorial page per drawable in a fixed list. Every page but the last shows only its
 * picture, and the last also carries the exit button.
 */
package com.velvano.android.activities.signup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.inject.Inject;
import com.velvano.android.R;

public class TutorialFragmentAdapter extends FragmentPagerAdapter {
	
	private int[] tutorialDrawables = { R.drawable.welcome, R.drawable.one, R.drawable.group, R.drawable.world, R.drawable.invite, R.drawable.sayhallo };

	@Inject
	public TutorialFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	// The last page gets the button that leaves the tutorial
	@Override
	public Fragment getItem(int i) {
		// With the six drawables, indices 0 to 4 give picture-only pages and index 5 gives the
		// button page.
		return i < getCount() - 1 ? TutorialPictureFragment.newInstance(tutorialDrawables[i]) : TutorialPictureButtonFragment.newInstance(tutorialDrawables[i]);
	}

	@Override
	public int getCount() {
		return tutorialDrawables.length;
	}

}
