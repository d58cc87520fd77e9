/*
 * Runs a dialog that turns a typed phone number into a new group member. The check button parses
 * the text and looks up the unformatted number through the address-book source. It then branches
 * on the returned user: an id of -1 becomes a locally built Contact, any other user except the
 * signed-in one goes through sendConnectionRequest, and the signed-in user gets a toast. Only two
 * paths store a member in addedUser before the dialog dismisses, and getAddedUser returns it.
 * makeCall sends a friend request and offers a retry when it fails.
 */
package com.velvano.android.activities.social;

import android.content.DialogInterface;
import android.os.Bundle;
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
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.entity.ConnectionStatus;
import com.velvano.entity.Contact;
import com.velvano.entity.PhoneNumber;
import com.velvano.entity.User;

import roboguice.fragment.RoboDialogFragment;

public class GroupCreatePhoneNumberDialogFragment extends RoboDialogFragment {

    /**
     * Holds a Contact for an unregistered number or a User already connected to the signed-in
     * user. It stays null if the dialog closes with the close button, or after a status that only
     * shows an alert.
     */
    protected Object addedUser = null;

    public GroupCreatePhoneNumberDialogFragment() {
    }

    public static GroupCreatePhoneNumberDialogFragment newInstance() {
        return new GroupCreatePhoneNumberDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the dialog title bar, since the layout supplies its own header text and close
        // button.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Blue_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the dialog fragment adds the returned view to
        // its window itself.
        View inflatedView = inflater.inflate(R.layout.invite_phone_dialog, container, false);
        return inflatedView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.invite_header_title)).setText("Add to Group");
        ((TextView) view.findViewById(R.id.invite_dialog_text)).setText("Please enter a phone number to add a member to the group.");

        EditText n = (EditText) view.findViewById(R.id.invite_dialog_textbox);
        final EditText numberBox = n;
        // Built once per view, so every press of the check button reuses the same source.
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

                // A null result from tryCreate is treated as unparseable input, which leads to the
                // "invalid" toast in the else branch.
                final PhoneNumber phoneNumber = PhoneNumber.tryCreate(numberBox.getText().toString());
                if (phoneNumber != null) {
                    // Lookup is by the unformatted number. When success is false a toast reports the
                    // failure and the dialog stays open.
                    abSource.getUserForHash(phoneNumber.getUnformatted(), null, new HalloClientCallback() {
                        @Override
                        protected void completed(boolean success, Object data, Throwable ex) {
                            if (success) {
                                User u = (User) data;
                                // An id of -1 marks a number with no registered user, so the
                                // member is kept as a plain Contact built only from the number.
                                if (u.getId() == -1) {

                                    // not a Hallo user so add contact to group
                                    Contact fakeContact = new Contact();
                                    // The id is a random integer from 0 to 999. For example,
                                    // Math.random() returning 0.4567 gives 456.7, which truncates
                                    // to 456.
                                    fakeContact.setId((int)(Math.random() * 1000));
                                    fakeContact.setPhoneNumber(phoneNumber);
                                    // The full number doubles as the display name, since there is
                                    // no other name to show.
                                    fakeContact.setName(phoneNumber.getFullNumber());

                                    addedUser = fakeContact;

                                    dismiss();
                                } else if (!u.equals(HalloClientSession.currentSession().getSessionUser())) {
                                    // Whether this user is added directly or only offered a friend
                                    // request depends on their connection status.
                                    sendConnectionRequest(u, phoneNumber);
                                } else {
                                    Toast.makeText(getActivity(), "This is your phone number", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // When the lookup fails the dialog stays open, so the user can
                                // edit the number and press check again.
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
     * Branches on the user's connection status. Only CONNECTED stores the user in addedUser.
     * NOT_CONNECTED and the two WAITING states show an alert and close this dialog without
     * choosing a member. A null status does nothing, so the dialog stays open.
     */
    protected void sendConnectionRequest(final User them, final PhoneNumber phoneNumber) {
        // Captured now because the Send button runs after this dialog is dismissed, when
        // getActivity() on a detached fragment returns null.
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
                    // already connected, so just add to group
                    addedUser = them;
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

                    dismiss();
                    break;
                case WAITING_FOR_APPROVAL:
                    // show an alert stating that a connection request exists
                    AlertDialogFragment.newInstance("Friend request exists",
                            "You already have a friend request with this person on Hallo",
                            "OK", null, null, null)
                            .show(getActivity().getSupportFragmentManager(), "dialog");
                    // Both waiting states show the same alert, whichever side sent the request.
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
     * Sends a connection request for the unformatted number. On success it shows a confirmation.
     * On failure it shows an alert whose Try Again button calls makeCall again with the same three
     * arguments, so retries continue until a request succeeds or the user picks Cancel.
     */
    protected void makeCall(final FragmentActivity activityRef, final User connectTo, final PhoneNumber phoneNumber) {

        HalloUserConnectionsSource cSource =
                new HalloUserConnectionsSource(HalloClientSession.currentSession(), activityRef);

        cSource.makeConnectionRequest(connectTo, phoneNumber.getUnformatted(), "", new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                // These alerts use the captured activity rather than getActivity(), because this
                // callback arrives after the dialog has been dismissed.
                if (success) {
                    // show a dialog confirming the request was sent for approval
                    AlertDialogFragment.newInstance("Friend Request - Sent",
                            "Your friend request has been sent for approval.",
                            "OK", null, null, null)
                            .show(activityRef.getSupportFragmentManager(), "dialog");
                } else {
                    // show an alert with an option to resend
                    AlertDialogFragment.newInstance("Friend request - error",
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
     * Returns a Contact, a User, or null, depending on how the dialog ended.
     */
    protected Object getAddedUser() {
        return addedUser;
    }
}
