/*
 * A background task that waits a given number of milliseconds and then throws a runtime exception
 * through the CrashTest object, producing a crash off the main thread.
 */
package com.crashlytics.android;

import android.os.AsyncTask;

final class CrashTestTask extends AsyncTask {
    private CrashTest test;
    private long delayMillis;

    CrashTestTask(CrashTest test, long delayMillis) {
        super();
        this.test = test;
        this.delayMillis = delayMillis;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return this.sleepAndCrash();
    }

    private Void sleepAndCrash() {
        try {
            // If the sleep is interrupted, the wait is cut short, but the exception below is still
            // thrown.
            Thread.sleep(this.delayMillis);
        } catch (InterruptedException e) {
            // No biggie
        }
        test.throwRuntimeException("Background thread crash");
        return null;
    }
}
