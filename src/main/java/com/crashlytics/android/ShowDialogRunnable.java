/*
 * A Runnable that builds an AlertDialog from the stored builder and shows it when run. Showing a
 * dialog needs a Looper thread, so it is meant to be posted to the UI thread.
 */
package com.crashlytics.android;

import android.app.AlertDialog;

final class ShowDialogRunnable implements Runnable {
    private AlertDialog.Builder dialogBuilder;

    ShowDialogRunnable(Crashlytics instnace, AlertDialog.Builder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public final void run() {
        this.dialogBuilder.create().show();
    }
}
