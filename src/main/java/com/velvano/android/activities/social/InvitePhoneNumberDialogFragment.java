/*
 * Runs a dialog that invites someone by phone number. The check button parses the number and looks
 * up its unformatted form. If the number has no registered user, an SMS invite goes out through
 * the default SmsManager. Another registered user goes through connection-status handling that can
 * lead to a friend request, and the signed-in user's own number gets a toast. The SMS outcome
 * comes back through a one-time receiver registered on the activity for ACTION_SMS_SENT, which the
 * send's pending intent triggers. makeCall sends friend requests and offers a retry when one
 * fails.
 */
package com.velvano.android.activities.social;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velvano.android.R;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.activities.fragment.AlertDialogFragment;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.entity.ConnectionStatus;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;

import roboguice.fragment.RoboDialogFragment;

public class InvitePhoneNumberDialogFragment extends RoboDialogFragment {

    /**
     * The same action goes into the IntentFilter and into the pending intent's Intent; the
     * receiver only gets the send result if the two match.
     */
    public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";

    /**
     * Static, so every instance of this dialog shares one SmsManager, obtained when the class
     * loads.
     */
    protected final static SmsManager smsManager = SmsManager.getDefault();

    public InvitePhoneNumberDialogFragment() {
    }

    public static InvitePhoneNumberDialogFragment newInstance() {
        return new InvitePhoneNumberDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.invite_phone_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText n = (EditText) view.findViewById(R.id.invite_dialog_textbox);
        final EditText numberBox = n;
        // Built once per view and shared by every press of the check button.
        final HalloAddressBookContactsSource abSource =
                new HalloAddressBookContactsSource(HalloClientSession.currentSession(), getActivity());

        view.findViewById(R.id.invite_dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.invite_dialog_check_button).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null result sends the user to the "invalid" toast below, without any lookup.
                final PhoneNumber phoneNumber = PhoneNumber.tryCreate(numberBox.getText().toString());
                if (phoneNumber != null) {
                    // When success is false a toast reports the failure and the dialog stays
                    // open.
                    abSource.getUserForHash(phoneNumber.getUnformatted(), null, new HalloClientCallback() {
                        @Override
                        protected void completed(boolean success, Object data, Throwable ex) {
                            if (success) {
                                User u = (User) data;
                                // An id of -1 means no registered user has this number, so the
                                // invite goes out as a text message and the dialog stays open.
                                if (u.getId() == -1) {
                                    // not a currently registered user

                                    sendTextMessage(phoneNumber);
                                } else if (!u.equals(HalloClientSession.currentSession().getSessionUser())) {
                                    sendConnectionRequest(u, phoneNumber);
                                } else {
                                    Toast.makeText(getActivity(), "This is your phone number", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // When the lookup fails the dialog stays open, so the number can
                                // be edited and checked again.
                                Toast.makeText(
                                        TapVoxApplication.getInstance().getApplicationContext(),
                                        "Could not look up this phone number. Please try again.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), "This phone number is invalid", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Branches on the user's connection status. CONNECTED only shows a toast. NOT_CONNECTED offers
     * a friend request, and the two WAITING states show the same "request exists" alert. Each of
     * these four cases also closes the dialog. A null status does nothing, so the dialog stays
     * open.
     */
    protected void sendConnectionRequest(final User them, final PhoneNumber phoneNumber) {
        // Captured before any dismiss, because getActivity() on a detached fragment returns null
        // when Send is pressed later.
        final FragmentActivity activityRef = getActivity();

        DialogInterface.OnClickListener connectListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                makeCall(activityRef, them, phoneNumber);
            }
        };

        if (them.getConnectionStatus() != null) {
            ConnectionStatus cStats = them.getConnectionStatus();
            switch (cStats) {
                case CONNECTED:
                    // already connected so just return a toast
                    Toast.makeText(getActivity(),
                            "You are already friends with this person on Hallo", Toast.LENGTH_SHORT).show();
                    dismiss();
                    break;
                case NOT_CONNECTED:
                    // show an alert giving them a choice to connect
                    AlertDialogFragment.newInstance("Friend request",
                            "This person is already on Hallo. Send a friend request?",
                            "Send",
                            "Cancel",
                            connectListener,
                            null)
                            .show(getActivity().getSupportFragmentManager(), "dialog");

                    // The alert lives on the activity's fragment manager, so dismissing this
                    // dialog leaves it showing.
                    dismiss();
                    break;
                case WAITING_FOR_APPROVAL:
                    // show an alert stating that a connection request exists
                    AlertDialogFragment.newInstance("Friend request exists",
                            "You already have a friend request with this person on Hallo",
                            "OK", null, null, null)
                            .show(getActivity().getSupportFragmentManager(), "dialog");
                    dismiss();
                    break;
                case WAITING_FOR_YOUR_APPROVAL:
                    // show an alert stating that a connection request exists
                    AlertDialogFragment.newInstance("Friend request exists",
                            "You already have a friend request with this person on Hallo",
                            "OK", null, null, null)
                            .show(getActivity().getSupportFragmentManager(), "dialog");

                    dismiss();
                    break;
            }
        }

    }

    /**
     * Sends the connection request. On failure it offers Try Again, which calls makeCall again
     * with the same arguments, so retries repeat until success or Cancel.
     */
    protected void makeCall(final FragmentActivity activityRef, final User connectTo, final PhoneNumber phoneNumber) {

        HalloUserConnectionsSource cSource =
                new HalloUserConnectionsSource(HalloClientSession.currentSession(), activityRef);

        cSource.makeConnectionRequest(connectTo, phoneNumber.getUnformatted(), "", new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                // The alerts use the captured activity rather than getActivity(), because this
                // callback arrives after the dialog has been dismissed.
                if (success) {
                    // show a dialog confirming the request was sent for approval
                    AlertDialogFragment.newInstance("Friend Request - Sent",
                            "Your friend request has been sent for approval.",
                            "OK", null, null, null)
                            .show(activityRef.getSupportFragmentManager(), "dialog");
                } else {
                    // show an alert with an option to resend
                    AlertDialogFragment.newInstance("Friend Request - error",
                            "There was an error sending your request. Please try again.",
                            "Try Again", "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            makeCall(activityRef, connectTo, phoneNumber);
                        }
                    }, null)
                            .show(activityRef.getSupportFragmentManager(), "dialog");
                }
            }
        });
    }

    /**
     * Registers the result receiver first and then sends, so the broadcast fired after the send
     * finishes has a listener.
     */
    protected void sendTextMessage(PhoneNumber number) {
        try {
            // Kept in a local so the receiver unregisters from the same activity it was registered
            // on.
            final Activity activity = getActivity();
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Unregisters on the first broadcast, so each receiver reports one send and no
                    // later broadcast reaches it.
                    activity.unregisterReceiver(this);
                    // Starts as true, so only RESULT_OK clears it; every other code, listed below
                    // or not, counts as a failure.
                    boolean error = true;
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            error = false;
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            error = true;
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            error = true;
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            error = true;
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            error = true;
                            break;
                    }
                    if (error) {
                        Toast.makeText(
                                TapVoxApplication.getInstance().getApplicationContext(),
                                "Failed to send invite text message",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                TapVoxApplication.getInstance().getApplicationContext(),
                                "Text message sent",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter(ACTION_SMS_SENT));

            // The null service-centre address uses the default SMS centre. The sent intent, with
            // request code 0 and flags 0, fires ACTION_SMS_SENT when the send finishes. The null
            // delivery intent means no delivery report is requested.
            smsManager.sendTextMessage(number.getFullNumber(), null,
                    "I'm using Hallo to send private voice messages to my friends and family, or post public voice messages. Download Hallo for free here: http://invite.example/join",
                    PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_SMS_SENT), 0), null);


        } catch (IllegalArgumentException e) {
            // SmsManager throws IllegalArgumentException for an empty destination or message, and
            // that case is reported with this toast.
            Toast.makeText(getActivity(), "Failed to send invite text messages", Toast.LENGTH_SHORT).show();
        }
    }

}
