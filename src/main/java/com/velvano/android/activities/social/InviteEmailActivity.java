/*
 * Shows the address-book contacts that have email addresses, each with an email invite button. It
 * makes a bare ListView the whole content and puts a custom title bar above it. The contacts load
 * asynchronously, and only a successful load fills the adapter; on failure the list stays empty.
 */
package com.velvano.android.activities.social;

import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.velvano.android.R;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;

import java.util.ArrayList;

import roboguice.activity.RoboFragmentActivity;

public class InviteEmailActivity extends RoboFragmentActivity {
    protected ListView listView;
    protected HalloAddressBookContactsSource abSource;
    protected InviteEmailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A custom title must be requested before setContentView, and its layout set with
        // setFeatureInt afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        listView = new ListView(this);
        setContentView(listView);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_logo_only);

        abSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), this);
        adapter = new InviteEmailAdapter(this);

        abSource.loadEmailSeperatedAddressBookContacts(new HalloClientCallback() {
            @SuppressWarnings("unchecked")
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (success) {
                    // Raw cast: the data is passed straight to the adapter, which draws Contact
                    // items as rows and anything else as alphabet headers.
                    adapter.addContacts((ArrayList) data);
                }
            }
        });

        listView.setDivider(getResources().getDrawable(R.drawable.contactline));
        listView.setAdapter(adapter);
    }

}
