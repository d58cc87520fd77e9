/*
 * Lists the groups behind the user's group conversations in a sectioned adapter. Each time the
 * activity starts, it calls the client service's sendGroupConversationsIntent and registers a
 * receiver for the service's broadcasts. The receiver turns each conversation into its recipient
 * group and hands the list to the adapter, or shows a toast when the broadcast carries the failure
 * category. Because the receiver is unregistered on stop, broadcasts arriving while the screen is
 * stopped are not received. Search requests go through the system search manager, with app data
 * selecting group search.
 */
package com.velvano.android.activities.group;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.TapvoxClientService;
import com.velvano.android.activities.onetoone.SeparatedGroupLiveAdapter;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;

import java.util.ArrayList;

import roboguice.activity.RoboListActivity;

public class GroupsListActivity extends RoboListActivity {
    private SeparatedGroupLiveAdapter adapter;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter may deliver other service actions; only the group-conversations action is
            // handled and the rest are ignored.
            if (intent.getAction().equals("com.tapvox.android.TapVoxClientService.GroupConversations")) {
                if (intent.hasCategory("com.tapvox.android.TapVoxClientService.Failure")) {
                    Toast.makeText(context,
                        "A problem occurred while retrieving group conversations",
                        Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<Group> groups = new ArrayList<Group>();
                    for (Object conversation : intent.getParcelableArrayListExtra("conversations")) {
                        // Each parcelable is cast to GroupConversation, so an element of another
                        // type in the extra throws ClassCastException.
                        groups.add(((GroupConversation) conversation).getRecipient());
                    }
                    adapter.setListData(groups);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list_activity);

        adapter = new SeparatedGroupLiveAdapter(this, this);
        // The empty view is a ViewSwitcher handed to the adapter, which decides what it shows.
        adapter.setEmpty((ViewSwitcher) findViewById(android.R.id.empty));
        setListAdapter(adapter);
    }


    @Override
    protected void onStart() {
        super.onStart();

        TapvoxClientService.sendGroupConversationsIntent(this);

        // Paired with unregisterReceiver in onStop, so each start and stop cycle registers the
        // receiver exactly once.
        registerReceiver(receiver, TapvoxClientService.INTENT_FILTER);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(receiver);
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        // SearchAddressActivity reads "flag": 2 searches the groups.
        appData.putInt("flag", 2);
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
                            Bundle appSearchData, boolean globalSearch) {
        SearchManager searchManager;
        // When hosted inside a parent activity such as a tab host, the search manager comes from
        // the parent, but the component name passed is still this activity's.
        if (isChild()) {
            searchManager = (SearchManager) getParent().getSystemService(Context.SEARCH_SERVICE);
        } else {
            searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        }
        searchManager.startSearch(initialQuery, selectInitialQuery, getComponentName(),
            appSearchData, globalSearch);
    }
}
