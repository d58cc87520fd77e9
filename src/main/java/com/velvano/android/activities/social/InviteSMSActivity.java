/*
 * Lists address-book contacts so the user can pick people to invite by SMS. A tappable header row
 * above them opens a dialog for typing a number by hand. onCreate uses a bare ListView as the
 * whole content and adds the header. It then starts an asynchronous contact load whose callback
 * appends the results to the adapter, and the adapter is attached last.
 */
package com.velvano.android.activities.social;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.velvano.android.R;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;

import java.util.ArrayList;

import roboguice.activity.RoboFragmentActivity;

public class InviteSMSActivity extends RoboFragmentActivity {
	
	protected InviteSMSAdapter adapter;
	protected ListView listView;
	protected HalloAddressBookContactsSource abSource;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		listView = new ListView(this);
		setContentView(listView);
		
		Window win = this.getWindow();
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_logo_only);
		
		abSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), this);
		
		adapter = new InviteSMSAdapter(this);
		
		View v = createInviteHeader();
		
		
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				InvitePhoneNumberDialogFragment dialog = new InvitePhoneNumberDialogFragment();
				dialog.show(getSupportFragmentManager(), "dialog");
			}
		});
		
		// On older Android versions addHeaderView must run before setAdapter, which is why the
		// adapter is attached at the end of onCreate.
		listView.addHeaderView(v);
		
		// The data is cast to an ArrayList of mixed Contact and alphabet-header objects, the two
		// kinds the adapter renders; on failure nothing is added and only the header row shows.
		abSource.loadLocalSeperatedAddressBookContacts(new HalloClientCallback() {
			
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success) {
					adapter.addContacts((ArrayList<Object>)data);
				}
			}
		});

		listView.setDivider(getResources().getDrawable(R.drawable.contactline));
		listView.setAdapter(adapter);
	}
	
	protected View createInviteHeader() {
		return (View) getLayoutInflater().inflate(R.layout.invite_number_header, null);
	}
}
