/*
 * When the user chooses to delete reports from the dialog, this listener deletes each pending
 * crash report and then dismisses the dialog.
 */
package com.crashlytics.android;

import android.content.DialogInterface;

import java.util.Set;

final class DeleteReportsClickListener implements DialogInterface.OnClickListener {
    private Set reports;

    DeleteReportsClickListener(Crashlytics instance, Set reports) {
        this.reports = reports;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The raw Set is cast to Set<CrashReport>, so each element must be a CrashReport or the
        // loop throws ClassCastException.
        for (CrashReport report : (Set<CrashReport>) this.reports) {
            report.delete();
        }

        dialog.dismiss();
    }
}
