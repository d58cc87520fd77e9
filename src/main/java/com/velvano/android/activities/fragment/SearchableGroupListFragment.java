/*
 * Shows the user's groups in a list, with an empty-state image that opens group creation.
 * onCreateView inflates the layout, creates the groups source and the adapter, and starts loading
 * the groups. It then wires the image to start GroupCreationActivity, gives the adapter the
 * empty-view switcher and attaches the adapter to the list. The load fills the adapter only on
 * success.
 */
package com.velvano.android.activities.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.group.GroupCreationActivity;
import com.velvano.android.activities.onetoone.SeparatedGroupLiveAdapter;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGroupsSource;

import roboguice.fragment.RoboFragment;

public class SearchableGroupListFragment extends RoboFragment {
    
    private HalloGroupsSource            contactSource;
    private SeparatedGroupLiveAdapter adapter;
    private EditText searchText = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.contacts_group_activity, container, false);
       	// A new source and adapter are made each time the view is created, so a recreated view
       	// starts a fresh load.
       	contactSource = new HalloGroupsSource(HalloClientSession.currentSession(), getActivity());
        adapter = new SeparatedGroupLiveAdapter(getActivity(), getActivity().getBaseContext());
        // The adapter is created before the load starts, so the callback has a target whenever it
        // completes.
        contactSource.loadMyGroups(new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data,
                    Throwable ex) {
                if (success) {
                    adapter.setListData(data);
                }
            }
        });
		ImageView iv = (ImageView) v.findViewById(R.id.conv_empty_message);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GroupCreationActivity.class);
				getActivity().startActivity(intent);
			}
		});
		// The switcher comes from this layout's android.R.id.empty view and is managed by the
		// adapter, not by the fragment.
		adapter.setEmpty((ViewSwitcher) v.findViewById(android.R.id.empty));
        // This is a plain RoboFragment, so it finds the list by its own id and sets the adapter on
        // it directly.
        ListView lv = (ListView) v.findViewById(R.id.addressList);
              lv.setAdapter(adapter);
        			
        return v;
    }
    
}
