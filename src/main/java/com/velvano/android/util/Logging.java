/*
 * Writes app log messages to android.util.Log under one fixed tag. The d methods always write. The
 * w, v, i and e methods first ask Log.isLoggable about the tag and level. When that is off they
 * return 0 without formatting; otherwise they return the value Log gives back.
 */
package com.velvano.android.util;

import android.util.Log;

public class Logging {
    public static final String LOG_TAG = "TAPVOX";

    /**
     * No String.format here, so a literal % is written as is; a call with only a message string
     * resolves to this overload, not the varargs one.
     */
    public static int d(String message) {
        return Log.d(LOG_TAG, message);
    }

    public static int d(String message, Object... args) {
        return Log.d(LOG_TAG, String.format(message, args));
    }

    public static int d(Throwable t, String message, Object... args) {
        return Log.d(LOG_TAG, String.format(message, args), t);
    }

    public static int w(String message, Object... args) {
        int out = 0;

        // Formatting happens only after this check, so a suppressed call never runs String.format,
        // while an enabled call throws on a bad pattern.
        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            out = Log.w(LOG_TAG, String.format(message, args));
        }

        return out;
    }

    public static int v(String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            out = Log.v(LOG_TAG, String.format(message, args));
        }

        return out;
    }

    public static int v(Throwable t, String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            out = Log.v(LOG_TAG, String.format(message, args), t);
        }

        return out;
    }

    public static int i(String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            out = Log.i(LOG_TAG, String.format(message, args));
        }

        return out;
    }

    public static int i(Throwable t, String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            out = Log.i(LOG_TAG, String.format(message, args), t);
        }

        return out;
    }

    public static int e(Throwable t, String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
            out = Log.e(LOG_TAG, String.format(message, args), t);
        }

        return out;
    }

    public static int e(String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
            out = Log.e(LOG_TAG, String.format(message, args));
        }

        return out;
    }

    /**
     * Logs only the throwable, with no message text.
     */
    public static int w(Throwable t) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            out = Log.w(LOG_TAG, t);
        }

        return out;
    }

    public static int w(Throwable t, String message, Object... args) {
        int out = 0;

        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            out = Log.w(LOG_TAG, String.format(message, args), t);
        }

        return out;
    }
}
