/*
 * A plain activity that shows the group_settings_owner layout under the dialog theme, which is set
 * before the content view is inflated.
 */
package com.velvano.android.activities.group;

import android.app.Activity;
import android.os.Bundle;

import com.velvano.android.R;

public class GroupTempActivity  extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Tapvox_Dialog);
		setContentView(R.layout.group_settings_owner);
	}

}
