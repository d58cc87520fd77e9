/*
 * Filters the list of groups given to the constructor by the lowercased "query" argument and shows
 * the matching groups. onViewCreated reads the query, shows it in the activity's custom title,
 * rebuilds queryData through searchContacts, and binds a new adapter over queryData to the list.
 * onCreateView only inflates the layout.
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
import com.velvano.android.activities.onetoone.SeparatedGroupLiveAdapter;
import com.velvano.entity.Group;

import java.util.ArrayList;

import roboguice.fragment.RoboListFragment;

public class SearchableGroupResultFragment extends RoboListFragment {
	private SeparatedGroupLiveAdapter adapter = null;
	private String query;
	private ArrayList<Group> data;
	/**
	 * Kept across view creations; searchContacts clears it first, so a recreated view does not
	 * list a match twice.
	 */
	private ArrayList<Group> queryData;
	
    public SearchableGroupResultFragment() {
        this(new ArrayList<Group>());
    }

    public SearchableGroupResultFragment(Object data) {
        // Unchecked cast: the argument must be an ArrayList, and its elements are treated as Group
        // when the search loop reads them.
        this.data = (ArrayList<Group>) data;
        this.queryData = new ArrayList<Group>();
    }
    
    /**
     * Replaces the contents of queryData with the matches, and expects query to be lowercased
     * already. "team" matches "Team Blue".
     */
    private void searchContacts(){
    	queryData.clear();
    	for(Group g: data){
    		if (g.getName().toLowerCase().contains(query)) {
    			queryData.add(g);
    		}
    	}
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Requires a "query" argument; lowercasing it here meets the expectation of
        // searchContacts.
        query = args.getString("query").toLowerCase();

		getActivity().getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_notifications);
		TextView t = (TextView) getActivity().findViewById(R.id.title_text);
		t.setText("Search Results: "+query);
		// The search fills queryData before the adapter is given it.
		searchContacts();
		adapter = new SeparatedGroupLiveAdapter(getActivity(), view.getContext());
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
