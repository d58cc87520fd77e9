/*
 * Builds a new group from a name and a set of chosen people, then opens it. onStart loads app
 * users and sorted address-book contacts into the list. Tapping an entry, or adding a number
 * through the header dialog, turns it into a removable button in contactList that is tagged with
 * the picked object. The done button is enabled by checkEnabled and runs createHalloGroup, which
 * reads the members back from those tags. People without an account get an SMS invite first, with
 * one broadcast receiver per message, and createGroup runs only after every send has reported,
 * using the members whose invites did not fail.
 */
package com.velvano.android.activities.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.onetoone.AllContactAdapter;
import com.velvano.android.activities.social.GroupCreatePhoneNumberDialogFragment;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGroupsSource;
import com.velvano.android.settings.Settings;
import com.velvano.android.util.TextChangedListener;
import com.velvano.entity.APIError;
import com.velvano.entity.Contact;
import com.velvano.entity.ContactConnection;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.User;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class GroupCreationActivity extends RoboFragmentActivity implements View.OnClickListener
{
	private Button doneButton;
	private AllContactAdapter adapter;
	/**
	 * Combined list fed to the adapter: app users first, then address-book contacts; it is rebuilt
	 * on every onStart.
	 */
	private ArrayList<Object> contacts;
	private HalloAddressBookContactsSource contactSource;
	private HalloAppContactsSource halloSource;
	/**
	 * One progress dialog, created in onCreate and reused for every createGroup call;
	 * createGroup's callback dismisses it.
	 */
	ProgressDialog dialogP;

	private MPMetrics mpMetrics;

	@InjectView(R.id.group_creation_name) private EditText nameTextBox;
	@InjectView(android.R.id.empty) private ViewSwitcher switcher;
	@InjectView(R.id.group_creation_member_filter) private EditText searchTextBox;
	@InjectView(R.id.group_creation_contacts_list) private LinearLayout contactList;
	@InjectView(android.R.id.list) private ListView lv;

	/**
	 * Re-evaluates the done button on each edit of the group name, since a non-empty name is one
	 * of its two conditions.
	 */
	private TextWatcher nameTextWatcher = new TextChangedListener()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			checkEnabled();
		}
	};

	/**
	 * Narrows the contact list as the user types; the box stays disabled until the adapter has
	 * received its data in onStart.
	 */
	private TextWatcher searchTextWatcher = new TextChangedListener()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			adapter.getFilter().filter(s);
		}
	};

	/**
	 * Each invite's result receiver and the PendingIntent its send result is broadcast with use an
	 * action built from this string and the invite's index, so the two must match.
	 */
	public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";

	/**
	 * Shared by all invite receivers of one createHalloGroup run to count send results as they
	 * arrive; both counters are reset to zero before createGroup is called, so a later run starts
	 * from zero.
	 */
	private int goodCount = 0;
	private int failCount = 0;

	/**
	 * Receivers still waiting for a send result; each one removes itself when its result arrives,
	 * and onDestroy unregisters whatever is left.
	 */
	private ArrayList<BroadcastReceiver> smsReceivers = new ArrayList<BroadcastReceiver>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.group_creation_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_group_creation);
		doneButton = (Button)findViewById(R.id.title_done_button);
		doneButton.setTextColor(getResources().getColor(R.color.tapvox_lightgray7));
		// Starts disabled and gray; checkEnabled turns it on once a name and members exist.
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(this);
		mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
		nameTextBox.addTextChangedListener(nameTextWatcher);
		// Caps the group name at 30 characters; longer typed or pasted text is cut.
		InputFilter[] filterLength30 = {new InputFilter.LengthFilter(30)};
		nameTextBox.setFilters(filterLength30);
		searchTextBox.addTextChangedListener(searchTextWatcher);
		// Stays disabled until the second load in onStart succeeds and the adapter has data to
		// filter.
		searchTextBox.setEnabled(false);

		dialogP = new ProgressDialog(GroupCreationActivity.this);

		View v = createInviteHeader();
        
        v.setOnClickListener(new View.OnClickListener()
        {       
            @Override
            public void onClick(View v)
            {
            	// Uses the named nested class so the system can re-create the fragment; on dismiss
            	// it adds the entered person as a button.
            	GroupCreatePhoneNumberDialogFragment g = new PhoneNumberDialogFragment();
            	
            	g.show(getSupportFragmentManager(), "dialog");
            }
        });

        // The header takes list position 0, which is why item clicks shift the position down by
        // one before reading the adapter.
        lv.addHeaderView(v);
		adapter = new AllContactAdapter(getBaseContext());
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int pos, long id)
			{
				if (pos > 0)
				{
					// Position 0 is the invite header
					pos -= 1;
					final Object hContact = adapter.getItem(pos);
					// An address-book contact is first checked against the server by phone and
					// email. An id of -1 means no account matches, so the contact itself becomes
					// the button and will later get an SMS invite; otherwise the matching User is
					// added. If the lookup fails, nothing is added.
					if (hContact instanceof Contact)
					{
						final Contact c = (Contact)hContact;
						// A missing phone number or email is sent as an empty string rather than
						// null.
						String phone = c.getPhoneNumber() == null ? "" : c.getPhoneNumber().getUnformatted();
						String email = c.getEmail() == null ? "" : c.getEmail().getAddress();
						contactSource.getUserForHash(phone, email, new HalloClientCallback()
						{
							@Override
							protected void completed(boolean success, Object data, Throwable ex)
							{
								if (success)
								{
									User u = (User)data;
									if (u.getId() != -1)
									{
										addUserButton(u);
									}
									else
									{
										addUserButton(c);
									}
								}
							}
						});
					}
					else if (hContact instanceof User)
					{
						// App users and any other entry type are added as they are; addUserButton
						// handles Contact, User and ContactConnection.
						addUserButton(hContact);
					}
					else
					{
						addUserButton(hContact);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters receivers whose SMS result never arrived, so none stay registered after the
		// activity is gone.
		for (BroadcastReceiver r : smsReceivers)
		{
			unregisterReceiver(r);
		}
		smsReceivers.clear();
		super.onDestroy();
		mpMetrics.flushAll();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Sources and the list are recreated on every start, so returning to the activity reloads
		// from scratch instead of appending to old data.
		contactSource = new HalloAddressBookContactsSource(HalloClientSession.currentSession(), getBaseContext());
		halloSource = new HalloAppContactsSource(HalloClientSession.currentSession(), getBaseContext());
		contacts = new ArrayList<Object>();
		
		// The two loads run one after the other: address-book contacts are requested only after
		// app users succeed, and the adapter gets data only once both have. If either load fails,
		// the list stays empty and search stays disabled.
		halloSource.loadMyHalloUsers(new HalloClientCallback()
		{
			@Override
			protected void completed(boolean success, Object data, Throwable ex)
			{
				if (success)
				{
					// Hides the empty view as soon as the first load succeeds.
					switcher.setVisibility(View.GONE);
					contacts.addAll((ArrayList<Contact>)data);
					contactSource.loadSortedLocalAddressBookContacts(new HalloClientCallback()
					{
						@Override
						protected void completed(boolean success, Object data, Throwable ex)
						{
							if (success)
							{
								contacts.addAll((ArrayList<Contact>)data);
								adapter.setData(contacts);
								searchTextBox.setEnabled(true);
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Unregisters a receiver only while it is still tracked, so a second call for the same
	 * receiver does nothing.
	 */
	private void unregisterSmsReceiver(BroadcastReceiver r)
	{
		if (smsReceivers.remove(r))
		{
			unregisterReceiver(r);
		}
	}

	/**
	 * Enables the done button only when the name is non-empty and contactList holds more than one
	 * child view; otherwise the button is disabled and grayed. It is called after every name edit
	 * and after every member button is added or removed.
	 */
	private void checkEnabled()
	{
		boolean hasName = !TextUtils.isEmpty(nameTextBox.getText());
		boolean hasChildren = contactList.getChildCount() > 1;
		if (hasName && hasChildren)
		{
			doneButton.setTextColor(getResources().getColor(R.color.tapvox_white));
			doneButton.setEnabled(true);
		}
		else
		{
			doneButton.setEnabled(false);
			doneButton.setTextColor(getResources().getColor(R.color.tapvox_lightgray7));
		}
	}

	/**
	 * Adds a removable button for a picked Contact, User or ContactConnection, tagged with that
	 * object so that createHalloGroup can rebuild the member list from the tags.
	 */
	public void addUserButton(Object o)
	{
		// findViewWithTag matches by equals, so picking the same person twice adds no second
		// button.
		if (contactList.findViewWithTag(o) == null)
		{
			String name;
			Resources res = getResources();
			Button button = new Button(this);
			button.setBackgroundDrawable(res.getDrawable(R.drawable.group_creation_bubble_background));
			if (o instanceof Contact)
			{
				name = ((Contact)o).getName();
				button.setText(name);
			}
			else if (o instanceof User)
			{
				name = ((User)o).getDisplayedName();
				button.setText(name);
			}
			else
			{
				// Anything that is neither a Contact nor a User must be a ContactConnection for
				// this cast to succeed.
				button.setText(((ContactConnection)o).getContact().getDisplayedName());
			}
			button.setTag(o);
			button.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 2, 0);
			contactList.addView(button, params);
			// Clearing the search box also resets the list filter through searchTextWatcher.
			searchTextBox.setText("");
			checkEnabled();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the done button and the member buttons use this listener, so any other click
		// removes that member's button.
		if (v.equals(doneButton))
		{
			createHalloGroup();
		}
		else
		{
			contactList.removeView(v);
			checkEnabled();
		}
	}

	/**
	 * Collects members from the button tags in display order. A Contact goes both into members and
	 * into the SMS list, a ContactConnection contributes its contact, and anything else is treated
	 * as a User. If anyone needs an invite, the user must confirm a dialog first; Cancel sends
	 * nothing and leaves the selection in place. Otherwise the group is created at once.
	 */
	private void createHalloGroup()
	{
		ArrayList<Object> members = new ArrayList<Object>();
		final ArrayList<Contact> sms = new ArrayList<Contact>();

		for (int i = 0; i < contactList.getChildCount(); i++)
		{
			View v = contactList.getChildAt(i);
			Object o = v.getTag();
			if (o instanceof Contact)
			{
				members.add(o);
				sms.add((Contact)o);
			}
			else if (o instanceof ContactConnection)
			{
				members.add(((ContactConnection)o).getContact());
			}
			else
			{
				members.add((User)o);
			}
		}

		if (sms.size() > 0)
		{
			final SmsManager smsManager = SmsManager.getDefault();

			// Final aliases let the receivers change the member list: failed contacts are removed
			// from it before createGroup runs.
			final ArrayList<Object> mixedMembers = members;
			final ArrayList<Object> failedMsgs = new ArrayList<Object>();
			new AlertDialog.Builder(this)
			.setTitle("Invite Group Members to Hallo?")
			.setMessage("Some group members are not on Hallo. Invite via text message.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Toast.makeText(GroupCreationActivity.this, "Sending invites. Please wait", Toast.LENGTH_LONG).show();
					JSONObject properties = new JSONObject();
					try
					{
						properties.put("private_sms_invite_type", "group");
						properties.put("sms_group_count", sms.size());
					}
					catch (JSONException e)
					{}
					mpMetrics.track("private_sms_invite", properties);

					// One message per contact, each with its own action string and PendingIntent
					// request code i, so each result reaches only that contact's receiver.
					for (int i = 0; i < sms.size(); i++)
					{
						try
						{
							final Contact c = sms.get(i);

							BroadcastReceiver sendBroadcastReceiver = new BroadcastReceiver()
							{
								@Override
								public void onReceive(Context context, Intent intent)
								{
									// Starts as a failure, so any result code other than
									// RESULT_OK, including codes not listed below, counts as an
									// error.
									boolean error = true;
									switch(getResultCode())
									{
									case Activity.RESULT_OK:
										error = false;
										break; 
									case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
										error = true;
										break; 
									case SmsManager.RESULT_ERROR_RADIO_OFF:
										error = true;
										break;
									case SmsManager.RESULT_ERROR_NULL_PDU:
										error = true;
										break;
									case SmsManager.RESULT_ERROR_NO_SERVICE:
										error = true;
										break; 
									}
									// Each receiver reports once and then unregisters itself. The
									// report that makes failCount plus goodCount equal the number
									// of invites decides the outcome. For example, with 3 invites,
									// 1 failure and 2 successes, the third report removes the
									// failed contact and creates the group from the rest. If no
									// member is left, the activity finishes instead.
									if (error)
									{
										failCount += 1;
										failedMsgs.add(c);

										GroupCreationActivity.this.unregisterSmsReceiver(this);

										// Every invite failed: the failed contacts leave the list,
										// and the group is still created if app users remain.
										if (failCount == sms.size())
										{
											mixedMembers.removeAll(failedMsgs);

											if (mixedMembers.size() > 0)
											{
												failCount = 0;
												goodCount = 0;
												dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
												dialogP.show();
												dialogP.setMessage("Creating group");
												createGroup(mixedMembers);
                                                Toast.makeText(GroupCreationActivity.this, "Some invites failed. Check member list", 
                                                    Toast.LENGTH_LONG).show();
											}
											else
											{
												Toast.makeText(GroupCreationActivity.this, "Text messages failed to send. \nPlease retry group creation", 
														Toast.LENGTH_LONG).show();
												GroupCreationActivity.this.finish();
											}
										}
										else if (failCount + goodCount == sms.size())
										{
											// Remove the failed invites from the member list, if there are others proceed with group creation
											mixedMembers.removeAll(failedMsgs);

											if (mixedMembers.size() > 0)
											{
												failCount = 0;
												goodCount = 0;
												dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
												dialogP.show();
												dialogP.setMessage("Creating group");
												createGroup(mixedMembers);
                                                Toast.makeText(GroupCreationActivity.this, "Some invites failed. Check member list", 
                                                       Toast.LENGTH_LONG).show();
											}
											else
											{
												Toast.makeText(GroupCreationActivity.this, "An error has occured in group creation", 
														Toast.LENGTH_LONG).show();
												GroupCreationActivity.this.finish();
											}
										}
									}
									else
									{
										goodCount += 1;

										GroupCreationActivity.this.unregisterSmsReceiver(this);

										// Every invite succeeded, so all selected members are
										// kept.
										if (goodCount == sms.size())
										{
											failCount = 0;
											goodCount = 0;
											dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
											dialogP.show();
											dialogP.setMessage("Creating group");
											createGroup(mixedMembers);
											Toast.makeText(GroupCreationActivity.this, "Invite text messages sent", Toast.LENGTH_LONG).show();
										}
										else if (failCount + goodCount == sms.size())
										{
											// Remove the failed invites from the member list, if there are others proceed with group creation
											mixedMembers.removeAll(failedMsgs);

											if (mixedMembers.size() > 0)
											{
												failCount = 0;
												goodCount = 0;
												dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
												dialogP.show();
												dialogP.setMessage("Creating group");
												createGroup(mixedMembers);
                                                Toast.makeText(GroupCreationActivity.this, "Some invites failed. Check member list", 
                                                       Toast.LENGTH_LONG).show();
											}
											else
											{
												Toast.makeText(GroupCreationActivity.this, "An error has occured in group creation", 
														Toast.LENGTH_LONG).show();
												GroupCreationActivity.this.finish();
											}
										}
									}
								}
							};

							// The same per-invite string builds both the IntentFilter and the
							// broadcast Intent; for index 2 it is the constant followed by ".2".
							String action = ACTION_SMS_SENT + "." + i;
							registerReceiver(sendBroadcastReceiver, new IntentFilter(action));
							smsReceivers.add(sendBroadcastReceiver);

							// SmsManager.sendTextMessage throws IllegalArgumentException for an
							// empty destination, which a contact without a phone number produces
							// here; the loop then stops and the activity finishes. The message
							// text includes the current group name.
							smsManager.sendTextMessage(c.getPhoneNumber() == null ? "" : c.getPhoneNumber().getFullNumber(), null, "Just invited you to the " + nameTextBox.getText().toString()
									+ " group on Hallo. Get the app to join our group conversation: http://invite.example/group",
									PendingIntent.getBroadcast(GroupCreationActivity.this, i, new Intent(action), 0), null);
						}
						catch (IllegalArgumentException e)
						{
							Toast.makeText(GroupCreationActivity.this, "Failed to send invite text messages", Toast.LENGTH_SHORT).show();
							GroupCreationActivity.this.finish();
							break;
						}
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
		}
		else
		{
			dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialogP.show();
			dialogP.setMessage("Creating group");
			createGroup(members);
		}
	}

	/**
	 * Records an analytics event with the member count, then asks the server to create the group
	 * under the current name. On success the returned group is wrapped in a GroupConversation, and
	 * its member count is set from its member list (4 members give 4). Both are then handed to
	 * GroupTabsActivity before this activity finishes. On failure the data is read as an APIError
	 * and its details are shown, and the selection stays so the user can try again.
	 */
	private void createGroup(ArrayList<Object> members)
	{
		HalloGroupsSource groupSource = new HalloGroupsSource(HalloClientSession.currentSession(), getBaseContext());

		JSONObject properties = new JSONObject();
		try
		{
			properties.put("member_count", members.size());
		}
		catch (JSONException e)
		{}
		mpMetrics.track("create_group", properties);    
		groupSource.createHalloGroup(nameTextBox.getText().toString(), members, new HalloClientCallback()
		{
			@Override
			protected void completed(boolean success, Object data, Throwable error)
			{            	
				if (success)
				{
					if (dialogP != null)
					{
						dialogP.dismiss();
					}
					Conversation<Group> c = new GroupConversation();
					Group group = (Group)data;
					c.setRecipient(group);
					group.setMemberCount(group.getMembers().size());

					Bundle b = new Bundle();
					b.putParcelable("group", group);
					b.putParcelable("conversation", c);

					Intent intent = new Intent(getBaseContext(), GroupTabsActivity.class);
					intent.putExtras(b);
					startActivity(intent);
					GroupCreationActivity.this.finish();
				}
				else
				{
					if (dialogP != null)
					{
						dialogP.dismiss();
					}
					Toast.makeText(getBaseContext(), ((APIError)data).getDetails(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@SuppressWarnings("unused")
	private void filterData(ArrayList<Object> hallo, ArrayList<Object> phone)
	{
		ArrayList<Object> data = new ArrayList<Object>();
		final Iterator<Object> it = hallo.iterator();
		while (it.hasNext())
		{
			final Object o = it.next();
			if (o instanceof ContactConnection)
			{
				data.add(o);
			}
		}

		final Iterator<Object> it2 = phone.iterator();
		while (it2.hasNext())
		{
			final Object o = it2.next();
			if (o instanceof Contact)
			{
				data.add(o);
			}
		}
		adapter.setData(data);
	}

	/**
	 * Inflates the list header whose tap opens the phone-number dialog.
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
			// Adds the person entered in the dialog, if any; closing the dialog without one adds
			// nothing.
			if (getAddedUser() != null)
			{
				((GroupCreationActivity) getActivity()).addUserButton(getAddedUser());
			}
		}
	}
}
