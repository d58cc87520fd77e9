/*
 * A dialog that takes a typed phone number and routes the user by who owns it. The text is parsed
 * with PhoneNumber.tryCreate, then the unformatted number is looked up through the address-book
 * source. An id of -1 opens a conversation with a placeholder user built from the number. Another
 * user goes to sendConnectionRequest, which branches on connection status, and the user's own
 * number only gives a toast. Opening a conversation finishes the host activity.
 */
package com.velvano.android.activities.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.android.TapVoxApplication;
import com.velvano.android.R;
import com.velvano.android.activities.fragment.AlertDialogFragment;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.entity.ConnectionStatus;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;

import roboguice.fragment.RoboDialogFragment;

public class OneToOnePhoneNumberDialogFragment extends RoboDialogFragment {

	/**
	 * Takes no arguments, so nothing is stored in the fragment's arguments bundle.
	 */
	public static OneToOnePhoneNumberDialogFragment newInstance() {

		OneToOnePhoneNumberDialogFragment frag = new OneToOnePhoneNumberDialogFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must be called before the dialog is created, which is why it sits in onCreate
		// rather than onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.invite_phone_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView title = (TextView) view.findViewById(R.id.invite_header_title);
		title.setText("Phone Number");

		TextView num = (TextView) view.findViewById(R.id.invite_dialog_text);
		num.setText("Please enter the phone number of the person you would like to message.");

		final EditText numberBox = (EditText) view
				.findViewById(R.id.invite_dialog_textbox);

		// Created once per view and captured by the check button's listener, so every lookup from
		// this dialog shares it.
		final HalloAddressBookContactsSource abSource = new HalloAddressBookContactsSource(
				HalloClientSession.currentSession(), this.getActivity());

		View closeButton = view.findViewById(R.id.invite_dialog_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		View checkButton = view.findViewById(R.id.invite_dialog_check_button);
		checkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// tryCreate yields null for input it cannot parse, which leads to the
				// invalid-number toast below.
				final PhoneNumber phoneNumber = PhoneNumber.tryCreate(numberBox.getText().toString());
				if (phoneNumber != null) {

					// Look up the user for this number; an id of -1 means the
					// number is not on Hallo, so message it directly.
					abSource.getUserForHash(phoneNumber.getUnformatted(), null,
							new HalloClientCallback() {

								@Override
								protected void completed(boolean success,
										Object data, Throwable ex) {
									if (success) {

										// A failed lookup is reported by a toast and the dialog
										// stays open.
										final User u = (User) data;
										// The success data is cast to User without a check, so the
										// source must deliver a User on success.
										if (u.getId() == -1) {
											Intent intent = new Intent(
													getActivity(),
													OneToOneConversationActivity.class);
											Bundle b = new Bundle();

											Conversation<User> conv = new OneToOneConversation();
											conv.setSender(HalloClientSession.currentSession().getSessionUser());

											// The placeholder's first name is the formatted full
											// number, giving the conversation screen something to
											// display; the last name is empty.
											User fakeUser = new User();
											fakeUser.setId(User.InvalidHalloId);
											fakeUser.setPhoneNumber(phoneNumber);
											fakeUser.setFirstName(phoneNumber.getFullNumber());
											fakeUser.setLastName("");

											conv.setRecipient(fakeUser);

											b.putParcelable("conversation", conv);

											intent.putExtras(b);
											getActivity().startActivity(intent);
											// Finishing the host activity also takes this dialog
											// down, so no explicit dismiss is needed here.
											getActivity().finish();
										}
										else if (!u.equals(HalloClientSession.currentSession().getSessionUser())) {
											sendConnectionRequest(u, phoneNumber);
										}
										else {
											Toast.makeText(getActivity(),
													"This is your phone number", Toast.LENGTH_SHORT)
													.show();
										}
									}
									else {
										// Uses the application context, which does not depend on
										// this fragment still being attached when the callback
										// arrives.
										Toast.makeText(
												TapVoxApplication.getInstance().getApplicationContext(),
												"Could not look up this phone number. Please try again.",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				} else {
					Toast.makeText(getActivity(),
							"This phone number is invalid", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}
	
	protected void sendConnectionRequest(final User them, final PhoneNumber phoneNumber) {
		// Captured now because each branch below dismisses this fragment, after which
		// getActivity() would no longer supply the activity the later connect listener needs.
		final FragmentActivity activityRef = getActivity();
		DialogInterface.OnClickListener connectListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				makeCall(activityRef, them, phoneNumber);				
			}
		};

		// A null status matches no branch, so nothing happens and this dialog stays open.
		if(them.getConnectionStatus() != null) {
			ConnectionStatus cStats = them.getConnectionStatus();

			switch(cStats) {
			// Already connected: opens the conversation with the real user and finishes the
			// activity, as the placeholder path does.
			case CONNECTED:
				Intent intent = new Intent(getActivity(), OneToOneConversationActivity.class);
				Bundle b = new Bundle();
				Conversation<User> conv = new OneToOneConversation();
				conv.setSender(HalloClientSession.currentSession().getSessionUser());
				conv.setRecipient(them);
				b.putParcelable("conversation", conv);
				intent.putExtras(b);
				getActivity().startActivity(intent);
				getActivity().finish();
				break;
			case NOT_CONNECTED:
				// Send runs makeCall through connectListener; Cancel has no listener and just
				// closes the alert.
				AlertDialogFragment.newInstance("Friend request", "This person is already on Hallo. Send a friend request?", "Send", "Cancel", connectListener, null).show(getActivity().getSupportFragmentManager(), "dialog");
				this.dismiss();
				break;
			case WAITING_FOR_APPROVAL:
				AlertDialogFragment.newInstance("Friend request exists", "You already have a friend request with this person on Hallo", "OK", null, null, null).show(getActivity().getSupportFragmentManager(), "dialog");
				this.dismiss();
				break;
			// Same notice as WAITING_FOR_APPROVAL, whichever side sent the request.
			case WAITING_FOR_YOUR_APPROVAL:
				AlertDialogFragment.newInstance("Friend request exists", "You already have a friend request with this person on Hallo", "OK", null, null, null).show(getActivity().getSupportFragmentManager(), "dialog");
				this.dismiss();
				break;
			}
		}

	}

	/**
	 * Sends the request with the unformatted number and an empty message string. On failure, Try
	 * Again calls makeCall with the same arguments, so retries continue until one succeeds or the
	 * user cancels. Alerts use the passed activity's fragment manager because this fragment has
	 * already been dismissed.
	 */
	protected void makeCall(final FragmentActivity activityRef, final User connectTo, final PhoneNumber phoneNumber) {

		final HalloUserConnectionsSource cSource =
				new HalloUserConnectionsSource(HalloClientSession.currentSession(), activityRef);

		cSource.makeConnectionRequest(connectTo, phoneNumber.getUnformatted(), "", new HalloClientCallback() {
			@Override
			protected void completed(boolean success, Object data, Throwable ex) {
				if(success) {
					AlertDialogFragment.newInstance("Friend Request - Sent", "Your friend request has been sent for approval.", "OK", null, null, null).show(activityRef.getSupportFragmentManager(), "dialog");
				}
				else {
					AlertDialogFragment.newInstance("Friend Request - error", "There was an error sending your request. Please try again.", "Try Again", "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							makeCall(activityRef, connectTo, phoneNumber);
						}
					}, null).show(activityRef.getSupportFragmentManager(), "dialog");
				}
			}
		});
	}
}
