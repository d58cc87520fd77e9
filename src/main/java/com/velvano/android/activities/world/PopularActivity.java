/*
 * Hosts a PopularFeedFragment that fills the content area, adding it only when none is there yet,
 * so a recreated activity reuses the restored one. Each onResume wires the search button found in
 * the parent activity's window to start a search. startSearch sends that request through the
 * parent's SearchManager when this activity runs as a child.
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

public class PopularActivity extends RoboFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
        	Fragment frag = PopularFeedFragment.createInstance (android.R.id.content, 
        			"com.tapvox.android.TapVoxClientService.GetFeed");
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
	}

	@Override
	protected void onResume() {
		// getParent() is used without a check, so this activity must run inside a parent activity
		// whose window holds the title search button.
		ImageButton b = (ImageButton) getParent().getWindow().getContainer().findViewById(R.id.title_search_button);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch("Find users on Hallo", true, null, false);
			}
		});
		super.onResume();
	}
	
	// When hosted as a child activity, the search is started through the parent's SearchManager.
	@Override
	public void startSearch(String initialQuery,
			boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
		SearchManager manager;
		if (isChild()) {
		    manager = (SearchManager)getParent().getSystemService(Context.SEARCH_SERVICE);
		} else {
		    manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		}
		manager.startSearch(initialQuery, selectInitialQuery,
		    getComponentName(), appSearchData, globalSearch);
	}
}
