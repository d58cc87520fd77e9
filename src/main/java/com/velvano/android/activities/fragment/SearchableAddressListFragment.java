/*
 * Shows local address book contacts and the user's app users in one split list. onCreate creates
 * the contact source and the adapter and starts loading the separated address book contacts.
 * onCreateView inflates the layout, attaches the adapter and starts a separate one-off load of app
 * users. Each load fills its own part of the adapter only on success; a failed load leaves that
 * part as it was. The contact source lives until onDestroy, while the app-user source is disposed
 * as soon as its callback runs.
 */
package com.velvano.android.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velvano.android.R;
import com.velvano.android.activities.onetoone.SeparatedABSplitAdapter;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;

import roboguice.fragment.RoboListFragment;

public class SearchableAddressListFragment extends RoboListFragment {
    
    private HalloAddressBookContactsSource            contactSource;
    private SeparatedABSplitAdapter adapter;
    private EditText searchText = null;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and disposed in onDestroy; the null check there covers a fragment destroyed
        // before this line ran.
        contactSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), getActivity());
        adapter = new SeparatedABSplitAdapter(getActivity(), getActivity().getBaseContext());
        // The adapter exists before either load starts, so both callbacks have a target whichever
        // one finishes first.
        contactSource.loadLocalSeperatedAddressBookContacts(new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data,
                    Throwable ex) {
                if (success) {
                    adapter.setListData(data);
                }
            }
        });
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.contacts_addressbook_activity, container, false);


           ListView lv = ((ListView)v.findViewById(android.R.id.list));
            lv.setAdapter(adapter);
            
            // Declared final so the callback can dispose it after delivering its result, whether
            // or not the load succeeded.
            final HalloAppContactsSource appSource = new HalloAppContactsSource(HalloClientSession.currentSession(), getActivity());
            appSource.loadMySkinnyUsers(new HalloClientCallback() {
                @Override
                protected void completed(boolean success, Object data, Throwable ex) {
                    if (success) {
                        adapter.setHalloUsers(data);
                    }
                    appSource.dispose();
                }
            });
        
        return v;
    }


    @Override
    public void onDestroy() {
        if (contactSource != null) {
            contactSource.dispose();
        }
        super.onDestroy();
    }
}
