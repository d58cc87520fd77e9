/*
 * Shows the explore screen and sends both its search field and the parent activity's title search
 * button to the search UI. The search field cannot take focus, so a tap opens the search dialog
 * instead of the keyboard. startSearch goes through the parent's SearchManager when this activity
 * runs as a child, and names this activity as the searchable component.
 */
package com.velvano.android.activities.world;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.velvano.android.R;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class ExploreActivity extends RoboFragmentActivity {

	@InjectView(R.id.world_explore_search)
	private EditText searchText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_explore_activity);
		searchText.setFocusable(false);
		searchText.setCursorVisible(false);
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		// Needs a parent activity, since the title search button is looked up in the parent's
		// window.
		ImageButton b = (ImageButton)getParent().getWindow().getContainer().findViewById(R.id.title_search_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch("Find users on Hallo", true, null, false);
			}
		});
	}

	@Override
	protected void onResume() {
		// Set again on every resume because FeedActivity also sets a listener on a button with
		// this id in its own onResume.
		ImageButton b = (ImageButton)getParent().getWindow().getContainer().findViewById(R.id.title_search_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch("Find users on Hallo", true, null, false);
			}
		});
		super.onResume();
	}

	/**
	 * The third argument is this activity's component name, so search results go to this activity
	 * even when a parent's SearchManager is used.
	 */
	public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
		SearchManager manager;
		if (isChild()) {
			manager = (SearchManager)getParent().getSystemService(Context.SEARCH_SERVICE);
		} else {
			manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		}
		manager.startSearch(initialQuery, selectInitialQuery, getComponentName(), appSearchData, globalSearch);
	}
}
