package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velvano.android.settings.Settings;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Entry point of crash reporting. Starting it installs the handler that writes a .cls report for
 * each uncaught exception, then loads the settings in the background and sends the reports that
 * earlier runs left, asking the user first when the settings enable the prompt.
 */
public final class Crashlytics {
    // The application context.
    static ContextWrapper context;
    static boolean debug = false;
    // When set, settings are always fetched and never cached.
    static boolean skipSettingsCache = false;
    // Application name, posted with the app data.
    static String appName;
    static Crashlytics instance;
    // Seconds between send attempts; the last one repeats.
    static long[] retryIntervals = {5, 15, 60, 300, 900};

    // Seconds to wait after start before looking for reports.
    private static final float SEND_THRESHOLD = 1.0f;

    final SettingsLoader settings;
    final CrashLogger logger = new CrashLogger();

    Crashlytics(String apiKey, Context ctx) {
        context = (ContextWrapper) ctx.getApplicationContext();
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String packageName = context.getPackageName();
        String versionCode = "";
        String versionName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = Integer.toString(info.versionCode);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logError("Could not read the package version", e);
        }
        crashDir().mkdirs();
        this.settings = new SettingsLoader(apiKey, packageName, versionCode, versionName);
    }

    /**
     * Only the first call in a process starts reporting.
     */
    public static void startWithAPIKey(String apiKey, Context ctx) {
        if (instance != null) {
            Utils.logDebug("Crashlytics already started");
            return;
        }
        instance = new Crashlytics(apiKey, ctx);
        Thread.setDefaultUncaughtExceptionHandler(new CrashlyticsUncaughtExceptionHandler(instance, Thread.getDefaultUncaughtExceptionHandler()));
        new CrashReportCheckTask(instance, ctx instanceof Activity ? (Activity) ctx : null, SEND_THRESHOLD).execute();
    }

    /**
     * Base address of the crash reporting API: the "crashlytics" folder under the root of the
     * API server.
     */
    static String apiBaseUrl() {
        return Settings.getInstance().getAPIUrl().replaceFirst("/api/?$", "") + "/crashlytics";
    }

    // Where reports and the settings cache are kept.
    static File crashDir() {
        return new File(context.getFilesDir(), "com.crashlytics.sdk.android");
    }

    final void checkAndSend(Activity activity, float sendThreshold) {
        // ReportProcessingTask reads its parameters as a Float[].
        new ReportProcessingTask(this, activity).execute(new Float[]{sendThreshold});
    }

    final void sendReports(Set reports) {
        new ReportSenderTask(this, reports).execute();
    }

    static Set<CrashReport> findCrashReports() {
        Set<CrashReport> reports = new HashSet<CrashReport>();
        File[] files = crashDir().listFiles(new ClsFileFilter());
        if (files != null) {
            for (File file : files) {
                reports.add(new CrashReport(file));
            }
        }
        Utils.logDebug("Found " + reports.size() + " crash report(s)");
        return reports;
    }

    /**
     * Sends the reports at once, or, when the settings ask for a prompt and the user has not
     * chosen to always send, asks first with Send, Always Send and Don't Send.
     */
    static void sendReports(Crashlytics crashlytics, Set<CrashReport> reports, Activity activity) {
        if (reports.isEmpty()) {
            return;
        }
        SettingsLoader settings = crashlytics.settings;
        if (settings.shouldShowInteractivePrompt(context)) {
            if (activity == null) {
                // No screen to ask on; the reports stay on disk for a later start.
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(settings.getPromptTitle())
                    .setMessage(settings.getPromptMessage())
                    .setPositiveButton(settings.getSendButtonTitle(), new SendReportsClickListener(crashlytics, reports));
            if (settings.shouldShowAlwaysSendButton()) {
                builder.setNeutralButton(settings.getAlwaysSendButtonTitle(), new AlwaysSendClickListener(crashlytics, reports));
            }
            if (settings.shouldShowCancelButton()) {
                builder.setNegativeButton(settings.getCancelButtonTitle(), new DeleteReportsClickListener(crashlytics, reports));
            }
            activity.runOnUiThread(new ShowDialogRunnable(crashlytics, builder));
        } else {
            crashlytics.sendReports(reports);
        }
    }
}
