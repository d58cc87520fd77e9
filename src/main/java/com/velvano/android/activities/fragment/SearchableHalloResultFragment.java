/*
 * Filters the list given to the constructor for contact connections whose contact's name contains
 * the lowercased "query" argument, and shows those contacts. onViewCreated reads the query, shows
 * it in the activity's custom title, clears queryData, runs searchContacts and binds a new adapter
 * over queryData. onCreateView only inflates the layout.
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
import com.velvano.android.activities.onetoone.SeparatedContactsLiveAdapter;
import com.velvano.entity.ContactConnection;
import com.velvano.entity.User;

import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;

public class SearchableHalloResultFragment extends RoboListFragment {
	private SeparatedContactsLiveAdapter adapter = null;
	private String query;
	private ArrayList<Object> data;
	private ArrayList<Object> queryData;
	
    public SearchableHalloResultFragment() {
        this(new ArrayList<Object>());
    }

    public SearchableHalloResultFragment(Object data) {
        // The argument must be an ArrayList; any other type fails with a ClassCastException here.
        this.data = (ArrayList<Object>) data;
        this.queryData = new ArrayList<Object>();
    }
    
    /**
     * Only ContactConnection entries are considered. Each match adds the User taken from the
     * connection, not the connection itself; for example, for the query "lee", a connection whose
     * contact is shown as "Sam Lee" adds that User.
     */
    private void searchContacts(){
    	for(Object obj: data){
    		if (obj instanceof ContactConnection) {
    			User u = ((ContactConnection)obj).getContact();
    			if(u.getDisplayedName().toLowerCase().contains(query)){
    				queryData.add(u);
    			} 
    		} 
    	}
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Requires a "query" argument; it is lowercased because the names are lowercased before
        // comparison.
        query = args.getString("query").toLowerCase();

		getActivity().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_notifications);
		TextView t = (TextView) getActivity().findViewById(R.id.title_text);
		t.setText("Search Results: "+query);
		// searchContacts only appends, so this clear keeps a recreated view from listing each
		// match twice.
		queryData.clear();
		searchContacts();
		adapter = new SeparatedContactsLiveAdapter(getActivity(), view.getContext());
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
