/*
 * When the user chooses to send from the crash report dialog, this listener sends the pending
 * reports once and dismisses the dialog. Unlike the always-send listener, it stores no opt-in.
 */
package com.crashlytics.android;

import android.content.DialogInterface;

import java.util.Set;

final class SendReportsClickListener implements DialogInterface.OnClickListener {
    private Crashlytics crashlytics;
    private Set reports;

    SendReportsClickListener(Crashlytics instance, Set reports) {
        this.crashlytics = instance;
        this.reports = reports;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.crashlytics.sendReports(this.reports);
        dialog.dismiss();
    }

}
