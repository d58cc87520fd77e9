/*
 * Filters the list given to the constructor against the "query" argument and shows the matches in
 * a split list. onCreateView only inflates the layout. onViewCreated reads and lowercases the
 * query, shows it in the activity's custom title, runs searchContacts to rebuild queryData, and
 * binds a new adapter over queryData to the list. The no-argument constructor starts from an empty
 * list, so such an instance shows no results.
 */
package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.onetoone.SeparatedContactsSplitAdapter;
import com.velvano.entity.Contact;
import com.velvano.entity.User;

import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;

/**
 * Shows the entries of the list passed to the constructor whose names contain the "query"
 * argument; with the "found" argument, every user of the list, as the server found them for it.
 */
public class SearchableAddressResultFragment extends RoboListFragment {
	private SeparatedContactsSplitAdapter adapter = null;
	private String query;
	private ArrayList<Object> data;
	private ArrayList<Object> queryData;
	private ArrayList<Object> contactsData;
	private ArrayList<Object> halloData;
	
    public SearchableAddressResultFragment() {
        this(new ArrayList<Object>());
    }

    public SearchableAddressResultFragment(Object data) {
        // The argument must be an ArrayList; any other type fails with a ClassCastException here.
        this.data = (ArrayList<Object>) data;
        this.queryData = new ArrayList<Object>();
    }
    
    private void searchContacts(){
    	halloData = new ArrayList<Object>();
    	contactsData = new ArrayList<Object>();
    	// "found" applies only to User entries: Contact entries are still matched by name, and
    	// entries of any other type are dropped.
    	boolean found = getArguments().getBoolean("found");
    	for(Object obj: data){
    		if (obj instanceof User) {
    			User u = (User)obj;
    			// A case-insensitive substring test; for example, the query "ann" keeps a user
    			// shown as "Joanna".
    			if(found || u.getDisplayedName().toLowerCase().contains(query)){
    				halloData.add(obj);
    			} 
    		} else if (obj instanceof Contact) {
    			Contact c = (Contact) obj;
    			if(c.getName().toLowerCase().contains(query)){
    				contactsData.add(obj);
    			}
    		}
    	}
    	// App users come before address book contacts. queryData is cleared first so it holds
    	// only the current matches.
    	queryData.clear();
    	queryData.addAll(halloData);
    	queryData.addAll(contactsData);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Requires a "query" argument. It is lowercased once here because searchContacts compares
        // it against lowercased names.
        query = args.getString("query").toLowerCase();

		// Swaps in the notifications title bar layout, then writes the lowercased query into its
		// title_text view.
		getActivity().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_notifications);
		TextView t = (TextView) getActivity().findViewById(R.id.title_text);
		t.setText("Search Results: "+query);
		// Runs before setListData so the adapter receives a list that is already filled.
		searchContacts();
		adapter = new SeparatedContactsSplitAdapter(getActivity(), view.getContext());
		adapter.setListData(queryData);
		ListView lv = getListView();
		lv.setAdapter(adapter);

		lv.setDivider(getResources().getDrawable(R.drawable.contactline));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        View v  = inflater.inflate(R.layout.search_result_list, container, false);
       
        return v;
    }
}
