/*
 * Lets the user pick the recipient of a new one-to-one conversation from one list that merges app
 * users with local address-book contacts, topped by a header row that opens a phone-number dialog.
 * onStart loads app users first and, only if that succeeds, the sorted address-book contacts,
 * appends both to one list, hands it to the adapter and enables the search box, whose text drives
 * the adapter's filter. Tapping a row builds a OneToOneConversation with the session user as
 * sender, puts it under the "conversation" extra, finishes this screen and opens
 * OneToOneConversationActivity; how the recipient is found depends on the tapped item's type.
 */
package com.velvano.android.activities.onetoone;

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
import android.widget.ViewSwitcher;

import com.velvano.android.R;
import com.velvano.android.activities.social.OneToOnePhoneNumberDialogFragment;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloAppContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.Contact;
import com.velvano.entity.ContactConnection;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.User;

import java.util.ArrayList;
import java.util.Iterator;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class OneToOneMessageCreation extends RoboFragmentActivity {


	private AllContactAdapter adapter;
	/**
	 * Created anew in each onStart and used twice: to load the address book and to resolve a
	 * tapped Contact to a server user.
	 */
	private HalloAddressBookContactsSource contactSource;
	private HalloAppContactsSource halloSource;

	@InjectView(android.R.id.list)
	private ListView lv;

	@InjectView(R.id.contact_picker_search)
	private EditText searchTextBox;
	
	@InjectView(android.R.id.empty)
	private ViewSwitcher switcher;

	/**
	 * Holds app users followed by address-book contacts in load order; each onStart replaces it
	 * with a new list, so restarting does not duplicate items.
	 */
	private ArrayList<Object> contacts;
	private ArrayList<Object> halloContacts;

	/**
	 * Only onTextChanged acts, passing the whole current text to the adapter's filter on each
	 * keystroke.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, and the custom title layout
		// is set only after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contact_picker_activity);
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar_logo_only);

		this.adapter = new AllContactAdapter(getBaseContext());
		View v = this.createInviteHeader();
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OneToOnePhoneNumberDialogFragment.newInstance().show(getSupportFragmentManager(),"dialog");
			}
		});
		// The header is added before setAdapter because older Android versions reject headers
		// added after an adapter is set.
		this.lv.addHeaderView(v);
		this.lv.setAdapter(this.adapter);
		this.searchTextBox.addTextChangedListener(this.searchTextWatcher);
		// Stays disabled until both loads in onStart succeed, so no filtering runs before the
		// adapter has data.
		this.searchTextBox.setEnabled(false);

		this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// getItemAtPosition accounts for the header row, so pos maps to the matching
				// adapter item; the item's class picks the branch below.
				Object pickerContact = lv.getItemAtPosition(pos);
				Intent intent = new Intent(v.getContext(),
						OneToOneConversationActivity.class);
				Bundle extras = new Bundle();
				final Conversation<User> conversation = new OneToOneConversation();
				conversation.setSender(HalloClientSession.currentSession()
						.getSessionUser());
				if (pickerContact instanceof ContactConnection) {
					User user = ((ContactConnection) pickerContact)
							.getContact();
					conversation.setRecipient(user);
					extras.putParcelable("conversation", conversation);
					intent.putExtras(extras);
					// Finishing before starting the conversation keeps the picker off the back
					// stack.
					OneToOneMessageCreation.this.finish();
					startActivity(intent);
				} else if (pickerContact instanceof Contact) {
					final Contact c = (Contact) pickerContact;
					String phone = c.getPhoneNumber() == null ? "" : c
							.getPhoneNumber().getUnformatted();
					String email = c.getEmail() == null ? "" : c.getEmail()
							.getAddress();
					contactSource.getUserForHash(phone, email,
							new HalloClientCallback() {
								@Override
								protected void completed(boolean success,
										Object data, Throwable ex) {
									if (success) {
										final User u = (User) data;
										// An id of -1 means no account matched, so the
										// conversation goes to a placeholder User carrying
										// InvalidHalloId and the contact's name, email and phone.
										if (u.getId().longValue() == -1) {
											User fakeUser = new User();
											fakeUser.setId(User.InvalidHalloId);
											fakeUser.setEmail(c.getEmail());
											fakeUser.setPhoneNumber(c
													.getPhoneNumber());
											fakeUser.setFirstName(c
													.getFirstName());
											fakeUser.setLastName(c.getLastName());
											conversation.setRecipient(fakeUser);
											extras.putParcelable(
													"conversation",
													conversation);
											intent.putExtras(extras);
											OneToOneMessageCreation.this
													.finish();
											startActivity(intent);
										} else {
											// If the contact resolves to the session user, or the
											// lookup fails, nothing happens and the picker stays
											// open.
											if (!u.equals(HalloClientSession
													.currentSession()
													.getSessionUser())) {
												conversation.setRecipient(u);
												extras.putParcelable(
														"conversation",
														conversation);
												intent.putExtras(extras);
												OneToOneMessageCreation.this
														.finish();
												startActivity(intent);
											}

										}
									}
								}
							});
				} else {
					// Any other item is treated as a User by cast.
					conversation.setRecipient((User) pickerContact);
					extras.putParcelable("conversation", conversation);
					intent.putExtras(extras);
					OneToOneMessageCreation.this.finish();
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		this.contactSource = new HalloAddressBookContactsSource(
				HalloClientSession.currentSession(), getBaseContext());
		this.halloSource = new HalloAppContactsSource(
				HalloClientSession.currentSession(), getBaseContext());
		this.contacts = new ArrayList<Object>();
		// The loads are chained: the switcher is hidden after the first succeeds, but if either
		// fails the adapter gets no data and search stays disabled.
		this.halloSource.loadMyHalloUsers(new HalloClientCallback() {
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if (success) {
					switcher.setVisibility(View.GONE);
					OneToOneMessageCreation.this.contacts
					.addAll((ArrayList<Object>) data);
					OneToOneMessageCreation.this.contactSource
							.loadSortedLocalAddressBookContacts(new HalloClientCallback() {
								@Override
								protected void completed(boolean success,
										Object data, Throwable ex) {
									if (success) {
										OneToOneMessageCreation.this.contacts
												.addAll((ArrayList<Object>) data);
										OneToOneMessageCreation.this.adapter
												.setData(OneToOneMessageCreation.this.contacts);
										OneToOneMessageCreation.this.searchTextBox
												.setEnabled(true);
									}
								}
							});
				}
			}
		});


	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected View createInviteHeader() {
		// Inflated without a parent because ListView.addHeaderView attaches it.
		View v = getLayoutInflater().inflate(R.layout.invite_number_header,null);

		TextView tv = (TextView)v.findViewById(R.id.invite_header_text);
		tv.setText("message a phone number");


		return v;
	}

	/**
	 * Keeps only ContactConnection items from the first list and Contact items from the second,
	 * app items first, and replaces the adapter's data with the result.
	 */
	private void filterData(ArrayList<Object> hallo, ArrayList<Object> phone) {
		ArrayList<Object> data = new ArrayList<Object>();
		for (Object o : hallo) {
			if (o instanceof ContactConnection) {
				data.add(o);
			}
		}

		for (Object o : phone) {
			if (o instanceof Contact) {
				data.add(o);
			}
		}

		this.adapter.setData(data);
	}
}
