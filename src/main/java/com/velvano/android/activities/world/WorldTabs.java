/*
 * Hosts three tabs, each running its own activity, and when embedded inside a parent activity it
 * adjusts the parent's title bar. Each tab's intent carries a copy of all extras from this
 * activity's own intent, so the tabs receive the same parameters. On every resume, and on every
 * tab change, the parent's search button and its separator line are made visible; the resume also
 * swaps the title contents for the logo. A tab change additionally sends a local broadcast so
 * other components can react to the switch.
 */
package com.velvano.android.activities.world;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvano.android.R;

public class WorldTabs extends TabActivity {
	/**
	 * Action string of the local broadcast sent on each tab change while this activity is hosted
	 * as a child; receivers register for this action.
	 */
	public final static String WorldTabSwitchedNotification = "WorldTabSwitchedNotification";
	private final static String EXPLORE_TAB = "explore";
	private final static String FEED_TAB = "feed";
	private final static String POPULAR_TAB = "recent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tabs are added as feed, popular and explore, matching the left, middle and right
		// background drawables; TabHost shows the first one added by default.
		addTab(FEED_TAB, FeedActivity.class, R.drawable.sub_tab_left);
		addTab(POPULAR_TAB, PopularActivity.class, R.drawable.sub_tab_middle);
		addTab(EXPLORE_TAB, ExploreActivity.class, R.drawable.sub_tab_right);

		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				// getContainer returns the parent's window only when this activity is a child, so
				// these title-bar lookups run under this check alone.
				if (isChild()) {
					getWindow().getContainer().findViewById(R.id.title_search_button_line).setVisibility(View.VISIBLE);
					
					ImageButton b = (ImageButton) getWindow().getContainer()
							.findViewById(R.id.title_search_button);
					b.setVisibility(View.VISIBLE);

					LocalBroadcastManager broadcaster = LocalBroadcastManager
							.getInstance(WorldTabs.this);
					Intent intent = new Intent(WorldTabSwitchedNotification);
					broadcaster.sendBroadcast(intent);
				}

			}

		});
	}

	/**
	 * Builds an intent for class c that carries this activity's extras, plus a centred text
	 * indicator with the given background drawable and 12 sp gray text.
	 */
	private void addTab(String name, Class<?> c, int image) {
		Intent intent = new Intent().setClass(this, c);
		intent.putExtras(this.getIntent());
		TextView view = new TextView(this);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundResource(image);
		view.setText(name);
		view.setTextSize(12);
		view.setTextColor(getResources()
				.getColor(R.color.tapvox_darkgray4));

		// The name is used both as the tab tag and as the visible label.
		TabHost.TabSpec spec = getTabHost().newTabSpec(name).setContent(intent)
				.setIndicator(view);
		getTabHost().addTab(spec);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume and clears whatever the parent's title container held before, then
		// adds the logo vertically centred.
		if (isChild()) {
			ViewGroup group = (ViewGroup) this.getWindow().getContainer()
					.findViewById(R.id.title_component_container);
			group.removeAllViews();
			ImageView logo = new ImageView(this);
			logo.setImageResource(R.drawable.logo);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			// The 13 dp left margin is converted to pixels for the screen, so a density of 2.0
			// gives 26 px.
			params.leftMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 13, this.getResources()
							.getDisplayMetrics());
			group.addView(logo, params);
			
			this.getWindow().getContainer().findViewById(R.id.title_search_button_line).setVisibility(View.VISIBLE);
			
			ImageButton b = (ImageButton) getWindow().getContainer()
					.findViewById(R.id.title_search_button);
			b.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
