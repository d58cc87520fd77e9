/*
 * A Runnable that passes a stored delay value and message to the logger of the shared Crashlytics
 * instance when it runs.
 */
package com.crashlytics.android;

final class LogMessageRunnable implements Runnable {
    private long delayMillis;
    private String message;

    LogMessageRunnable(long delayMillis, String message) {
        this.delayMillis = delayMillis;
        this.message = message;
    }

    @Override
    public final void run() {
        // Crashlytics.instance is read only when run() executes, so it must already be set at that
        // point.
        Crashlytics.instance.logger.log(this.delayMillis, this.message);
    }

}
