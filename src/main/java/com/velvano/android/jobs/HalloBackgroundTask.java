/*
 * Runs a subclass's runTask on the main thread at a fixed period. Every instance shares one
 * single-thread ScheduledThreadPoolExecutor, created on first use. Its timer thread only posts
 * runTask to the main Looper, so task bodies never run on the pool. The first run comes one full
 * period after construction, not at once.
 */
package com.velvano.android.jobs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HalloBackgroundTask {
    static protected ScheduledThreadPoolExecutor threadPoolExecutor = null;

    private static ScheduledThreadPoolExecutor getExecutor() {
        if (threadPoolExecutor == null) {
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        }
        return threadPoolExecutor;
    }

    public HalloBackgroundTask(Long periodTime) {
        getExecutor().scheduleAtFixedRate(new java.lang.Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        runTask();
                    }
                });
            }
        }, periodTime, periodTime, TimeUnit.MILLISECONDS);
    }

    public void runTask() {

    }
}
