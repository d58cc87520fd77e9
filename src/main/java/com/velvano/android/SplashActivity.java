/*
 * Launch screen that sets up crash reporting and Mixpanel, then asks the client session to
 * initialize and routes the user from the result. A maintenance status shows a blocking popup. A
 * build older than the minimum shows a forced-update popup. An older build with upgrades
 * advertised shows an optional-update popup. Every other case, including a failed init, goes to
 * auto sign-in. Auto sign-in opens the main tabs when a stored session loads the user, and the
 * login screen otherwise.
 */
package com.velvano.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.facebook.android.Facebook;
import com.google.inject.Inject;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.LoginScreenActivity;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Initialization;
import com.velvano.entity.Status;
import com.velvano.entity.User;
import com.mixpanel.android.mpmetrics.MPMetrics;

import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;

public class SplashActivity extends RoboFragmentActivity {
    private MPMetrics mpMetrics;
    @Inject Facebook facebookClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);
        Crashlytics.startWithAPIKey("YOUR_CRASHLYTICS_API_KEY", this);
        mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
        JSONObject properties = new JSONObject();
        // If the version cannot be read, the empty properties object is still registered.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            properties.put("app_version", versionName);
        } catch (Exception e) {
        }
        mpMetrics.registerSuperProperties(properties);
        initApplication();
    }

    private void initApplication() {
        HalloClientSession.currentSession().init(new HalloClientCallback() {
            @Override
            protected void completed(boolean success, Object data, Throwable ex) {
                // A failed initialization skips the maintenance and version checks and goes
                // straight to auto sign-in.
                if(success) {
                    PackageInfo pkInfo = null;
                    try {
                        pkInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    Initialization initialization = (Initialization) data;
                    // The maintenance popup has no buttons, and the flow goes no further.
                    if (!initialization.getSystemStatus().inOperation()) {
                        downForMainPopup(initialization.getSystemStatus());
                    } else {
                        // Without package info the version checks are skipped and sign-in
                        // proceeds.
                        if (pkInfo != null) {
                            // With versionCode 10, a minimum build of 12 forces the update popup.
                            // With a minimum of 8, upgrades shown and a current build of 11, the
                            // optional popup appears. With a current build of 10, sign-in
                            // continues.
                            if (pkInfo.versionCode < initialization.getMinVersion().getBuildNumber()) {
                                minPopup(initialization.getForceMessage());
                            } else {
                                if (initialization.getShowUpgradeDialog()) {
                                    if (pkInfo.versionCode < initialization.getCurrentVersion().getBuildNumber()) {
                                        voluntaryPopup(initialization.getVolUpgrade());
                                    } else {
                                        performAutoSignIn();
                                    }
                                } else {
                                    performAutoSignIn();
                                }
                            }
                        } else {
                            performAutoSignIn();
                        }
                    }
                } else {
                    performAutoSignIn();
                }
            }
        });
    }

    /**
     * Falls back to a built-in text when the message is null or empty. Cancel only closes the
     * popup and does not continue to sign-in. Update opens the store listing through a market:
     * URI.
     */
    protected void minPopup(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "Your version of Hallo is out-of-date. Please update to the latest version.";
        }
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("New update available")
                .setMessage(message)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri marketUri = Uri.parse("market://details?id=com.velvano.android");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        SplashActivity.this.startActivity(marketIntent);
                    }
                })
                .show();
    }

    /**
     * Unlike minPopup, Cancel continues to auto sign-in; Update opens the store listing and does
     * not sign in.
     */
    protected void voluntaryPopup(String message) {
        if (TextUtils.isEmpty(message)) {
            message = "A new version of Hallo is available in the Google Play store.";
        }
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("New update available")
                .setMessage(message)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performAutoSignIn();
                    }
                })
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri marketUri = Uri.parse("market://details?id=com.velvano.android");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        SplashActivity.this.startActivity(marketIntent);
                    }
                })
                .show();
    }

    /**
     * Shows the server-supplied status message.
     */
    protected void downForMainPopup(Status stat) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Down for Maintenance")
                .setMessage(stat.getMessage())
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends any queued analytics events before the activity goes away.
        mpMetrics.flushAll();
    }

    /**
     * Opens the login screen in a new task.
     */
    private void launchLandingActivity() {
        Intent intent = new Intent(SplashActivity.this, LoginScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The cookie store is attached to the session before its session id is read; a null or empty
     * id goes straight to the login screen.
     */
    private void performAutoSignIn() {
        HalloClientSession.currentSession().setCookieStore(getBaseContext());
        String val = HalloClientSession.currentSession().getSessionId();
        if (!TextUtils.isEmpty(val)) {
            final HalloUsersSource source = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
            source.loadMyUserObject(new HalloClientCallback() {

                @Override
                protected void completed(boolean success, Object data, Throwable ex) {
                    // On success the loaded user becomes the session user and social connections
                    // are restored before the main tabs open; on failure the login screen opens.
                    if (success) {
                        User myUser = (User) data;
                        HalloClientSession.currentSession().setSessionUser(myUser);
                        HalloClientSession.currentSession().restoreSocialNetworkConnections(getBaseContext());
                        Intent intent = new Intent(SplashActivity.this, GlobalTabs.class);
                        // Marks the main screen as opened by auto sign-in rather than by an
                        // explicit sign-in.
                        intent.putExtra("signin", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        launchLandingActivity();
                    }
                    // The source is disposed after either outcome.
                    source.dispose();
                }

            });
        } else {
            launchLandingActivity();
        }
    }
}
