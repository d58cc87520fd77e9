/*
 * Shows an About screen with the installed app's version name, and links that open the privacy
 * policy and terms of service URLs from Settings in the in-app web activity.
 */
package com.velvano.android.activities.settings;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvano.android.R;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.activities.HalloCommonWebActivity;
import com.velvano.android.settings.Settings;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class HalloAboutActivity extends RoboActivity {

    /**
     * RoboGuice injects this view once the content view is set, so it is used only after
     * setContentView.
     */
    @InjectView(R.id.about_version_number)
    private TextView versionNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about_hallo_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_default_nobuttons);
		((TextView)findViewById(android.R.id.title)).setText("About Hallo");
        // Any failure reading the package info shows "N/A" instead of a version.
        try {
        PackageInfo pinfo =  TapVoxApplication.getInstance().getPackageManager().getPackageInfo(TapVoxApplication.getInstance().getPackageName(), 0);
        versionNumber.setText(pinfo.versionName);
        } catch (Exception e) {
            versionNumber.setText("N/A");
        }
		findViewById(R.id.about_hallo_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HalloCommonWebActivity.launch(Settings.getInstance().getPrivacyPolicyURL(), HalloAboutActivity.this);
			}
		});
		findViewById(R.id.about_hallo_terms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HalloCommonWebActivity.launch(Settings.getInstance().getTermsOfServiceURL(), HalloAboutActivity.this);
			}
		});
	}
}
