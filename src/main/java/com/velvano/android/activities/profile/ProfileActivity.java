/*
 * Shows a user's profile: counters, bio, picture, name and username in the title bar, a feed
 * fragment, subscribe and unsubscribe buttons, a disconnect control and a connect-or-chat action.
 * onStart picks the profile from the "user" intent extra and reloads it from the server, or falls
 * back to the session user; the reload callback then fills every view. When the activity is
 * embedded in a parent, onResume reinstalls the title component in the parent's title bar and
 * reloads the session user into the same field. Two local broadcast receivers live from onCreate
 * to onDestroy and reload the user after subscription changes. Each async callback overwrites the
 * shared user field before it refreshes views.
 */
package com.velvano.android.activities.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.activities.HalloDialog;
import com.velvano.android.activities.fragment.ConnectPendingDialog;
import com.velvano.android.activities.fragment.ConnectRequestDialog;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.world.ProfileFeedFragment;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloSubscriptionsSource;
import com.velvano.android.client.HalloUserConnectionsSource;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.media.ImageCache;
import com.velvano.android.media.ImageCacheFragment;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.ConnectionRequestMode;
import com.velvano.entity.ConnectionStatus;
import com.velvano.entity.Conversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.SubscriptionStatus;
import com.velvano.entity.User;
import com.velvano.entity.UserStats;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * View for viewing a profile of a user.
 * 
 */
public class ProfileActivity extends RoboFragmentActivity implements ImageCacheFragment.ImageLoadCallback
{
    /**
     * The profile being shown. onStart sets it, and each successful reload callback (onStart,
     * onResume, both receivers, makeCall) replaces it. Most methods dereference it without a null
     * check, so they rely on onStart having run first.
     */
    private User                      user;

    @InjectView(R.id.profile_picture)
    private ImageView                 profilePicture;

    @InjectView(R.id.profile_badge_pic)
    private ImageView                 badge;

    @InjectView(R.id.profile_voice_posts)
    private TextView                  voicePostCount;

    @InjectView(R.id.profile_likes)
    private TextView                  likesCount;

    @InjectView(R.id.profile_subscribed)
    private TextView                  subscribedCount;

    @InjectView(R.id.profile_subscribers)
    private TextView                  subscriberCount;

    @InjectView(R.id.profile_subscribe)
    private Button                    subscribeButton;

    @InjectView(R.id.profile_unsubscribe)
    private Button                    unsubscribeButton;

    @InjectView(R.id.profile_button_container)
    private View                      buttonContainer;

    private HalloUsersSource          usersSource;

    @InjectView(R.id.profile_bio)
    private View                      bioView;

    @InjectView(R.id.profile_bio_text)
    private TextView                  bioViewText;

    /**
     * Loads the profile picture from ImageUtils.getPathUrl(user) into profilePicture. It is
     * created in onCreate, and onResume recreates it if it is null.
     */
    private HalloImageWorker          iWork;

    /**
     * Built in onCreate for the session user. The subscribe and unsubscribe click handlers use it.
     */
    private HalloSubscriptionsSource  subSource;

    /**
     * True when the activity is top-level rather than embedded in a parent activity. It decides
     * whether the activity gets its own custom title bar or injects a component into the parent's
     * title container.
     */
    private boolean                   notChild;
    /**
     * Cleared when the window detaches. fillFeed checks it so that a late async callback does not
     * add a fragment transaction after the window is gone.
     */
    private boolean                   notDestroyed = true;

