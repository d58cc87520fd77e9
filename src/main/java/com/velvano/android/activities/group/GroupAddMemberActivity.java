/*
 * Shows a searchable contact list for adding members to a group, taking the group from the
 * launching intent's "group" extra. Text typed in the custom title bar's search field is passed to
 * the adapter's filter. The adapter's broadcast receiver is registered in onStart and unregistered
 * in onStop, so it only receives updates while the screen is visible.
 */
package com.velvano.android.activities.group;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.google.inject.Inject;
import com.velvano.HalloClient;
import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.onetoone.ContactListAdapter;
import com.velvano.android.util.TextChangedListener;
import com.velvano.entity.Group;

import roboguice.activity.RoboListActivity;

public class GroupAddMemberActivity extends RoboListActivity {
	
	@Inject
	private HalloClient tapvoxClient;
	private ContactListAdapter adapter;
	private Group group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, or the platform throws; the
		// custom title layout can only be set after the content view.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_activity);
		/* Set the titlebar to the search bar */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_search_bar);
		adapter = new ContactListAdapter(this);

		
		// The launching intent must carry a "group" parcelable; with no extras at all, getExtras()
		// returns null.
		group = (Group)getIntent().getExtras().getParcelable("group");

		EditText searchText = (EditText) findViewById(R.id.title_search_text);
		searchText.addTextChangedListener(new TextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				adapter.getFilter().filter(s);
			}
		});
		
		setListAdapter(adapter);
		getListView().setTextFilterEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop so registration and unregistration stay balanced across each visible
		// period.
		this.registerReceiver(this.adapter.getReceiver(),	TapvoxClientService.INTENT_FILTER);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(this.adapter.getReceiver());
	}
	
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
		  adapter.getContact(position);
	  }
}
