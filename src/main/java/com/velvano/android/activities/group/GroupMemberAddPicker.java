/*
 * Lets the user pick one person to add to an existing group and returns that choice to the calling
 * activity. The group comes from the "group" extra. onStart loads app users, then address-book
 * contacts, removes current members and shows the rest. A pick from the list or from the
 * phone-number dialog in the header ends the activity with result code 1 and an Intent holding
 * either a "user" or a "contact" parcelable. Address-book contacts are first checked against the
 * server, so a contact with an account comes back as its user.
 */
package com.velvano.android.activities.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.onetoone.AllContactAdapter;
import com.velvano.android.activities.social.GroupCreatePhoneNumberDialogFragment;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.Contact;
import com.velvano.entity.Group;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.Iterator;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class GroupMemberAddPicker extends RoboFragmentActivity
{
	@InjectView(android.R.id.list) private ListView lv;
	@InjectView(R.id.contact_picker_search) private EditText searchTextBox;
	private HalloAddressBookContactsSource contactSource;
	private HalloAppContactsSource halloSource;
	private AllContactAdapter adapter;
	private ArrayList<Object> contacts;
	/**
	 * Group being extended, read from the "group" extra in onCreate; onStart uses its members to
	 * hide people already in it.
	 */
	private Group group;

	private TextWatcher searchTextWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			adapter.getFilter().filter(s);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contact_picker_activity);

		adapter = new AllContactAdapter(getBaseContext());

		View v = createInviteHeader();
		v.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				GroupCreatePhoneNumberDialogFragment g = new PhoneNumberDialogFragment();
				g.show(getSupportFragmentManager(), "dialog");
			}
		});

		lv.addHeaderView(v);
		lv.setAdapter(adapter);
		searchTextBox.addTextChangedListener(searchTextWatcher);
		// Stays disabled until both lists have loaded in onStart.
		searchTextBox.setEnabled(false);

		Bundle b = getIntent().getExtras();
		group = b.getParcelable("group");

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				// getItemAtPosition accounts for the header, which sits at position 0 and carries
				// no data, so a tap on the header matches neither branch here.
				Object selectedObject = lv.getItemAtPosition(pos);
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				if (selectedObject instanceof User)
				{
					User u = (User)selectedObject;
					bundle.putParcelable("user", u);
					intent.putExtras(bundle);
					setResult(1, intent);
					GroupMemberAddPicker.this.finish();
				}
				else if (selectedObject instanceof Contact)
				{
					final Contact c = (Contact)selectedObject;
					String phone = c.getPhoneNumber() == null ? "" : c.getPhoneNumber().getUnformatted();
					String email = c.getEmail() == null ? "" : c.getEmail().getAddress();
					// An id of -1 means no account matches the phone or email, so the contact
					// itself is returned; otherwise the matching user is returned. If the lookup
					// fails, nothing is returned and the picker stays open.
					contactSource.getUserForHash(phone, email, new HalloClientCallback()
					{
						@Override
						protected void completed(boolean success, Object data, Throwable ex)
						{
							if (success)
							{
								User u = (User)data;
								if (u.getId() == -1)
								{
									bundle.putParcelable("contact", c);
								}
								else
								{
									bundle.putParcelable("user", u);
								}
								intent.putExtras(bundle);
								setResult(1, intent);
								GroupMemberAddPicker.this.finish();
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		contactSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), getBaseContext());
		halloSource = new HalloAppContactsSource(HalloClientSession.currentSession(), getBaseContext());
		// Recreated on every start, so a restart reloads instead of appending.
		contacts = new ArrayList<Object>();

		halloSource.loadMyHalloUsers(new HalloClientCallback()
		{
			@Override
			protected void completed(boolean success, Object data, Throwable ex)
			{
				if (success)
				{
					contacts.addAll((ArrayList<Contact>)data);
					// Requested only after app users load successfully; the adapter is filled only
					// when both loads succeed.
					contactSource.loadSortedLocalAddressBookContacts(new HalloClientCallback()
					{
						@Override
						protected void completed(boolean success, Object data, Throwable ex)
						{
							if (success)
							{
								contacts.addAll((ArrayList<Contact>)data);

								// Drops current members from the combined list. Each remove takes
								// out the first element equal to the member, so only entries that
								// compare equal to a User are hidden.
								Iterator<User> it = group.getMembers().iterator();
								while(it.hasNext())
								{
									contacts.remove(it.next());
								}

								adapter.setData(contacts);
								searchTextBox.setEnabled(true);
							}
						}
					});
				}
			}
		});
	}

	@SuppressWarnings("unused")
	private void filterData(ArrayList<Object> hallo, ArrayList<Object> phone)
	{
		ArrayList<Object> data = new ArrayList<Object>();

		// Remove current members of group from list
		Iterator<User> iter = group.getMembers().iterator();
		while (iter.hasNext())
		{
			data.remove(iter.next());
		}

		adapter.setData(data);
	}

	/**
	 * Inflates the header row whose tap opens the phone-number dialog.
	 */
	protected View createInviteHeader()
	{
		View v = getLayoutInflater().inflate(R.layout.invite_number_header, null);
		TextView tv = (TextView)v.findViewById(R.id.invite_header_text);
		tv.setText("add a phone number");
		return v;
	}

	/**
	 * A named class, so that the system can re-create the dialog after a rotation.
	 */
	public static class PhoneNumberDialogFragment extends GroupCreatePhoneNumberDialogFragment
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Returns the entered person to the caller the same way a list pick does; if the
			// dialog closes without one, the picker stays open.
			Object o = getAddedUser();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			if (o != null)
			{
				if (o instanceof Contact)
				{
					bundle.putParcelable("contact", (Contact)o);
				}
				else
				{
					bundle.putParcelable("user", (User)o);
				}
				intent.putExtras(bundle);
				getActivity().setResult(1, intent);
				getActivity().finish();
			}
		}
	}
}
