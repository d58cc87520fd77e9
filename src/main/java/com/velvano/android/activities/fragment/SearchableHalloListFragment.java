/*
 * Shows the user's app contacts in a list. onCreateView inflates the layout, creates the contact
 * source and the adapter, starts loading the contacts, and attaches the adapter to the list. On
 * success the callback fills the adapter and tells it to redraw; on failure the list stays empty.
 */
package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velvano.android.R;
import com.velvano.android.activities.onetoone.SeparatedContactsLiveAdapter;
import com.velvano.android.activities.onetoone.SeparatedHalloLiveAdapter;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;

import roboguice.fragment.RoboListFragment;

public class SearchableHalloListFragment extends RoboListFragment {
    
    private HalloAppContactsSource            contactSource;
    /**
     * Declared with the contacts adapter type but assigned a SeparatedHalloLiveAdapter, so only
     * methods of the declared type are called on it.
     */
    private SeparatedContactsLiveAdapter adapter;
    private EditText searchText = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.contacts_hallo_activity, container, false);
    	
       	// A new source is made on each view creation, so a recreated view loads its contacts
       	// again.
       	contactSource = new HalloAppContactsSource(HalloClientSession.currentSession(), getActivity());
        adapter = new SeparatedHalloLiveAdapter(getActivity(), getActivity().getBaseContext());
        contactSource.loadMyHalloContacts(new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data,
                    Throwable ex) {
                if (success) {
                    adapter.setListData(data);
                    // The list may already show this adapter when the result arrives, so it is
                    // told to redraw with the new data.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        
        
            ListView lv = ((ListView)v.findViewById(android.R.id.list));
            lv.setAdapter(adapter);
        
        return v;
    }

}
