/*
 * A background task that waits an optional number of seconds, then collects the stored crash
 * reports and passes them to Crashlytics for sending in the context of an activity. The delay
 * arrives as the first element of the Float array given to execute.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.Set;

final class ReportProcessingTask extends AsyncTask {
    private Crashlytics crashlytics;
    private Activity activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // The cast requires the array passed to execute to be a Float[]; a plain Object[] would
        // throw ClassCastException.
        return this.processReports((Float[]) params);
    }

    public ReportProcessingTask(Crashlytics crashlytics, Activity activity) {
        super();
        this.crashlytics = crashlytics;
        this.activity = activity;
    }

    /**
     * The value is in seconds: 1.5 becomes Thread.sleep(1500). An interrupt only logs a message,
     * and processing then continues without the rest of the wait.
     */
    private Void processReports(Float... sleepBeforeCheck) {
        Utils.logDebug("Starting report processing in " + sleepBeforeCheck[0] + " second(s)...");

        if (sleepBeforeCheck.length > 0) {
            try {
                Thread.sleep((long) (sleepBeforeCheck[0] * 1000));
            } catch (InterruptedException e) {
                Utils.logDebug("DetectAndSendCrashReportsTask interupted.");
            }
        }

        Set<CrashReport> reports = Crashlytics.findCrashReports();

        Crashlytics.sendReports(this.crashlytics, reports, this.activity);

        return null;
    }
}
