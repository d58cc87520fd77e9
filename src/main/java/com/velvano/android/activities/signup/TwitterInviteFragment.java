/*
 * Empty fragment with no behaviour beyond the support Fragment it extends.
 */
package com.velvano.android.activities.signup;

import android.support.v4.app.Fragment;

public class TwitterInviteFragment extends Fragment {
	
	
}
