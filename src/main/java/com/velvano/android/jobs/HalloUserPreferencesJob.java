/*
 * Calls HalloUserPreferencesManager.commit every 90 seconds (90000 ms), on the main thread,
 * through the inherited timer.
 */
package com.velvano.android.jobs;

import com.velvano.android.settings.HalloUserPreferencesManager;

public class HalloUserPreferencesJob extends HalloBackgroundTask {
    private static final Long SignificantTimeSpan = 90000L;

    public HalloUserPreferencesJob() {
        super(SignificantTimeSpan);
    }

    @Override
    public void runTask() {
        HalloUserPreferencesManager.commit();
    }
}
