package com.crashlytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velvano.android.StubServer;
import com.velvano.stub.CrashlyticsRoutes;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Crash reports left by an earlier run, found and handled as SplashActivity starts crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
    private static final String KEY = "YOUR_CRASHLYTICS_API_KEY";

    private CrashlyticsRoutes service;
    private Activity activity;

    @Before
    public void setUp() {
        service = CrashlyticsRoutes.of(StubServer.pointSettings());
        service.reports.clear();
        service.settings.put("enable_interactive_prompt", false);
        Crashlytics.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // An earlier process died of this exception; its handler wrote the report.
    private void crashInEarlierRun(String message) {
        new CrashlyticsUncaughtExceptionHandler(new Crashlytics(KEY, activity), null)
                .uncaughtException(Thread.currentThread(), new IllegalStateException(message));
        assertEquals(1, Crashlytics.findCrashReports().size());
    }

    private AlertDialog promptOnStart() {
        service.settings.put("enable_interactive_prompt", true);
        crashInEarlierRun("boom");
        Crashlytics.startWithAPIKey(KEY, activity);
        StubServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reportFoundOnStartIsSent() {
        crashInEarlierRun("boom in the earlier run");
        Crashlytics.startWithAPIKey(KEY, activity);
        StubServer.idleUntil(() -> service.reports.size() == 1 && Crashlytics.findCrashReports().isEmpty(), 20000);

        CrashlyticsRoutes.Report report = service.reports.get(0);
        assertEquals("com.velvano.android", report.app);
        assertTrue(new String(report.file, StandardCharsets.ISO_8859_1).contains("boom in the earlier run"));
        assertEquals(report.identifier + ".cls", report.fileName);
        // The first contact registered the app with its name and icons.
        assertEquals("Hallo", service.apps.get("com.velvano.android").name);
        assertEquals(3, service.apps.get("com.velvano.android").icons.size());
    }

    @Test
    public void reportIsSentWhenSettingsHaveNoCacheDuration() {
        Object duration = service.settings.remove("cache_duration");
        try {
            // The first start registers the app; the next one gets its settings as "activated".
            crashInEarlierRun("boom");
            Crashlytics.startWithAPIKey(KEY, activity);
            StubServer.idleUntil(() -> service.reports.size() == 1 && Crashlytics.findCrashReports().isEmpty(), 20000);

            Crashlytics.instance = null;
            crashInEarlierRun("boom without a cache duration");
            Crashlytics.startWithAPIKey(KEY, activity);
            StubServer.idleUntil(() -> service.reports.size() == 2, 20000);
            assertTrue(new String(service.reports.get(1).file, StandardCharsets.ISO_8859_1).contains("boom without a cache duration"));
        } finally {
            service.settings.put("cache_duration", duration);
        }
    }

    @Test
    public void dontSendDeletesTheReports() {
        AlertDialog prompt = promptOnStart();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Crashlytics.findCrashReports().isEmpty());
        assertTrue(service.reports.isEmpty());
    }

    @Test
    public void alwaysSendSendsAndIsNotAskedAgain() {
        AlertDialog prompt = promptOnStart();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StubServer.idleUntil(() -> service.reports.size() == 1 && Crashlytics.findCrashReports().isEmpty(), 20000);

        // The next run sends its report without asking.
        Crashlytics.instance = null;
        crashInEarlierRun("boom again");
        Crashlytics.startWithAPIKey(KEY, activity);
        StubServer.idleUntil(() -> service.reports.size() == 2, 20000);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(new String(service.reports.get(1).file, StandardCharsets.ISO_8859_1).contains("boom again"));
    }
}
