/*
 * A background task that uploads a set of crash reports to the submission URL from the settings,
 * retrying until every report has been sent or deleted. submitReports resolves and checks the URL
 * and then runs the retry loop. sendReports makes one pass over the set and removes the reports
 * that went through. The set is mutated in place, so its owner sees it shrink.
 */
package com.crashlytics.android;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

final class ReportSenderTask extends AsyncTask {
    private Crashlytics crashlytics;
    private Set<CrashReport> reports;

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.submitReports();
    }

    public ReportSenderTask(Crashlytics crashlytics, Set reports) {
        super();
        this.crashlytics = crashlytics;
        this.reports = reports;
    }

    /**
     * Returns false if the URL cannot be read or parsed and true if it is null or empty. In that
     * empty case nothing is sent and the reports stay on disk.
     */
    private Boolean submitReports() {
        String urlString = null;
        try {
            urlString = crashlytics.settings.getCrashSubmissionUrl();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (urlString == null || urlString.equals("")) {
            return true;
        }

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Utils.logDebug("Crash submission URL is malformed, Aborting.");
            return false;
        }

        boolean result = false;

        // Attempt to send; if the attempt fails, wait a while and try again.
        int delayIndex = 0;
        // The loop only ends when sendReports reports an empty set, and the method then returns
        // true.
        while (!(result = sendReports(url))) {
            // The index is clamped to the last entry, so once the retries run past the end of
            // retryIntervals, every further wait reuses the last interval.
            long delay = Crashlytics.retryIntervals[Math.min(delayIndex, Crashlytics.retryIntervals.length - 1)];

            Utils.logDebug("Report submisson: scheduling delayed retry in " + delay + " seconds");
            long delayMillis = delay * 1000L;
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            delayIndex++;
        }

        return true;
    }

    /**
     * One pass over the reports: reports that are sent or skipped are deleted and collected, and
     * the first failed send stops the pass so the remaining reports wait for the next attempt.
     * Returns true only when no reports are left in the set.
     */
    private boolean sendReports(URL url) {
        HashSet successfulSends = new HashSet();
        try {
            Utils.logDebug("Attempting to send " + this.reports.size() + " report(s).");

            for (CrashReport report : this.reports) {
                // On an emulator with simulator collection disabled, reports are deleted without
                // being uploaded but still count as successful, so the retry loop ends.
                if (Utils.isEmulator() && !crashlytics.settings.shouldCollectOnSimulator()) {
                    successfulSends.add(report);
                    report.delete();
                } else {
                    boolean sent = report.send(url);

                    String sentResult = ((sent) ? "sent" : "NOT SENT") + " successfully";
                    Utils.logDebug("Report " + sentResult);

                    if (sent) {
                        report.delete();
                        successfulSends.add(report);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Utils.logDebug("Error occurred sending reports: " + e);
            e.printStackTrace();
        }

        // Reports are removed after the loop rather than during it, which avoids changing the set
        // while iterating over it; an exception part-way through still removes the reports that
        // already succeeded.
        this.reports.removeAll(successfulSends);

        return this.reports.isEmpty();
    }
}
