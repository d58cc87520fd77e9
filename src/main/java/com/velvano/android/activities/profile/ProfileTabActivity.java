/*
 * Shows the signed-in user's own profile inside a parent activity, whose views hold the title
 * text. On each resume it puts a title component back into the containing window's title area and
 * reloads the session user from the server. After a successful load it shows the verified badge,
 * stats, bio, title and picture, and adds the feed the first time. The button container and
 * disconnect control are hidden in onCreate and never shown again, so this screen offers no friend
 * or subscription actions. Taps on the stats open list screens for the loaded user.
 */
package com.velvano.android.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.world.ProfileFeedFragment;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.media.ImageUtils;
import com.velvano.entity.User;
import com.velvano.entity.UserStats;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

public class ProfileTabActivity extends RoboFragmentActivity {

    @InjectView(R.id.profile_badge_pic)
    private ImageView badge;
    @InjectView(R.id.profile_button_container)
    private View buttonContainer;

    @InjectView(R.id.profile_likes)
    private TextView likesCount;
    @InjectView(R.id.profile_subscribed)
    private TextView subscribedCount;
    @InjectView(R.id.profile_subscribers)
    private TextView subscriberCount;
    @InjectView(R.id.profile_voice_posts)
    private TextView voicePostCount;
    /**
     * Stays null until the first load succeeds, so a stats tap before then passes a null extra.
     */
    private User user;
    @Inject
    private HalloImagePeon iWork;
    @InjectView(R.id.profile_picture)
    private ImageView profilePicture;
    @InjectView(R.id.profile_bio)
    private View bioView;
    @InjectView(R.id.profile_bio_text)
    private TextView bioViewText;
    @InjectView(R.id.profile_disconnect_button)
    private ImageView disconnectButton;
    @Inject
    private LayoutInflater inflater;
    /**
     * Inflated once and reused on every resume; removeAllViews detaches it from the container
     * before it is added again, since adding a view that already has a parent throws.
     */
    private View titleView;
    private boolean notDestroyed = true;
    @InjectView(R.id.profile_subscribe)
    private Button subscribeButton;
    @InjectView(R.id.profile_unsubscribe)
    private Button unsubscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        disconnectButton.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title container is looked up in the containing window rather than this activity's
        // own layout.
        ViewGroup group = (ViewGroup) getWindow().getContainer()
                .findViewById(R.id.title_component_container);
        group.removeAllViews();
        if (titleView == null) {
            titleView = inflater
                    .inflate(R.layout.profile_title_component, group, false);
        }

        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        group.addView(titleView, params);

        HalloUsersSource us = new HalloUsersSource(HalloClientSession.currentSession(), this);
        // The reload runs on every resume, so stats, bio and title refresh when the screen
        // returns; fillFeed still adds the feed fragment only once.
        us.loadMyUserObject(new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                if(success){
                    user = (User) data;
                    updateButtons();
                    getStats();
                    fillBio();
                    fillTitle();
                    fillFeed();
                    iWork.loadImage(ImageUtils.getPathUrl(user),profilePicture);
                }
            }
        });


    }



    @Override
    public void onDetachedFromWindow() {
        this.notDestroyed = false;
        super.onDetachedFromWindow();
    }

    private void getStats() {
        UserStats stats =  user.getStatistics();
        voicePostCount.setText(stats.getNumberOfWorldMessages().toString());
        likesCount.setText(stats.getNumberOfLikes().toString());
        subscribedCount.setText(stats.getNumberOfSubscriptions().toString());
        subscriberCount.setText(stats.getNumberOfSubscribers().toString());
    }


    private void updateButtons() {
        // Shows the badge only when verified is true; a null or false value hides it.
        if (user.getVerified() != null && user.getVerified()){
            badge.setVisibility(View.VISIBLE);
        }else{
            badge.setVisibility(View.GONE);
        }
    }

    private void fillBio() {

        if (user != null && user.getBiography() != null && user.getBiography().length() > 0) {
            bioView.setVisibility(View.VISIBLE);
            bioViewText.setVisibility(View.VISIBLE);
            bioViewText.setText(user.getBiography());
        }else{
            bioView.setVisibility(View.GONE);
            bioViewText.setVisibility(View.GONE);
        }

    }

    private void fillTitle() {
        // The title views belong to the parent activity; if either one is missing there, the
        // method returns quietly, leaving the rest unset.
        TextView titleName = (TextView) (getParent().findViewById(R.id.title_name));
        if(titleName==null || user==null)
            return;
        titleName.setText(user.getDisplayedName());
        TextView titleUsername = (TextView) getParent().findViewById(R.id.title_username);
        if(titleUsername==null || user==null)
            return;
        if(user.getUserName()!=null)
            titleUsername.setText(user.getUserName().toUpperCase());
        else
            titleUsername.setText("");
    }

    private void fillFeed() {
        FragmentManager fm = getSupportFragmentManager();
        // The feed is added only into an empty container and only while the window is attached;
        // commitAllowingStateLoss lets the commit proceed after state was saved, as this runs from
        // an asynchronous callback.
        if (fm.findFragmentById(R.id.fragment_container) == null && notDestroyed) {
            ProfileFeedFragment frag = ProfileFeedFragment.createInstance(R.id.fragment_container, "com.tapvox.android.TapVoxClientService.GetProfileFeed", user);
            fm.beginTransaction().add(R.id.fragment_container, frag).commitAllowingStateLoss();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No instance state is saved.
    }

    public void voicePostsClicked(View view) {
    }
    public void likesClicked(View view) {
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

}
