/*
 * Uploads the device address book through HalloAddressBookContactsSource for contact matching, at
 * most once every fifteen minutes unless an event forces an earlier upload. The inherited timer
 * calls runTask every 90 seconds on the main thread, and runTask uploads only when the session is
 * valid and shouldRematch compares the current time with lastTimeMatched and allows it. A local
 * broadcast receiver clears lastTimeMatched when a contact joins or a session starts or ends, so
 * the next tick uploads again.
 */
package com.velvano.android.jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientNotifications;
import com.velvano.android.client.HalloClientSession;

import java.util.Date;

public class HalloAddressBookMatchingJob extends HalloBackgroundTask {
    /**
     * Timer period in milliseconds: 90000 ms, so one check every 90 seconds.
     */
    private static final Long SignificantTimeSpan = 90000L;

    /**
     * 1000 * 60 * 15 = 900000 ms, which is fifteen minutes between uploads.
     */
    private static final Long MatchingExpirationTimeSpan = 1000L * 60 * 15;

    /**
     * Null means nothing has been uploaded yet, or a reset was requested, and either way
     * shouldRematch returns true.
     */
    private Date lastTimeMatched = null;

    private Context appContext;

    public HalloAddressBookMatchingJob(Context context) {
        super(SignificantTimeSpan);

        appContext = context;

        IntentFilter filter = HalloClientNotifications.HALLO_INTENT_FILTER;

        LocalBroadcastManager.getInstance(context).registerReceiver(clientReceiver, filter);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, where runTask also runs, so clearing and
     * reading lastTimeMatched cannot interleave.
     */
    private BroadcastReceiver clientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldReset = false;

            if (intent.getAction().equals("com.velvano.notifications.HalloContactJoinedNotification")) {
                shouldReset = true;
            } else if (intent.getAction().equals("com.velvano.notifications.SessionEndedNotification")) {
                shouldReset = true;

            } else if (intent.getAction().equals("com.velvano.notifications.SessionStartedNotification")) {
                shouldReset = true;

            }

            if (shouldReset) {
                lastTimeMatched = null;
            }
        }
    };

    @Override
    public void runTask() {
        HalloClientSession session = HalloClientSession.currentSession();

        if (session.isValid() && shouldRematch()) {
            final HalloAddressBookContactsSource contactsSource = new HalloAddressBookContactsSource(session, appContext);

            contactsSource.sendAddressBook(new HalloClientCallback() {
                @Override
                protected void completed(boolean success, Object data, Throwable ex) {
                    contactsSource.dispose();
                }
            });
            // Set when the upload starts, not when its callback fires, so an upload that fails
            // still waits the full fifteen minutes unless a notification clears it.
            lastTimeMatched = new Date();
        }
    }

    // Should we re-match address book?
    private boolean shouldRematch() {
        // Example: after a match at time 0, a tick at 840000 ms gives a delta of 840000, which is
        // not above 900000, so it returns false; a delta of exactly 900000 also returns false.
        boolean shouldRematch = true;

        if (lastTimeMatched != null) {
            long delta = (new Date()).getTime() - lastTimeMatched.getTime();

            if (delta > MatchingExpirationTimeSpan) {
                shouldRematch = true;
            } else {
                shouldRematch = false;
            }
        }

        return shouldRematch;
    }


}
