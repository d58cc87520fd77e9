/*
 * When the user picks the always-send choice in the crash report dialog, this listener records a
 * persistent opt-in and then sends the pending reports. The flag is committed to the shared
 * preferences before the reports are passed to Crashlytics.sendReports, and the dialog is
 * dismissed last.
 */
package com.crashlytics.android;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Set;

final class AlwaysSendClickListener implements DialogInterface.OnClickListener {
    private Crashlytics crashlytics;
    private Set reports;

    AlwaysSendClickListener(Crashlytics instance, Set reports) {
        this.crashlytics = instance;
        this.reports = reports;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsLoader settingsLoader = this.crashlytics.settings;
        ContextWrapper context = Crashlytics.context;
        // commit() writes synchronously, so the opt-in is stored even if sending the reports fails
        // afterwards.
        SharedPreferences.Editor edit = Utils.getPreferences().edit();
        edit.putBoolean("always_send_reports_opt_in", true);
        edit.commit();

        this.crashlytics.sendReports(this.reports);

        dialog.dismiss();
    }
}