    @Override
    public void onDetachedFromWindow()
    {
        notDestroyed = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The flag must be known before setContentView, because requestWindowFeature only works
        // before the content view is set and throws afterwards.
        notChild = !isChild();
        if (notChild)
        {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        setContentView(R.layout.profile_activity);
        if (notChild)
        {
            Window w = getWindow();
            // setFeatureInt has to come after setContentView to install the custom title layout
            // that fillTitle later looks up.
            w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_profile_new);
        }
        else
        {
            // When embedded, the title bar lives in the parent's window container. Its children
            // are removed first so the profile title component is never stacked on top of an
            // earlier one.
            ViewGroup g = (ViewGroup) getWindow().getContainer().findViewById(R.id.title_component_container);
            g.removeAllViews();
            View v = getLayoutInflater().inflate(R.layout.profile_title_component, g, false);
            g.addView(v);
        }
        subSource = new HalloSubscriptionsSource(HalloClientSession.currentSession().getSessionUser(), HalloClientSession.currentSession(), getBaseContext());
        // Stays hidden until updateButtons runs with a loaded user, so no subscribe button shows
        // for an unknown relationship.
        buttonContainer.setVisibility(View.GONE);
        iWork = new HalloImageWorker(this);

        // Both receivers are unregistered in onDestroy, so they stay active while the activity is
        // stopped. Each filter action matches the action string the receiver checks.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(subReceiver, new IntentFilter("com.velvano.notifications.SubscribedToUserNotification"));
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(unsubReceiver, new IntentFilter("com.velvano.notifications.UnsubscribedFromUserNotification"));
    }

    /**
     * Copies four counters from the user's statistics into text views. It calls toString on each
     * value, so it expects getStatistics and every counter to be non-null.
     */
    private void getStats()
    {
        UserStats stats = user.getStatistics();
        voicePostCount.setText(stats.getNumberOfWorldMessages().toString());
        likesCount.setText(stats.getNumberOfLikes().toString());
        subscribedCount.setText(stats.getNumberOfSubscriptions().toString());
        subscriberCount.setText(stats.getNumberOfSubscribers().toString());
    }

