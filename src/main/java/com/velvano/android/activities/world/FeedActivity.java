/*
 * Hosts the feed screen: on first creation it adds a FeedFeedFragment to the content area, and on
 * every resume it points the parent's title search button at this activity's search.
 */
package com.velvano.android.activities.world;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.velvano.android.R;

import roboguice.activity.RoboFragmentActivity;

public class FeedActivity extends RoboFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adds the feed only when the content area is empty, so a re-created activity keeps its
		// restored fragment instead of stacking a second one.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			Fragment frag = FeedFeedFragment.createInstance(android.R.id.content, "com.tapvox.android.TapVoxClientService.GetFeed");
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, frag)
					.commit();

		}
	}

	@Override
	protected void onResume() {
		// Needs a parent activity whose window holds the title search button; the listener is
		// reset on each resume because other activities set their own on the same button.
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
	 * Uses the parent's SearchManager when this activity is a child, and names this activity's
	 * component as the searchable.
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
