/*
 * Shows an SMS preview dialog for inviting one contact, sends the invite text when Send is
 * pressed, and reports whether it was sent. The Send handler first registers a one-shot receiver
 * for ACTION_SMS_SENT, then sends the text with a PendingIntent that broadcasts that action, logs
 * an "invite_friends" event to Mixpanel, and marks the row as invited straight away. When the
 * status broadcast arrives, the receiver keeps that state on RESULT_OK and reverts the row and the
 * shared invited set on any other result. Only the contact is saved across re-creation; viewHolder
 * and invited live only in the instance that was built with them.
 */
package com.velvano.android.activities.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import com.velvano.android.TapVoxApplication;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Contact;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TextConfirmDialogFragment extends DialogFragment {

	/**
	 * The PendingIntent given to sendTextMessage and the receiver's IntentFilter both use this
	 * action, so they must stay equal for the send status to reach the receiver.
	 */
	public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";

	/**
	 * Leaves invited null, so the Send handler and the receiver update only the row's buttons and
	 * never a set.
	 */
	public static TextConfirmDialogFragment newInstance(Contact contact, InviteSMSAdapter.ViewHolder viewHolder) {
		return new TextConfirmDialogFragment(contact, viewHolder);
	}

	public static TextConfirmDialogFragment newInstance(Contact contact, InviteSMSAdapter.ViewHolder viewHolder, Set<Contact> invited) {
		return new TextConfirmDialogFragment(contact, viewHolder, invited);
	}

	/**
	 * Row whose invite and invited buttons are toggled; every use checks it for null, so the
	 * dialog also works with no row.
	 */
	protected InviteSMSAdapter.ViewHolder viewHolder;
	protected Contact contact;
	/**
	 * Shared set that the Send handler adds the contact to and the receiver removes it from again
	 * on failure.
	 */
	protected Set<Contact> invited;
	protected MPMetrics mpMetrics;
	protected SmsManager smsManager = SmsManager.getDefault();

	/**
	 * After the system re-creates the fragment it is built through this constructor, so viewHolder
	 * and invited are null and only contact is restored from the saved state.
	 */
	public TextConfirmDialogFragment() {
	}

	public TextConfirmDialogFragment(Contact contact) {
		this.contact = contact;
	}

	public TextConfirmDialogFragment(Contact contact, InviteSMSAdapter.ViewHolder viewHolder) {
		this.contact = contact;
		this.viewHolder = viewHolder;
	}

	public TextConfirmDialogFragment(Contact contact, InviteSMSAdapter.ViewHolder viewHolder, Set<Contact> invited) {
		this.contact = contact;
		this.viewHolder = viewHolder;
		this.invited = invited;
		// Only this constructor sets invited, and the Send handler uses it.
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Contact is written as a Parcelable under "contact", the same key onCreateDialog reads
		// back.
		outState.putParcelable("contact", contact);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog the system re-creates gets its contact back; its row is no longer there.
		if (savedInstanceState != null) {
			contact = savedInstanceState.getParcelable("contact");
		}
		// Created once per fragment instance and reused by every Send.
		if (mpMetrics == null) {
			mpMetrics = MPMetrics.getInstance(getActivity(), Settings.getMixpanelApiToken());
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle("SMS Preview")
				.setMessage("I'm on hallo. Join so we can voice message each other. http://voiceapp.example/join")
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The receiver is registered before the send call, so it is already
							// listening when the status broadcast is fired.
							TextConfirmDialogFragment.this.getActivity().registerReceiver(new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									// Unregisters on its first delivery, so each receiver handles
									// exactly one send status.
									context.unregisterReceiver(this);
									boolean error;
									// Only RESULT_OK counts as success; the listed SmsManager
									// error codes and any other result code all set error to true.
									switch (getResultCode()) {
										// success
										case Activity.RESULT_OK:
											error = false;
											break;
										// failure cases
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
										// default cases
										default:
											error = true;
											break;
									}

									// Undoes the optimistic update made after sendTextMessage: the
									// contact leaves the invited set and the invite button shows
									// again.
									if (error) {
										if (viewHolder != null && viewHolder.inviteButton != null) {
											if (invited != null) {
												invited.remove(contact);
											}
											viewHolder.inviteButton.setVisibility(View.VISIBLE);
											if (viewHolder.invitedButton != null) {
												viewHolder.invitedButton.setVisibility(View.INVISIBLE);
											}
										}
										// Uses the application context, which does not depend on
										// the fragment still being attached when the status
										// arrives.
										Toast.makeText(TapVoxApplication.getInstance().getApplicationContext(), "Failed to send invite text message", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(TapVoxApplication.getInstance().getApplicationContext(), "Text message sent", Toast.LENGTH_SHORT).show();
									}
								}
							}, new IntentFilter(ACTION_SMS_SENT));

							// Sends to the contact's full number with only a sent intent and no
							// delivery intent, so the receiver reports sending, not delivery.
							smsManager.sendTextMessage(contact.getPhoneNumber().getFullNumber(), null, "I'm on hallo. Join so we can voice message each other. http://voiceapp.example/join",
									PendingIntent.getBroadcast(getActivity(), 0, new Intent(TextConfirmDialogFragment.ACTION_SMS_SENT), 0), null);

							// report the sms invite to mixpanel
							final JSONObject properties = new JSONObject();
							// A JSONException from put is swallowed, so the event is still
							// tracked, possibly without the invite_type property.
							try {
								properties.put("invite_type", "sms");
							} catch (JSONException e) {
							}
							mpMetrics.track("invite_friends", properties);
							mpMetrics.flushAll();

							// The row is marked invited before the send status is known; the
							// receiver reverts it if the send fails.
							if (viewHolder != null && viewHolder.inviteButton != null) {
								if (invited != null) {
									invited.add(contact);
								}
								viewHolder.inviteButton.setVisibility(View.INVISIBLE);
								if (viewHolder.invitedButton != null) {
									viewHolder.invitedButton.setVisibility(View.VISIBLE);
								}
							}
						} catch (IllegalArgumentException e) {
							// SmsManager throws IllegalArgumentException for an empty destination
							// or text; the tracking and row update after the send call are then
							// skipped.
							Toast.makeText(getActivity(), "Failed to send invite text messages", Toast.LENGTH_SHORT).show();
						}

					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}
}
