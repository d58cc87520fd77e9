package com.velvano.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.fragment.RecentActivityListFragment;
import com.velvano.android.activities.fragment.RequestActivityListFragment;

import roboguice.activity.RoboFragmentActivity;

/**
 * The notifications screen: a "notifications" tab with the recent activity and a "requests" tab
 * with the pending connection requests. Each tab is a fragment, shown in the tab host's content
 * frame. The extra "notify"=true opens the requests tab.
 */
public class NotificationsTabs extends RoboFragmentActivity {
	private static final String NOTIFICATIONS_TAB = "notifications";
	private static final String REQUESTS_TAB = "requests";
	private static final String KEY_TAB = "tab";

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(createTabHost());
		// Both fragments write their title into title_text when they resume.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_notifications);

		tabHost.setup();
		addTab(NOTIFICATIONS_TAB, R.drawable.sub_tab_left);
		addTab(REQUESTS_TAB, R.drawable.sub_tab_right);

		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString(KEY_TAB));
		} else if (getIntent().getBooleanExtra("notify", false)) {
			tabHost.setCurrentTabByTag(REQUESTS_TAB);
		}
		showTab(tabHost.getCurrentTabTag());

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});
	}

	/**
	 * Switches to the requests tab.
	 */
	public void switchTab() {
		tabHost.setCurrentTabByTag(REQUESTS_TAB);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TAB, tabHost.getCurrentTabTag());
	}

	private View createTabHost() {
		tabHost = new TabHost(this);
		tabHost.setId(android.R.id.tabhost);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TabWidget tabs = new TabWidget(this);
		tabs.setId(android.R.id.tabs);
		layout.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout content = new FrameLayout(this);
		content.setId(android.R.id.tabcontent);
		layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		tabHost.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return tabHost;
	}

	private void addTab(String name, int image) {
		TextView view = new TextView(this);
		view.setGravity(Gravity.CENTER);
		view.setBackgroundResource(image);
		view.setText(name);
		view.setTextColor(getResources().getColor(R.color.tapvox_darkgray4));
		// The tab's own content is an empty view; the fragment of the tab fills the frame.
		TabHost.TabSpec spec = tabHost.newTabSpec(name).setIndicator(view).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(NotificationsTabs.this);
			}
		});
		tabHost.addTab(spec);
	}

	/**
	 * Attaches the fragment of the given tab, creating it the first time, and detaches the other.
	 */
	private void showTab(String tabId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (String tag : new String[] { NOTIFICATIONS_TAB, REQUESTS_TAB }) {
			Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
			if (tag.equals(tabId)) {
				if (frag == null) {
					frag = tag.equals(REQUESTS_TAB) ? new RequestActivityListFragment() : new RecentActivityListFragment();
					ft.add(android.R.id.tabcontent, frag, tag);
				} else if (frag.isDetached()) {
					ft.attach(frag);
				}
			} else if (frag != null && !frag.isDetached()) {
				ft.detach(frag);
			}
		}
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
	}
}
