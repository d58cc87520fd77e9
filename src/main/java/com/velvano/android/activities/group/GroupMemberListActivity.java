/*
 * Shows the members of the group held by the parent tab activity as a list, and lets the user add,
 * invite or remove members through the group provider. Adding starts with a picker launched for a
 * result. A returned user is added directly, while a returned contact is first sent an invitation
 * text and is added only when the send result reports success. Each add or remove shows the shared
 * progress dialog, and its callback replaces the group field with the group the server returns,
 * then refreshes the adapter, which reads members straight from that field. Long-click removal is
 * wired only when the session user owns the group.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.newclient.HalloGroupProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.Contact;
import com.velvano.entity.Group;
import com.velvano.entity.User;

import roboguice.activity.RoboListActivity;

public class GroupMemberListActivity extends RoboListActivity implements AdapterView.OnItemLongClickListener{

	/**
	 * The same action string is used for the broadcast PendingIntent handed to SmsManager and for
	 * the IntentFilter of the one-shot receiver, so both must stay equal.
	 */
	public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";

	/**
	 * Rows are read from the group field on every call rather than copied, so replacing group and
	 * calling notifyDataSetChanged is all a refresh needs.
	 */
	protected GroupMemberAdapter adapter;

	/**
	 * One progress dialog is reused by addMember and removeMember, and both the success and the
	 * failure callbacks dismiss it.
	 */
	protected ProgressDialog dialogP;

	/**
	 * Request code passed with the picker launch and matched again in onActivityResult.
	 */
	protected static final int CONTACT_PICKER = 1;
	
	@Inject
	protected HalloImagePeon iWork;

	@Inject
	protected HalloGroupProvider groupProvider;
	@Inject
	protected Context context;

	/**
	 * Set from the parent in onCreate and replaced wholesale by the group returned from each
	 * successful add or remove.
	 */
	protected Group group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_member_list_activity);

		// Get the group from the parent.  Since this Activity is always given a parent to work with,
		// this is acceptable.
		this.group = ((GroupTabsActivity) this.getParent()).group;

		this.adapter = new GroupMemberAdapter();
		this.dialogP = new ProgressDialog(this);

		this.setListAdapter(adapter);
		this.getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.tapvox_lightgray4)));
		this.getListView().setDividerHeight(1);

		// The session user decides which controls appear. An owner gets long-click removal and
		// keeps the add button unless the group is closed. Anyone else keeps the button only if
		// the group is both open and public, so a public but closed group hides it.
		User me = HalloClientSession.currentSession().getSessionUser();

		// If this is the owner, allow the long click to remove members.
		if(this.group.getOwner().equals(me)) {
			this.getListView().setOnItemLongClickListener(this);
			if (group.getClosed()){
				View button = findViewById(R.id.group_member_add_button);
				button.setVisibility(View.GONE);
			}
		}else{
			// Show/hide the add button depending on whether or not non-owners can add members.
			if(this.group.getClosed() || !this.group.getIsPublic()) {
				View button = findViewById(R.id.group_member_add_button);
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Passes the current group under the "group" extra; the picker's answer comes back through
	 * onActivityResult with CONTACT_PICKER.
	 */
	public void addMemberButtonClicked(View v) {
		Intent intent = new Intent(this, GroupMemberAddPicker.class);
		Bundle b = new Bundle();
		b.putParcelable("group", this.group);
		intent.putExtras(b);
		startActivityForResult(intent, CONTACT_PICKER);

	}
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Any result other than RESULT_CANCELED is handled. With null extras nothing happens, and
		// a "user" extra wins over a "contact" extra when both are present.
		if (resultCode != RESULT_CANCELED){
			switch(reqCode){
			case (CONTACT_PICKER):
				Bundle extras = data.getExtras();
				if (extras != null){
					if (extras.containsKey("user")) {
						User user = (User) extras.getParcelable("user");
						this.addMember(user);
					}else if (extras.containsKey("contact")){
						Contact contact = (Contact) extras.getParcelable("contact");
						// A picked contact is not added yet: on OK the receiver is registered, the
						// text is sent, and the add waits for the send result.
						new AlertDialog.Builder(this)
						.setTitle("Invite User to Hallo?")
						.setMessage(
								"Invite " + contact.getDisplayedName() + " to Hallo via text message.")
								.setPositiveButton(
										"OK",
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												SmsManager sms = SmsManager
														.getDefault();
												BroadcastReceiver sentReceiver = null;
												try {
													// Only RESULT_OK clears the error flag, so the
													// listed SMS error codes and any unlisted code count
													// as failure. On success the contact is added
													// through addMember, and on failure the activity
													// finishes. Either way the receiver unregisters
													// itself, so each send is handled once.
													sentReceiver = new BroadcastReceiver() {
														@Override
														public void onReceive(Context context, Intent _intent) {
															boolean _error = true;
															switch(getResultCode()) {
															case Activity.RESULT_OK:
																_error = false;
																break;
															case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
																_error = true;
																break;
															case SmsManager.RESULT_ERROR_RADIO_OFF:
																_error = true;
																break;
															case SmsManager.RESULT_ERROR_NULL_PDU:
																_error = true;
																break;
															case SmsManager.RESULT_ERROR_NO_SERVICE:
																_error = true;
																break;
															}

															if(_error) {
																Toast.makeText(GroupMemberListActivity.this, "Failed to send invite text message", Toast.LENGTH_SHORT).show();
																finish();
															} else {
																Toast.makeText(GroupMemberListActivity.this, "Invite text message sent", Toast.LENGTH_LONG).show();
																GroupMemberListActivity.this.addMember(contact);
															}

															// Unregister so this receiver does not stick around
															GroupMemberListActivity.this.unregisterReceiver(this);
														}
													};
													// Registering before the send means the receiver is
													// already listening when the sent broadcast fires.
													GroupMemberListActivity.this.registerReceiver(sentReceiver, new IntentFilter(ACTION_SMS_SENT));

													// A contact without a phone number gets an empty
													// destination, which SmsManager rejects with
													// IllegalArgumentException; the catch below handles
													// that.
													sms.sendTextMessage(contact.getPhoneNumber() == null ? "" : contact.getPhoneNumber().getFullNumber(), null,
															"Just invited you to the " + GroupMemberListActivity.this.group.getName() + " group on Hallo. Get the app to join our group conversation: http://invite.example/group",
															PendingIntent.getBroadcast(GroupMemberListActivity.this, 0, new Intent(ACTION_SMS_SENT), 0), null);

													Toast.makeText(GroupMemberListActivity.this, "Sending text. Please wait", Toast.LENGTH_LONG).show();
												} catch (IllegalArgumentException e) {
													if (sentReceiver != null) {
														GroupMemberListActivity.this.unregisterReceiver(sentReceiver);
													}
													Toast.makeText(
															GroupMemberListActivity.this,
															"Failed to send invite text message",
															Toast.LENGTH_SHORT).show();
													finish();
												}
											}
										})
										.setNegativeButton("Cancel", null)
										.show();
					}
				}
			}
		}
	}

	/**
	 * Takes either a User or a Contact. The progress label uses getDisplayedName for a user and
	 * getName for a contact.
	 */
	private void addMember(Object member) {
		String memberName = "";
		if(member instanceof User) {
			User user = (User)member;
			memberName = user.getDisplayedName();
		}else if(member instanceof Contact){
			Contact contact = (Contact)member;
			memberName = contact.getName();
		}
		this.dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.dialogP.show();
		this.dialogP.setMessage("Adding "+memberName+" to group");

		// One callback serves both provider calls. On success the group the server returns
		// replaces the field and the list redraws from it. On failure the dialog is dismissed and
		// a toast is shown through the injected context.
		HalloGenericCallback<Group> addMemberCallback = new HalloGenericCallback<Group>() {

			@Override
			public void onSuccess(Group data) {
				dialogP.dismiss();

				group = data;

				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(APIError err, Throwable e) {
				dialogP.dismiss();
				Toast.makeText(context, "Failed to add to group", Toast.LENGTH_SHORT).show();

			}
		};

		if(member instanceof User) {
			User user = (User)member;

			// The group id is sent as a string; users go through addUser and contacts through
			// addContact, and both share the callback above.
			this.groupProvider.addUser(this.group.getId().toString(), user, addMemberCallback);
		}else if(member instanceof Contact){
			Contact contact = (Contact)member;
			this.groupProvider.addContact(this.group.getId().toString(), contact, addMemberCallback);
		}
	}

	/**
	 * Works like addMember for a single user, using removeUser and the same replace-and-refresh
	 * callback.
	 */
	private void removeMember(User user) {

		this.dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.dialogP.show();
		this.dialogP.setMessage("Removing "+user.getDisplayedName()+" from group");

		this.groupProvider.removeUser(this.group.getId().toString(), user, new HalloGenericCallback<Group>() {

			@Override
			public void onSuccess(Group data) {
				dialogP.dismiss();

				group = data;

				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(APIError err, Throwable e) {
				dialogP.dismiss();
				Toast.makeText(context, "Failed to remove from group", Toast.LENGTH_SHORT).show();

			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes directly into the group's member list through the adapter.
		User clickUser = this.adapter.getItem(position);
		// This can only be clicked if (1) the user is not oneself, and (2) the user is
		// registered.
		if(clickUser.getRegistered() && !clickUser.equals(HalloClientSession.currentSession().getSessionUser()))
		{
			Intent intent = new Intent(this.context,ProfileStandaloneActivity.class);
			Bundle b = new Bundle();
			b.putParcelable("user", clickUser);
			intent.putExtras(b);
			startActivity(intent);
		}
		// The superclass is called whether or not a profile was opened.
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Only reachable for owners, since onCreate registers this listener just in that case. The
	 * title joins first and last name, and a null last name becomes an empty string, so "Ana"
	 * shows as "Ana ". Returning true consumes the long press, so a normal item click does not
	 * also fire.
	 */
	public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
		final User user = this.adapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String name = String.format("%s %s", user.getFirstName(), (user.getLastName() != null) ? user.getLastName() : "");

		builder.setTitle(name);
		builder.setMessage("Do you want to remove this member from the group?");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener, and only BUTTON_POSITIVE triggers the removal.
				switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					removeMember(user);
				}

			}};
			builder.setPositiveButton("Yes", listener);
			builder.setNegativeButton("No", listener);

			builder.show();

			return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When hosted as a tab child, the parent activity builds the options menu.
		if(this.isChild())
			return this.getParent().onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private class GroupMemberAdapter extends BaseAdapter {

		public GroupMemberAdapter() {
		}

		@Override
		public int getCount() {
			return GroupMemberListActivity.this.group.getMembers().size();
		}

		@Override
		public User getItem(int position) {
			// Every member is cast to User, so the list is expected to hold only User objects.
			return (User) GroupMemberListActivity.this.group.getMembers().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, not a member id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view in the row is set again below instead of
			// only on inflation.
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.group_member_row, null);

			final User member = (User) GroupMemberListActivity.this.group.getMembers().get(position);

			final ImageView picImage = (ImageView) convertView.findViewById(R.id.group_member_row_image);
			final TextView nameText = (TextView) convertView.findViewById(R.id.group_member_row_name);
			TextView inviteText = (TextView) convertView.findViewById(R.id.group_member_row_invite);
			// Registered members get their picture through the injected image loader; anyone else
			// gets the placeholder.
			if (member.getRegistered()){
				iWork.loadImage(ImageUtils.getPathUrl(member),picImage);
			}else{
				picImage.setImageResource(R.drawable.placeholderpicture);
			}
			// Tapping the picture opens a profile only for a registered member other than the
			// session user, with CLEAR_TOP set on the intent.
			picImage.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					if(!member.equals(HalloClientSession.currentSession().getSessionUser()))
					{
						if (member.getRegistered()){
							Intent intent = new Intent(context,ProfileStandaloneActivity.class);
							Bundle b = new Bundle();
							b.putParcelable("user", member);
							intent.putExtras(b);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);	
						}
					}
				}
			});
			nameText.setText(String.format("%s %s", member.getFirstName(), (member.getLastName() != null) ? member.getLastName() : ""));
			// The unregistered check runs after the owner check, so "invited" replaces "owner" or
			// the blank label when a member is not registered.
			if (group.getOwner().getId().equals(member.getId())){
				inviteText.setText("owner");
				inviteText.setTextColor(getResources().getColor(R.color.tapvox_orange));
			}else
				inviteText.setText("");
			boolean registered = member.getRegistered();
			if (!registered){
				inviteText.setText("invited");
				inviteText.setTextColor(getResources().getColor(R.color.tapvox_blue4));
			}
			return convertView;
		}
	}
}
