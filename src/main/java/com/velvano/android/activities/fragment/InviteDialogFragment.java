/*
 * Shows an "Invite friends" list dialog with Email, SMS and Facebook choices, starts the activity
 * for the chosen one, then closes itself.
 */
package com.velvano.android.activities.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.activities.social.InviteEmailActivity;
import com.velvano.android.activities.social.InviteFacebookFriendsActivity;
import com.velvano.android.activities.social.InviteSMSActivity;
import com.velvano.android.client.HalloClientSession;
import com.velvano.entity.User;

import roboguice.fragment.RoboDialogFragment;

public class InviteDialogFragment extends RoboDialogFragment {
    
    public static InviteDialogFragment newInstance() {
        return new InviteDialogFragment();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order matters: onClick maps index 0 to email, 1 to SMS and 2 to Facebook.
        final CharSequence[] items = new CharSequence[] {"Email", "SMS", "Facebook"};
        
        return new AlertDialog.Builder(getActivity()).setTitle("Invite friends")
            .setItems(items, new DialogInterface.OnClickListener() {


                @Override
                public void onClick(DialogInterface dialogInterface,
                        int itemSelected) {
                    // Facebook opens the friend picker only if the session user has Facebook
                    // sharing on. Otherwise it opens ShareSettingsActivity so sharing can be
                    // turned on first.
                    if (itemSelected == 2) {
                        User cUser = HalloClientSession.currentSession().getSessionUser();
                        if (cUser.getFacebookSharingEnabled()) {
                            Intent intent = new Intent(getActivity(), InviteFacebookFriendsActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), ShareSettingsActivity.class);
                            getActivity().startActivity(intent);
                        }
                    } else if (itemSelected == 1) {
                        Intent intent = new Intent(getActivity(), InviteSMSActivity.class);
                        getActivity().startActivity(intent);
                    } else if (itemSelected == 0) {
                        Intent intent = new Intent(getActivity(), InviteEmailActivity.class);
                        getActivity().startActivity(intent);
                    }
                    // Reached for every choice, so the dialog closes after any pick.
                    dismiss();
                }}).create();
        
    }
}
