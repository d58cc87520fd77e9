/*
 * Runs the main settings screen: a sign-out button plus buttons that open the profile, sharing,
 * notification, privacy, support and about screens. Sign-out asks for confirmation and then works
 * on the UI thread. It logs out of Facebook if linked, clears stored tokens and registrations, and
 * empties several static message collections. It also deletes web view databases, a cached home
 * screen file and the image caches. Finally it starts the server sign-out and returns to the tab
 * screen in sign-in mode without waiting for the server's reply.
 */
package com.velvano.android.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.facebook.android.Facebook;
import com.velvano.android.ConversationsListActivity;
import com.velvano.android.R;
import com.velvano.android.TapvoxReceiver;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.HalloCommonWebActivity;
import com.velvano.android.activities.world.FeedFeedFragment;
import com.velvano.android.activities.world.ProfileFeedFragment;
import com.velvano.android.cache.HalloImageCache;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.entity.User;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

public class SettingsActivity extends RoboActivity {
  /**
   * Set only during sign-out, to hold the Facebook object that gets logged out.
   */
  private Facebook facebook;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    this.setContentView(R.layout.global_settings_layout);
    this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_settings);

    // Kept as a Context so the nested dialog listeners can build dialogs against this activity.
    final Context activity = this;
    findViewById(R.id.title_logout_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Sign out")
        .setMessage("Are you sure you want to sign out?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Closes the confirmation before the progress spinner takes its place.
            dialog.cancel();
            final ProgressDialog dialogP = new ProgressDialog(activity);
            dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialogP.setMessage("Signing you out!");
            dialogP.show();
            // A failed Facebook logout throws IOException, which is dropped here so the local
            // cleanup below still runs.
            try {
              if (FacebookPoster.verifyFacebookLoggedIn()) {
                facebook = FacebookPoster.getFacebookObject();
                facebook.logout(SettingsActivity.this);
              }
            } catch (IOException e) {
              //Ignore
            }
            // Clears the stored Facebook and Twitter credentials, the Twitter name and the C2DM
            // registration id so none carry over to the next account; the two string keys are
            // reset to empty rather than removed.
            Settings settings = Settings.getInstance();
            settings.setFacebookAccessToken(null);
            settings.setTwitterAccessToken(null);
            settings.setTwitterAccessSecret(null);
            settings.setTwitterName(null);
            settings.setC2DMRegistration(null);
            TapvoxReceiver.unregister(SettingsActivity.this);
            settings.putString("hiddenSuggested", "");
            settings.putString("textContacts", "");

            // These collections are static, so they outlive this activity and would otherwise keep
            // the signed-out account's queued and failed messages.
            ProfileFeedFragment.errorMessages.clear();
            ProfileFeedFragment.queueMessages.clear();
            ConversationsListActivity.oneTooneErrors.clear();
            ConversationsListActivity.groupErrors.clear();
            FeedFeedFragment.queueMessages.clear();

            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");

            // The home screen data sits in the app's private file area; it is deleted only if
            // present, and the result of delete is not checked.
            File homeData = new File(getFileStreamPath("home_screen.json").getAbsolutePath());
            if (homeData.exists()) {
              homeData.delete();
            }

            HalloImageCache.getImageCache(SettingsActivity.this).clearCaches();

            HalloClientSession session = HalloClientSession.currentSession();
            // The callback is empty, and the steps below run right after the request starts, so
            // the screen leaves whether or not the server sign-out succeeds.
            session.signout(new HalloClientCallback() {
              protected void completed(boolean success, Object pResponse, Throwable error) 
              {
              }}, getBaseContext());
              dialogP.dismiss();
              SettingsActivity.this.finish();
              Intent intent = new Intent(SettingsActivity.this, GlobalTabs.class);
              intent.putExtra("signin", true);
              // CLEAR_TOP drops any activities above the tab screen in the task, NEW_TASK lets it
              // start as a task root, and the signin extra is passed along to the tab screen.
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
              SettingsActivity.this.startActivity(intent);
          }
        })
        .setNegativeButton("No", null)
        .show();
      }
    });

    findViewById(R.id.edit_settings_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Fetches the user object from the server before opening the editor; if the request fails,
        // nothing opens and no message is shown.
        final HalloUsersSource source = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
        HalloClientCallback cb = new HalloClientCallback() {
          protected void completed(boolean success, Object pResponse, Throwable error) {
            if (success) {
              Intent intent = new Intent(SettingsActivity.this, EditProfileActivity.class);
              // The editor receives the server's user object as an extra, not the session user.
              intent.putExtra("user", (User) pResponse);
              SettingsActivity.this.startActivity(intent);
            }
          }            
        };
        source.loadMyUserObject(cb);
      }
    });

    findViewById(R.id.edit_share_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(SettingsActivity.this, ShareSettingsActivity.class);
        SettingsActivity.this.startActivity(intent);
      }
    });

    findViewById(R.id.edit_notifications_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
        SettingsActivity.this.startActivity(intent);
      }
    });
    
    findViewById(R.id.edit_privacy_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(SettingsActivity.this, PrivacySettingsActivity.class);
        SettingsActivity.this.startActivity(intent);
      }
    });

    findViewById(R.id.contact_support_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Opens the support URL stored in settings in the shared web activity.
        HalloCommonWebActivity.launch(Settings.getInstance().getSupportURL(), SettingsActivity.this);
      }
    });

    findViewById(R.id.about_hallo_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(SettingsActivity.this, HalloAboutActivity.class);
        SettingsActivity.this.startActivity(intent);        
      }
    });    
  }

  /**
   * Both lifecycle overrides only call the superclass and add no behavior.
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
