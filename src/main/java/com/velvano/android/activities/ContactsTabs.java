/*
 * Shows two tabs, the address book and the groups list, each running its own activity started with
 * this activity's extras. When this screen is itself hosted inside a parent activity, every resume
 * replaces the parent's title bar content with the logo.
 */
package com.velvano.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.group.GroupsListActivity;
import com.velvano.android.activities.onetoone.AddressBookActivity;

public class ContactsTabs extends TabActivity {
    private static final String ADDRESS_BOOK_TAB = "address book";
	private static final String GROUPS_TAB = "groups";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       addTab(ADDRESS_BOOK_TAB, AddressBookActivity.class, R.drawable.sub_tab_left);
       addTab(GROUPS_TAB, GroupsListActivity.class, R.drawable.sub_tab_right);
	}
	
	/**
	 * Copies this activity's extras onto each child intent; the indicator is a centred text label
	 * drawn over the given background drawable.
	 */
	private void addTab(String name, Class<?> c, int image) {
		Intent intent = new Intent().setClass(this, c);
		intent.putExtras(this.getIntent());
		TextView view = new TextView(this);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundResource(image);
		view.setText(name);
		view.setTextColor(getResources().getColor(R.color.tapvox_darkgray4));
		TabHost.TabSpec spec = getTabHost().newTabSpec(name).setContent(intent).setIndicator(view);
		getTabHost().addTab(spec);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
       
    	if(isChild()) {
    		// show the logo in the parent's title bar
    		ViewGroup group = (ViewGroup) getWindow().getContainer().findViewById(R.id.title_component_container);
			group.removeAllViews();
			
			ImageView logo = new ImageView(this);
			logo.setImageResource(R.drawable.logo);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			// Converts 13 dp to pixels for this screen; at density 1.5 that gives 19.5, which the
			// int cast truncates to 19.
			params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
			group.addView(logo, params);
    	} 
	}
}
