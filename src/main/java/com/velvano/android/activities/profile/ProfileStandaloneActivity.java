/*
 * Shows another user's profile, passed in as the "user" extra, and lets the viewer message,
 * friend, unfriend, subscribe or unsubscribe. onCreate hides the action buttons and disconnect
 * control, then reloads the user from the server; only after a successful reload does it fill the
 * stats, connection control, buttons, feed, bio, title and picture from the fresh copy. The user
 * field is shared state that each later successful reload replaces, each time followed by
 * updateButtons to redraw the controls. Subscribe and unsubscribe clicks only log their outcome,
 * so those buttons change only when the matching local broadcast arrives and triggers a reload.
 */
package com.velvano.android.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.fragment.ConnectPendingDialog;
import com.velvano.android.activities.fragment.ConnectRequestDialog;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.world.ProfileFeedFragment;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.android.newclient.HalloSubscriptionProvider;
import com.velvano.android.util.Logging;
import com.velvano.entity.APIError;
import com.velvano.entity.ConnectionRequestMode;
import com.velvano.entity.ConnectionStatus;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.Subscription;
import com.velvano.entity.SubscriptionStatus;
import com.velvano.entity.User;
import com.velvano.entity.UserStats;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProfileStandaloneActivity extends RoboFragmentActivity {

    @InjectView(R.id.profile_button_container)
    private View buttonContainer;

    @InjectView(R.id.profile_message_textview)
    private TextView messageText;
    @InjectView(R.id.profile_likes)
    private TextView likesCount;
    @InjectView(R.id.profile_subscribed)
    private TextView subscribedCount;
    @InjectView(R.id.profile_subscribers)
    private TextView subscriberCount;
    @InjectView(R.id.profile_voice_posts)
    private TextView voicePostCount;
    /**
     * Filled from the intent extra before onCreate's body runs, then replaced by every successful
     * reload; each fill method and click handler reads this field, so they act on the latest copy
     * loaded.
     */
    @InjectExtra("user")
    private User user;
    @Inject
    private HalloImagePeon iWork;
    @InjectView(R.id.profile_picture)
    private ImageView profilePicture;
    @InjectView(R.id.profile_bio)
    private View bioView;
    @InjectView(R.id.profile_bio_text)
    private TextView bioViewText;
    @Inject
    private LayoutInflater inflater;
    @InjectView(R.id.profile_disconnect_button)
    private ImageView disconnectButton;
    @InjectView(R.id.disconnect_layout)
    private RelativeLayout disconnectLayout;
    @InjectView(R.id.profile_subscribe)
    private Button subscribeButton;
    @InjectView(R.id.profile_unsubscribe)
    private Button unsubscribeButton;
    /**
     * Cleared once the window is detached; fillFeed checks it so that a reload finishing after
     * detachment does not add the feed fragment.
     */
    private boolean notDestroyed = true;
    @Inject
    private HalloSubscriptionProvider subscriptionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView or Android throws; the custom
        // title layout is set afterwards, once the content exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.profile_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_profile_new);

        // Both stay hidden until the reload succeeds; if it fails they remain hidden and the
        // screen keeps its empty layout.
        buttonContainer.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.GONE);
        HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
        // The copy from the extra is refreshed before anything is drawn, so the views reflect the
        // server's current connection and subscription status rather than the state when the extra
        // was built.
        us.reloadUserObject(user, new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (success) {
                    user = (User) data;
                    // Every fill step below reads the user just assigned, so the feed fragment is
                    // also created with the reloaded object.
                    getStats();
                    getConnected();
                    updateButtons();
                    fillFeed();
                    fillBio();
                    fillTitle();
                    iWork.loadImage(ImageUtils.getPathUrl(user), profilePicture);
                }
            }
        });

        // Both receivers are registered for the activity's whole life and unregistered in
        // onDestroy through the same local broadcast manager.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(subReceiver, new IntentFilter("com.velvano.notifications.SubscribedToUserNotification"));
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(unsubReceiver, new IntentFilter("com.velvano.notifications.UnsubscribedFromUserNotification"));
    }

    @Override
    public void onDetachedFromWindow() {
        this.notDestroyed = false;
        super.onDetachedFromWindow();
    }

    private void getStats() {
        // Each count is rendered through toString, so this requires a non-null statistics object
        // and non-null counts.
        UserStats stats = user.getStatistics();
        voicePostCount.setText(stats.getNumberOfWorldMessages().toString());
        likesCount.setText(stats.getNumberOfLikes().toString());
        subscribedCount.setText(stats.getNumberOfSubscriptions().toString());
        subscriberCount.setText(stats.getNumberOfSubscribers().toString());
    }

    private void fillBio() {
        // A missing or empty biography hides the bio view and its text.
        if (user != null && user.getBiography() != null && user.getBiography().length() > 0) {
            bioView.setVisibility(View.VISIBLE);
            bioViewText.setVisibility(View.VISIBLE);
            bioViewText.setText(user.getBiography());
        } else {
            bioView.setVisibility(View.GONE);
            bioViewText.setVisibility(View.GONE);
        }
    }

    private void fillFeed() {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment is added only when the container is empty, so a container already holding a
        // fragment keeps it; commitAllowingStateLoss lets the commit go through even if state was
        // already saved, which can happen because this runs from an asynchronous callback.
        if (fm.findFragmentById(R.id.fragment_container) == null && notDestroyed) {

            ProfileFeedFragment frag = ProfileFeedFragment.createInstance(R.id.fragment_container, "com.tapvox.android.TapVoxClientService.GetProfileFeed", user);
            fm.beginTransaction().add(R.id.fragment_container, frag).commitAllowingStateLoss();

        }
    }

    private void getConnected() {
        // Only CONNECTED shows the disconnect button and wires a confirmation dialog on the
        // surrounding layout; any other status, or null, hides the button and leaves the layout
        // without a listener.
        ConnectionStatus status = user.getConnectionStatus();
        if (status != null) {
            switch (status) {
                case CONNECTED: {
                    disconnectButton.setVisibility(View.VISIBLE);
                    disconnectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(ProfileStandaloneActivity.this)
                                    .setMessage("Are you sure you want to unfriend " + user.getDisplayedName() + " ?")
                                    .setPositiveButton("Unfriend", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doDisconnect();
                                        }
                                    })
                                    .setNegativeButton("Cancel", null).show();
                        }
                    });
                }
                break;
                default:
                    // Same view as the disconnectButton field, since both use the same id.
                    findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
        }
    }

    private void updateButtons() {

        // Without a session user or a profile user, the whole container is hidden and no label or
        // button is touched.
        User me = HalloClientSession.currentSession().getSessionUser();
        if(me==null || user == null){
            buttonContainer.setVisibility(View.GONE);
            return;
        }
        buttonContainer.setVisibility(View.VISIBLE);
        // The badge is only ever shown here, never hidden, so it stays visible once a verified
        // copy has been drawn.
        if (user != null && user.getVerified() != null && user.getVerified()) {
            findViewById(R.id.title_badge).setVisibility(View.VISIBLE);
        }

        if (user != null) {
            // Only NOT_SUBSCRIBED shows the subscribe button; any other value, including null,
            // shows unsubscribe instead.
            if( user.getSubscriptionStatus() == SubscriptionStatus.NOT_SUBSCRIBED){
                subscribeButton.setVisibility(View.VISIBLE);
                unsubscribeButton.setVisibility(View.GONE);
            }else{
                subscribeButton.setVisibility(View.GONE);
                unsubscribeButton.setVisibility(View.VISIBLE);
            }
            // Sets the label of the main action button. sayHalloClicked branches on the same
            // statuses. A null status leaves the label, because switching on a null enum throws
            // NullPointerException.
            if (user.getConnectionStatus() != null)
            switch (user.getConnectionStatus()) {
                case CONNECTED:
                    messageText.setText("message");
                    break;
                case WAITING_FOR_APPROVAL:
                case WAITING_FOR_YOUR_APPROVAL:
                    messageText.setText("pending");
                    break;
                case NOT_CONNECTED:
                    messageText.setText("add friend");
                    break;
            }
        }

    }

    private void fillTitle() {

        TextView titleName = (TextView) findViewById(R.id.title_name);
        titleName.setText(user.getDisplayedName());
        TextView titleUsername = (TextView) findViewById(R.id.title_username);
        if (user.getUserName() != null) {
            titleUsername.setText(user.getUserName().toUpperCase());
        } else {
            titleUsername.setText("");
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(subReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(unsubReceiver);
    }

    /**
     * Dispatches on the current connection status; for example NOT_CONNECTED with PUBLIC request
     * mode asks for confirmation and then calls makeCall, while any other mode, including null,
     * opens ConnectRequestDialog for the user. A null status does nothing.
     */
    public void sayHalloClicked(final View view) {
        final ConnectionStatus status = user.getConnectionStatus();
        if (status == null) {
            return;
        }
        switch (status) {
            case CONNECTED: {
                // The conversation is built locally with only its recipient set and handed to the
                // conversation screen as a parcelable under "conversation".
                Conversation<User> c = new OneToOneConversation();
                c.setRecipient(user);
                Bundle b = new Bundle();
                b.putParcelable("conversation", c);
                Intent intent = new Intent(getBaseContext(), OneToOneConversationActivity.class);
                intent.putExtras(b);
                startActivity(intent);
                // This profile is finished so it does not remain beneath the conversation.
                finish();
            }
            break;
            case WAITING_FOR_APPROVAL: {
                new ConnectPendingDialog().show(getSupportFragmentManager(), "dialog");
                break;
            }
            case WAITING_FOR_YOUR_APPROVAL: {

                // Captured so the nested server callback can start the conversation from this
                // activity.
                final Activity activity = this;
                new AlertDialog.Builder(this)
                        .setTitle("Friend request exists")
                        .setMessage("This user has already sent you a friend request. Do you want to accept?")
                        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HalloUserConnectionsSource source = new HalloUserConnectionsSource(HalloClientSession.currentSession(), getBaseContext());
                                        // On success this opens the conversation exactly as the
                                        // CONNECTED case does; on failure nothing is shown and the
                                        // dialog is already gone.
                                        source.approveConnectionRequest(user, new HalloClientCallback() {
                                            @Override
                                            protected void completed(boolean success, Object data, Throwable ex) {
                                                if (success) {
                                                    Conversation<User> c = new OneToOneConversation();
                                                    c.setRecipient(user);
                                                    Bundle b = new Bundle();
                                                    b.putParcelable("conversation", c);
                                                    Intent intent = new Intent(getBaseContext(), OneToOneConversationActivity.class);
                                                    intent.putExtras(b);
                                                    activity.startActivity(intent);
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                }

                        ).setNegativeButton("Ignore", null).show();
                break;
            }
            case NOT_CONNECTED: {
                ConnectionRequestMode mode = user.getConnectionRequestMode();
                if (mode == ConnectionRequestMode.PUBLIC) {
                    new AlertDialog.Builder(this).setMessage("Send this user a friend request?").setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeCall(view);
                        }
                    }).setNegativeButton("Cancel", null).show();
                } else {
                    ConnectRequestDialog d = ConnectRequestDialog.createInstance(user);
                    d.show(this.getSupportFragmentManager(), "dialog");
                }
                break;
            }
        }
    }

    /**
     * Sends the request with the two middle arguments null. On success it confirms and reloads the
     * user so updateButtons can relabel, for instance from "add friend" to "pending" if the server
     * now reports WAITING_FOR_APPROVAL. On failure, "Try Again" goes back through sayHalloClicked
     * with the same view, which rechecks the status before prompting again.
     */
    private void makeCall(final View view) {
        HalloUserConnectionsSource source = new HalloUserConnectionsSource(HalloClientSession.currentSession(), getBaseContext());
        source.makeConnectionRequest(user, null, null, new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (success) {

                    new AlertDialog.Builder(ProfileStandaloneActivity.this).setTitle("Friend Request - Sent").setMessage("Your friend request has been sent for approval.").setPositiveButton("OK", null).show();
                    HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
                    // The reload is started after the dialog is shown and only redraws the
                    // buttons; stats, bio and feed are left as they were.
                    us.reloadUserObject(user, new HalloClientCallback() {
                        @Override
                        protected void completed(boolean success, Object data, Throwable ex) {
                            if(success){
                                user = (User) data;
                                updateButtons();
                            }
                        }
                    });
                } else {
                    new AlertDialog.Builder(ProfileStandaloneActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Friend request - error").setMessage("There was an error sending your request. Please try again.").setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sayHalloClicked(view);
                        }
                    }).setNegativeButton("Cancel", null).show();
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No instance state is saved.
    }

    public void voicePostsClicked(View view) {
    }
    public void likesClicked(View view) {
        // Passes the latest loaded copy of the user, not necessarily the original extra.
        Intent intent = new Intent(this, LikesActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    public void subscribedClicked(View view) {
        Intent intent = new Intent(this, SubscribedActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);

    }

    public void subscribersClicked(View view) {
        Intent intent = new Intent(this, SubscribersActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    /**
     * On success the local copy is marked NOT_CONNECTED, the control hidden and the action button
     * relabelled. No reload from the server is made.
     */
    private void doDisconnect() {
        HalloUserConnectionsSource source = new HalloUserConnectionsSource(HalloClientSession.currentSession(), getBaseContext());
        source.disconnectFromUser(user, new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if (success) {
                    // The status is changed locally before updateButtons, so the action label
                    // switches to "add friend" without waiting for a reload.
                    user.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
                    findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
                    updateButtons();
                } else {
                    new AlertDialog.Builder(ProfileStandaloneActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Server Error").setMessage("An unexpected error occurred. The Hallo team has been notified and is looking into it.").setPositiveButton("OK", null).show();
                }
            }
        });
    }

    /**
     * Each successful reload replaces the user and redraws the buttons; for example, a subscribe
     * notification that leaves the reloaded status other than NOT_SUBSCRIBED swaps subscribe for
     * unsubscribe. The action check matters only if the receiver receives an intent other than the
     * one it was registered for.
     */
    private BroadcastReceiver subReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velvano.notifications.SubscribedToUserNotification")) {
                HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
                us.reloadUserObject(user, new HalloClientCallback() {
                    @Override
                    protected void completed(boolean success, Object data, Throwable ex) {
                        if(success){
                            user = (User) data;
                            updateButtons();
                        }
                    }
                });
            }
        }
    };

    public void subscribeClicked(View view) {

        // The user id is sent as a string; both outcomes only log, so the visible change depends
        // on the subscribed broadcast reaching subReceiver.
        subscriptionProvider.subscribeMeToUser(user.getId().toString(), new HalloGenericCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription data) {
                Logging.d("dd");
            }
            @Override
            public void onFailure(APIError err, Throwable ex) {
                Logging.d("dd");
            }
        });
    }

    /**
     * Mirrors subReceiver for the unsubscribe notification, reloading the user and redrawing the
     * buttons on success.
     */
    private BroadcastReceiver unsubReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velvano.notifications.UnsubscribedFromUserNotification")) {
                HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
                us.reloadUserObject(user, new HalloClientCallback() {
                    @Override
                    protected void completed(boolean success, Object data, Throwable ex) {
                        if(success){
                            user = (User) data;
                            updateButtons();
                        }
                    }
                });
            }
        }
    };

    public void unsubscribeClicked(View view) {

        // Like subscribeClicked, both outcomes only log; the buttons change only through
        // unsubReceiver.
        subscriptionProvider.unsubscribeMeToUser(user.getId().toString(), new HalloGenericCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription data) {
                Logging.d("dd");
            }
            @Override
            public void onFailure(APIError err, Throwable ex) {
                Logging.d("dd");
            }
        });
    }
}
