package com.crashlytics.android;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Writes a .cls report for an uncaught exception, then hands the exception to the handler that was
 * installed before.
 */
final class CrashlyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Crashlytics crashlytics;
    private final Thread.UncaughtExceptionHandler previous;

    CrashlyticsUncaughtExceptionHandler(Crashlytics crashlytics, Thread.UncaughtExceptionHandler previous) {
        this.crashlytics = crashlytics;
        this.previous = previous;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            File report = writeReport(thread, ex);
            Utils.logDebug("Crash report written to " + report);
        } catch (Exception e) {
            Utils.logError("Could not write crash report", e);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Fields: 1 time in seconds, 2 OS version, 3 device name, 4 thread name, 5 each exception of
     * the cause chain up to the settings' depth, 6 the latest log messages.
     */
    private File writeReport(Thread thread, Throwable ex) throws IOException {
        File file = new File(Crashlytics.crashDir(), UUID.randomUUID().toString().replace("-", "") + ".cls");
        FileOutputStream stream = new FileOutputStream(file);
        try {
            CodedOutputStream out = new CodedOutputStream(stream);
            out.writeUInt64(1, System.currentTimeMillis() / 1000);
            out.writeString(2, Build.VERSION.RELEASE);
            out.writeString(3, Utils.getDeviceName());
            out.writeString(4, thread.getName());
            int depth = crashlytics.settings.getMaxChainedExceptionDepth();
            for (Throwable t = ex; t != null && depth > 0; t = t.getCause(), depth--) {
                out.writeBytes(5, exceptionBytes(t));
            }
            for (String message : crashlytics.logger.getMessages()) {
                out.writeString(6, message);
            }
            out.flush();
        } finally {
            stream.close();
        }
        return file;
    }

    // Fields: 1 class, 2 message, 3 each stack frame.
    private static byte[] exceptionBytes(Throwable t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = new CodedOutputStream(bytes);
        out.writeString(1, t.getClass().getName());
        if (t.getMessage() != null) {
            out.writeString(2, t.getMessage());
        }
        for (StackTraceElement frame : t.getStackTrace()) {
            out.writeString(3, frame.toString());
        }
        out.flush();
        return bytes.toByteArray();
    }
}
