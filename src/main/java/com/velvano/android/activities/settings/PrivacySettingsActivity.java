/*
 * Shows one switch that sets whether connection requests are private or public, and sends each
 * change to the server. The switch starts from the session user's stored mode. Each toggle shows a
 * spinner and calls the users source. The callback then stores the mode the server returned on the
 * session user, or puts the switch back to the stored mode and shows an error alert.
 */
package com.velvano.android.activities.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.velvano.android.R;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.widgets.Switch;
import com.velvano.entity.ConnectionRequestMode;
import com.velvano.entity.User;

import roboguice.activity.RoboActivity;

/** The privacy settings activity **/
public class PrivacySettingsActivity extends RoboActivity  {
    /**
     * One progress dialog is created in onCreate and reused for every toggle: it is shown before
     * each request and dismissed in the callback.
     */
    ProgressDialog dialogP;
    private Switch switcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.privacy_settings_layout);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_privacy_settings);
        dialogP = new ProgressDialog(this);

        switcher = (Switch)findViewById(R.id.privacy_settings_switch);
        User user = HalloClientSession.currentSession().getSessionUser();
        // Checked whenever the stored mode is not the enum's first constant.
        switcher.setChecked(user.getConnectionRequestMode().ordinal() != 0);

        switcher.setOnCheckListener(new Switch.OnCheckListener() {
            public void onCheck(boolean checked) {
                // send API request
                ConnectionRequestMode mode;
                // Checked maps to PRIVATE and unchecked to PUBLIC; this is the requested value,
                // not yet the stored one.
                if (checked) {
                    mode = ConnectionRequestMode.PRIVATE;
                } else {
                    mode = ConnectionRequestMode.PUBLIC;
                }
                final HalloUsersSource source = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
                dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogP.show();
                dialogP.setMessage("Updating your settings");
                source.updateConnectionRequestMode(mode, new HalloClientCallback() {
                    protected void completed(boolean success, Object pResponse, Throwable error) 
                    {   
                        dialogP.dismiss();

                        if (success) {
                            // update user
                            User user = HalloClientSession.currentSession().getSessionUser();
                            // The response object is cast to the mode, so the server's reply, not
                            // the requested mode, becomes the session user's value.
                            user.setConnectionRequestMode((ConnectionRequestMode) pResponse);
                        } else {                                
                            User user = HalloClientSession.currentSession().getSessionUser();
                            // The session user was not changed, so this reverts the switch to the
                            // last confirmed mode; for example, a failed switch to private leaves
                            // a PUBLIC user unchecked again.
                            switcher.setChecked(user.getConnectionRequestMode().ordinal() != 0);
                            new AlertDialog.Builder(PrivacySettingsActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Server Error")
                            .setMessage("An unexpected error occurred. The Hallo team has been notified " +
                                    "and is looking into it.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                });              
            }
        });

    }
}
