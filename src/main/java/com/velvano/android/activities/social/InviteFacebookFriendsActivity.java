/*
 * Lists the user's Facebook friends and sends invitations to the ones that are checked. A ListView
 * fills the screen under a custom title bar, and the title's done button is relabelled "invite".
 * All friends load through the injected provider. Both callbacks go through the injected handler
 * before touching the adapter or showing a toast. The invite button opens
 * FacebookInviteDialogFragment with the currently checked users and a sender built from the shared
 * Facebook object.
 */
package com.velvano.android.activities.social;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.fragment.FacebookInviteDialogFragment;
import com.velvano.android.activities.signup.FacebookOnboardAdapter;
import com.velvano.android.activities.signup.FacebookOnboardUser;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.newclient.HalloFacebookFriendsProvider;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.social.HalloFacebookInvitationSender;
import com.velvano.android.social.HalloFacebookTopFriendsSource;
import com.velvano.entity.APIError;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;

public class InviteFacebookFriendsActivity extends RoboFragmentActivity {

    @Inject
    private HalloFacebookFriendsProvider fbProvider;
    @Inject
    private Handler handler;

    protected ListView listView;
    protected FacebookOnboardAdapter adapter;
    protected View loadMore;
    protected HalloFacebookTopFriendsSource fsource;
    protected Button inviteButton;
    protected HalloFacebookInvitationSender isource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = new ListView(this);

        // The custom title has to be requested before setContentView, and filled in with
        // setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(listView);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_group_creation);
        // The done button is in the title bar, not the list, so it is looked up through the
        // window.
        inviteButton = (Button) getWindow().findViewById(R.id.title_done_button);
        inviteButton.setText("invite");

        List<FacebookOnboardUser> fbList = new ArrayList<FacebookOnboardUser>();
        // Starts empty and is filled only when the friends load succeeds.
        adapter = new FacebookOnboardAdapter(getBaseContext(), R.layout.facebook_invite_row, fbList);

        listView.setAdapter(adapter);

        Facebook fb = FacebookPoster.getFacebookObject();
        // Created once and passed to each invite dialog.
        isource = new HalloFacebookInvitationSender(fb);

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // send invitation
                displayDialog();
            }
        });

        // On failure the list stays empty and a short message is shown.
        fbProvider.loadAllFriends(new HalloGenericCallback<List<FacebookOnboardUser>>() {
            @Override
            public void onFailure(APIError err, Throwable ex) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InviteFacebookFriendsActivity.this,
                                "Could not load friends", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(final List<FacebookOnboardUser> data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Appends the loaded friends on the handler's thread, which refreshes the
                        // list through the adapter.
                        adapter.addAll(data);
                    }
                });
            }
        });
    }

    /**
     * Removes any fragment already tagged "dialog" and adds the transaction to the back stack, so
     * Back closes the new dialog. It then shows the dialog with the users checked at the moment of
     * the tap; unchecking friends later does not change a dialog that is already open.
     */
    protected void displayDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        FacebookInviteDialogFragment.createInstance(adapter.getCheckedUsers(), isource).show(ft, "dialog");
    }
}
