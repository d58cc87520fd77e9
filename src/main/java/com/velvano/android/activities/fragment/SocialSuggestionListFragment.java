/*
 * Shows suggested social connections with an invite button, and a header shown once any
 * suggestions exist. The context, provider, adapter and inflater are injected. onCreateView
 * inflates the layout, makes the invite button open an invite dialog, finds the header views and
 * gives the adapter the empty-state switcher. onViewCreated resets the adapter, starts loading
 * connections and registers a local receiver, which repeats the same load on each
 * connections-changed notification. Each successful load resets and fills the adapter, shows the
 * header if the list is not empty, and sets the adapter on the list; failures are ignored.
 */
package com.velvano.android.activities.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.social.SocialSuggestedAdapter;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.newclient.HalloSocialProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.SocialConnection;

import java.util.List;

import roboguice.fragment.RoboListFragment;

public class SocialSuggestionListFragment extends RoboListFragment {
	@Inject
    private Context context;
    
    @Inject
    private HalloSocialProvider socialProvider;
    
    @Inject
    private SocialSuggestedAdapter adapter;
    
    @Inject
    private LayoutInflater inflater;
    
    /**
     * Found in onCreateView; the load callbacks make them visible when at least one connection
     * arrives.
     */
    private View headerLine;
    private TextView headerText;
    
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velvano.notifications.HalloSocialConnectionsChangedNotification")) {
                // The adapter is reset before the reload and again on success, so it holds only
                // the new connections and nothing from the previous load.
                adapter.reset();
                socialProvider.getSkinnySocialConnections(new HalloGenericCallback<List<SocialConnection>>() {

                    @Override
                    public void onSuccess(List<SocialConnection> data) {
                        adapter.reset();
                        adapter.setConnections(data);
                        if(!data.isEmpty()){
                        	headerLine.setVisibility(View.VISIBLE);
                        	headerText.setVisibility(View.VISIBLE);
                        }
                        // The list adapter is set only after a successful load, so until then the
                        // list has no adapter attached.
                        setListAdapter(adapter);
                    }

                    @Override
                    public void onFailure(APIError err, Throwable ex) {
                        
                    }
                    
                });
            }
        }
    };
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.contacts_social_connection, container, false);
        
        v.findViewById(R.id.invite_friends_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Shown through the activity's support fragment manager under the tag "dialog".
				InviteDialogFragment
				.newInstance()
				.show(getActivity().getSupportFragmentManager(), "dialog");
				
			}
		});
        
        ViewSwitcher switcher = (ViewSwitcher) v.findViewById(android.R.id.empty);
        headerLine = v.findViewById(R.id.invite_suggested_header_line);
    	headerText = (TextView) v.findViewById(R.id.invite_suggested_header_text);
        // The adapter gets the switcher here, before onViewCreated starts any load.
        adapter.setSwitcher(switcher);
        
        
        return v;
    }

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same load as the receiver runs, done once for the new view.
        adapter.reset();
        socialProvider.getSkinnySocialConnections(new HalloGenericCallback<List<SocialConnection>>() {

            @Override
            public void onSuccess(List<SocialConnection> data) {
                adapter.reset();
                adapter.setConnections(data);
                if(!data.isEmpty()){
                	headerLine.setVisibility(View.VISIBLE);
                	headerText.setVisibility(View.VISIBLE);
                }
                setListAdapter(adapter);
            }

            @Override
            public void onFailure(APIError err, Throwable ex) {
                
            }
            
        });
        
        // Uses the injected context and stays registered until onDestroyView, so change notifications
        // are handled for the view's whole life.
        LocalBroadcastManager.getInstance(context).registerReceiver(changeReceiver, new IntentFilter("com.velvano.notifications.HalloSocialConnectionsChangedNotification"));
    }

    
    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so a recreated view registers the
        // receiver once more.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changeReceiver);
    }
}