    /**
     * Id for the managed dialog API. showDialog(HALLO_DIALOG) makes onCreateDialog build a
     * HalloDialog; any other id yields null, so no dialog is created.
     */
    private final int HALLO_DIALOG = 1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case HALLO_DIALOG:
            return new HalloDialog(this);
        default:
            return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Shows the disconnect button only for CONNECTED; every other status hides it. The null check
     * comes first because a switch on a null enum throws NullPointerException.
     */
    private void getConnected()
    {
        ConnectionStatus c = user.getConnectionStatus();
        if (c != null)
        {
            switch (c)
            {
            case CONNECTED:
                findViewById(R.id.profile_disconnect_button).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.disconnect_layout)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(ProfileActivity.this).setMessage("Are you sure you want to disconnect from " + user.getDisplayedName() + " ?").setPositiveButton("Disconnect", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                doDisconnect();
                            }
                        }).setNegativeButton("Cancel", null).show();
                    }

                });
                break;
            default:
                findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
                break;
            }
        }
        else
        {
            findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
        }
    }

    /**
     * Sends a disconnect request. On success it only updates the local copy of the user and hides
     * the button; on failure it shows a generic server error alert and changes nothing.
     */
    private void doDisconnect()
    {
        HalloUserConnectionsSource ucs = new HalloUserConnectionsSource(HalloClientSession.currentSession(), getBaseContext());
        ucs.disconnectFromUser(user, new HalloClientCallback()
        {

            @Override
            protected void completed(boolean success, Object response, Throwable error)
            {
                if (success)
                {
                    // The status is set locally instead of reloading, so a later sayHalloClicked
                    // tap already takes the NOT_CONNECTED branch.
                    user.setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
                    findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
                }
                else
                {
                    new AlertDialog.Builder(ProfileActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Server Error").setMessage("An unexpected error occurred. The Hallo team has been notified and is looking into it.").setPositiveButton("OK", null).show();
                }
            }
        });
    }

    /**
     * Has three cases. If the session user or the profile user is missing, the buttons are hidden.
     * On one's own profile, no buttons show and the verified badge sits on the picture. For
     * another user, the buttons show, the title badge appears if the user is verified, and only
     * NOT_SUBSCRIBED shows Subscribe. Any other status, null included, shows Unsubscribe.
     */
    private void updateButtons()
    {
        User my = HalloClientSession.currentSession().getSessionUser();
        if (my == null || user == null)
        {
            buttonContainer.setVisibility(View.GONE);
        }
        else if (my.equals(user))
        {
            buttonContainer.setVisibility(View.GONE);
            // getVerified is a Boolean, so the null test comes before unboxing; null counts as not
            // verified.
            if (user.getVerified() != null && user.getVerified())
            {
                badge.setVisibility(View.VISIBLE);
            }
            else
            {
                badge.setVisibility(View.GONE);
            }
        }
        else
        {
            buttonContainer.setVisibility(View.VISIBLE);
            if (user.getVerified() != null && user.getVerified())
            {
                // The title badge is only ever made visible here and is never hidden again, even
                // when a reload reports the user as no longer verified.
                findViewById(R.id.title_badge).setVisibility(View.VISIBLE);
            }
            if (user.getSubscriptionStatus() == SubscriptionStatus.NOT_SUBSCRIBED)
            {
                subscribeButton.setVisibility(View.VISIBLE);
                unsubscribeButton.setVisibility(View.GONE);
            }
            else
            {
                subscribeButton.setVisibility(View.GONE);
                unsubscribeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callback from ImageCacheFragment that puts a loaded bitmap into the profile picture.
     */
    @Override
    public void imageLoaded(Bitmap bmp)
    {
        profilePicture.setImageBitmap(bmp);
    }

    public void voicePostsClicked(View vw)
    {

    }

    public void likesClicked(View vw)
    {
        // Passes the current user as a parcelable under the same "user" key that onStart reads.
        Intent request = new Intent(this, LikesActivity.class);
        request.putExtra("user", user);
        startActivity(request);
    }

    public void subscribedClicked(View vw)
    {
        Intent i = new Intent(this, SubscribedActivity.class);
        i.putExtra("user", user);
        startActivity(i);
    }

    public void subscribersClicked(View vw)
    {
        Intent i = new Intent(this, SubscribersActivity.class);
        i.putExtra("user", user);
        startActivity(i);
    }

    /**
     * The callback ignores the result, so the buttons change only when subReceiver gets a
     * SubscribedToUserNotification broadcast and reloads the user.
     */
    public void subscribeClicked(View vw)
    {
        subSource.subscribeMeToUser(user, new HalloClientCallback()
        {

            @Override
            protected void completed(boolean success, Object response, Throwable error)
            {
            }
        });
    }

    /**
     * As with subscribing, the result is ignored, and the refresh depends on unsubReceiver
     * reacting to UnsubscribedFromUserNotification.
     */
    public void unsubscribeClicked(View vw)
    {
        subSource.unsubscribeMeFromUser(user, new HalloClientCallback()
        {

            @Override
            protected void completed(boolean success, Object response, Throwable error)
            {
            }
        });
    }

    /**
     * Runs every time the activity becomes visible, so the profile is reloaded on each return. The
     * title views belong to the parent when the activity is embedded, which is why titleHost
     * points there.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Intent i = getIntent();
        final Activity titleHost;
        if (isChild())
        {
            titleHost = getParent();
        }
        else
        {
            titleHost = this;
        }
        if (i.hasExtra("user"))
        {
            // The extra is a parceled snapshot. reloadUserObject fetches a fresh copy, and views
            // are filled only on success. On failure the buttons stay hidden from onCreate, and no
            // counters or feed appear.
            user = (User) i.getParcelableExtra("user");
            HalloUsersSource hus = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
            hus.reloadUserObject(user, new HalloClientCallback()
            {

                @Override
                protected void completed(boolean success, Object response, Throwable error)
                {
                    if (success)
                    {
                        user = (User) response;
                        // Each of these reads the user just assigned, so that assignment must come
                        // first. fillFeed builds the feed once with this user, and later reloads
                        // do not rebuild it.
                        getStats();
                        getConnected();
                        updateButtons();
                        fillFeed();
                        fillBio();
                        fillTitle(titleHost);
                        iWork.loadImage(ImageUtils.getPathUrl(user), profilePicture);
                    }
                }
            });
        }
        else
        {
            // With no extra, the session user is shown as-is without a reload. The disconnect
            // button is hidden because it is one's own profile, and the counters and title are
            // left for onResume or other code to fill.
            user = HalloClientSession.currentSession().getSessionUser();
            findViewById(R.id.profile_disconnect_button).setVisibility(View.GONE);
            fillFeed();
            updateButtons();
            fillBio();
            iWork.loadImage(ImageUtils.getPathUrl(user), profilePicture);
        }
    }

    /**
     * Looks up the title views in titleHost, which is this activity or its parent. Null names
     * print literally: a first name "Ana" with a null last name gives "Ana null". A null username
     * clears the username text instead of printing.
     */
    private void fillTitle(Activity titleHost)
    {
        TextView tv = (TextView) titleHost.findViewById(R.id.title_name);
        tv.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
        TextView tvr = (TextView) titleHost.findViewById(R.id.title_username);
        if (user.getUserName() != null)
        {
            // Upper-cases with the default locale, so "ana_b" shows as "ANA_B".
            tvr.setText(user.getUserName().toUpperCase());
        }
        else
        {
            tvr.setText("");
        }
    }

    /**
     * Toggles the container and the text view together so that neither shows on its own.
     */
    private void fillBio()
    {
        // A null user, a null bio or an empty bio hides the outer bio view and the text.
        if (!(user == null || user.getBiography() == null || user.getBiography().length() <= 0))
        {
            bioView.setVisibility(View.VISIBLE);
            bioViewText.setVisibility(View.VISIBLE);
            bioViewText.setText(user.getBiography());
        }
        else
        {
            bioView.setVisibility(View.GONE);
            bioViewText.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the feed fragment only once. If the container already holds a fragment, for example
     * after onStart runs again or after a state restore, nothing happens.
     */
    private void fillFeed()
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.fragment_container) == null && notDestroyed)
        {
            ProfileFeedFragment feed = ProfileFeedFragment.createInstance(R.id.fragment_container, "com.tapvox.android.TapVoxClientService.GetProfileFeed", user);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, feed);
            // This method can run from an async callback after the activity state has been saved.
            // A plain commit would then throw IllegalStateException, while this one accepts that
            // the transaction may be lost.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The conditional picks the same host as onStart: the parent when embedded, otherwise this
        // activity.
        final Activity titleHost = isChild() ? getParent() : this;
        if (isChild())
        {
            ViewGroup g = (ViewGroup) getWindow().getContainer().findViewById(R.id.title_component_container);
            // Other children of the parent may replace the shared title bar, so the profile
            // component is reinstalled on every resume.
            g.removeAllViews();
            View v = getLayoutInflater().inflate(R.layout.profile_title_component, g, false);
            // Here the component fills the width, wraps its height and is centred vertically,
            // unlike the parameterless addView in onCreate.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
            g.addView(v, params);
            // Hides the parent's search button and its divider line while the profile is showing.
            getWindow().getContainer().findViewById(R.id.title_search_button_line).setVisibility(View.GONE);
            ImageButton b = (ImageButton) getWindow().getContainer().findViewById(R.id.title_search_button);
            b.setVisibility(View.GONE);
            // Guards the loadImage calls below in case the worker was never created.
            if (iWork == null)
            {
                iWork = new HalloImageWorker(this);
            }
            HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), this);
            // In embedded mode the session user is reloaded and replaces user, whatever profile
            // onStart loaded, and the counters, bio, buttons and title are then refreshed for it.
            us.loadMyUserObject(new HalloClientCallback()
            {

                @Override
                protected void completed(boolean success, Object response, Throwable error)
                {
                    if (success)
                    {
                        user = (User) response;
                        updateButtons();
                        getStats();
                        fillBio();
                        if (titleHost != null)
                        {
                            TextView tvr = (TextView) titleHost.findViewById(R.id.title_username);
                            if (tvr != null && user.getUserName() != null)
                            {
                                tvr.setText(user.getUserName().toUpperCase());
                            }
                        }
                        fillTitle(titleHost);
                        // Loads the picture again, this time for the freshly loaded user.
                        iWork.loadImage(ImageUtils.getPathUrl(user), profilePicture);
                    }
                }
            });
        }
        // Loads the picture right away with the user set in onStart, so a picture shows before any
        // reload in onResume finishes.
        iWork.loadImage(ImageUtils.getPathUrl(user), profilePicture);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registrations in onCreate. Skipping these calls would keep the receivers
        // referenced by LocalBroadcastManager after the activity is destroyed.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(subReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(unsubReceiver);
    }

    /**
     * Listener for ImageCache that puts a finished bitmap into the profile picture.
     */
    private ImageCache.ImageCacheListener cacheListener = new ImageCache.ImageCacheListener()
                                              {

                                                  @Override
                                                  public void imageLoaded(Bitmap bitmap)
                                                  {
                                                      profilePicture.setImageBitmap(bitmap);
                                                  }
                                              };

    /**
     * On a subscribe notification it reloads the shown user and refreshes the buttons, so
     * Subscribe switches to Unsubscribe once the server reports the new status. A failed reload
     * leaves the buttons as they were.
     */
    private BroadcastReceiver   subReceiver   = new BroadcastReceiver()
                                              {

                                                  @Override
                                                  public void onReceive(Context context, Intent intent)
                                                  {
                                                      if (intent.getAction().equals("com.velvano.notifications.SubscribedToUserNotification"))
                                                      {
                                                          HalloUsersSource hus = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());

                                                          hus.reloadUserObject(user, new HalloClientCallback()
                                                          {

                                                              @Override
                                                              protected void completed(boolean success, Object response, Throwable error)
                                                              {
                                                                  if (success)
                                                                  {
                                                                      user = (User) response;
                                                                      updateButtons();
                                                                  }
                                                              }
                                                          });
                                                      }
                                                  }
                                              };

    /**
     * Mirror of subReceiver: after an unsubscribe notification it reloads the user so Subscribe
     * shows again.
     */
    private BroadcastReceiver   unsubReceiver = new BroadcastReceiver()
                                              {

                                                  @Override
                                                  public void onReceive(Context context, Intent intent)
                                                  {
                                                      if (intent.getAction().equals("com.velvano.notifications.UnsubscribedFromUserNotification"))
                                                      {
                                                          HalloUsersSource hus = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
                                                          hus.reloadUserObject(user, new HalloClientCallback()
                                                          {

                                                              @Override
                                                              protected void completed(boolean success, Object response, Throwable error)
                                                              {
                                                                  if (success)
                                                                  {
                                                                      user = (User) response;
                                                                      updateButtons();
                                                                  }
                                                              }
                                                          });
                                                      }
                                                  }
                                              };

    /**
     * Picks an action from the connection status. CONNECTED opens a chat. NOT_CONNECTED asks for
     * confirmation and then sends a request in PUBLIC mode, and opens ConnectRequestDialog in any
     * other mode. WAITING_FOR_APPROVAL shows the pending dialog. WAITING_FOR_YOUR_APPROVAL offers
     * to approve the incoming request. Any other status does nothing.
     */
    public void sayHalloClicked(final View view)
    {
        // A null status does nothing, since a switch on a null enum throws NullPointerException.
        final ConnectionStatus currentConnectionStatus = user.getConnectionStatus();
        if (currentConnectionStatus == null)
        {
            return;
        }
        switch (currentConnectionStatus)
        {
        case CONNECTED:
            // The conversation carries only the recipient and is passed under "conversation".
            // finish removes the profile from the back stack, so Back skips it.
            Conversation<User> conversation = new OneToOneConversation();
            conversation.setRecipient(user);
            Bundle bundle = new Bundle();
            bundle.putParcelable("conversation", conversation);
            Intent i = new Intent(getBaseContext(), OneToOneConversationActivity.class);
            i.putExtras(bundle);
            startActivity(i);
            this.finish();
            break;
        case NOT_CONNECTED:
            final ConnectionRequestMode accessPolicy = user.getConnectionRequestMode();
            // A null request mode fails this comparison and falls through to ConnectRequestDialog.
            if (accessPolicy == ConnectionRequestMode.PUBLIC)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You must connect with this user to send private and group messages. Do you want to send a connection request?").setPositiveButton("Send", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        makeCall(view);
                    }
                }).setNegativeButton("Cancel", null).show();
            }
            else
            {
                ConnectRequestDialog cd = ConnectRequestDialog.createInstance(user);
                cd.show(getSupportFragmentManager(), "dialog");
            }
            break;
        case WAITING_FOR_APPROVAL:
            new ConnectPendingDialog().show(getSupportFragmentManager(), "dialog");
            break;
        case WAITING_FOR_YOUR_APPROVAL:
            // Captured because inside the anonymous listeners below, this refers to the listener
            // rather than the activity.
            final Activity activity = this;
            new AlertDialog.Builder(this).setTitle("Connection request exists").setMessage("This user has already sent you a connection request. Do you want to connect?").setPositiveButton("Approve", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    HalloUserConnectionsSource source = new HalloUserConnectionsSource(HalloClientSession.currentSession(), getBaseContext());
                    // On success it opens the chat just as the CONNECTED case does. On failure
                    // nothing is shown and the profile stays open. Ignore only closes the dialog.
                    source.approveConnectionRequest(user, new HalloClientCallback()
                    {
                        @Override
                        protected void completed(boolean success, Object response, Throwable error)
                        {
                            if (success)
                            {
                                Conversation<User> conversation = new OneToOneConversation();
                                conversation.setRecipient(user);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("conversation", conversation);
                                Intent i = new Intent(getBaseContext(), OneToOneConversationActivity.class);
                                i.putExtras(bundle);
                                activity.startActivity(i);
                                ProfileActivity.this.finish();
                            }
                        }
                    });
                }
            }).setNegativeButton("Ignore", null).show();
            break;
        default:
            break;
        }
    }

    /**
     * Sends a connection request, with both optional arguments null, for the shown user. Success
     * shows a confirmation and reloads the user, so a later tap takes the branch for the new
     * status. Failure offers Try Again, which re-enters sayHalloClicked; that re-checks the status
     * and, in PUBLIC mode, asks for confirmation again.
     */
    private void makeCall(final View view)
    {
        HalloUserConnectionsSource ucs = new HalloUserConnectionsSource(HalloClientSession.currentSession(), getBaseContext());
        ucs.makeConnectionRequest(user, null, null, new HalloClientCallback()
        {

            @Override
            protected void completed(boolean success, Object response, Throwable error)
            {
                if (success)
                {
                    new AlertDialog.Builder(ProfileActivity.this).setTitle("Connection Request - Sent").setMessage("Your connection request has been sent for approval.").setPositiveButton("OK", null).show();

                    HalloUsersSource hus = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());

                    hus.reloadUserObject(user, new HalloClientCallback()
                    {

                        @Override
                        protected void completed(boolean success, Object response, Throwable error)
                        {
                            if (success)
                            {
                                // Only the buttons are refreshed, so the disconnect control keeps
                                // the state getConnected last set.
                                user = (User) response;
                                updateButtons();
                            }
                        }
                    });
                }
                else
                {
                    new AlertDialog.Builder(ProfileActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Connection request - error").setMessage("There was an error sending your request. Please try again.").setPositiveButton("Try Again", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sayHalloClicked(view);
                        }
                    }).setNegativeButton("Cancel", null).show();
                }
            }
        });
    }
}
