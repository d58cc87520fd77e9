/*
 * A background task that downloads the Crashlytics settings over HTTP and, if they allow crash
 * collection, starts the check-and-send of crash reports. onPreExecute runs on the thread that
 * calls execute and touches the Bluetooth adapter there first. doInBackground then delegates to
 * checkAndSend, which logs failures instead of throwing them. The result is always null.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class CrashReportCheckTask extends AsyncTask {
    private Crashlytics crashlytics;
    private Activity activity;
    /**
     * Passed unchanged to Crashlytics.checkAndSend together with the activity.
     */
    private float sendThreshold;

    CrashReportCheckTask(Crashlytics instance, Activity activity, float sendTreshold) {
        super();
        this.crashlytics = instance;
        this.activity = activity;
        this.sendThreshold = sendTreshold;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return this.checkAndSend();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // Force initialization of Bluetooth adapter here on thread that has
        // already had Looper.prepare() called.
        Utils.getBluetoothMacAddress();
    }

    /**
     * A failed or throwing settings load leaves loaded false, so the disabled message below is
     * logged in that case.
     */
    private Void checkAndSend() {
        boolean loaded = false;

        try {
            HttpParams httpParams = new BasicHttpParams();
            // Connect and socket-read timeouts are both 10000 ms, so one stalled settings request
            // ends after about 10 seconds per phase.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.setParams(httpParams);

            loaded = crashlytics.settings.loadSettings(httpClient);

            if (loaded) {
                // Settings can load fine yet turn collection off; then only the message in the
                // else branch is logged.
                if (crashlytics.settings.shouldCollectCrashReports()) {
                    crashlytics.checkAndSend(this.activity, this.sendThreshold);
                } else {
                    Utils.logDebug("Crash reporting disabled");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!loaded) {
            Utils.logDebug("Crash report collection disabled.");
        }

        return null;
    }
}
