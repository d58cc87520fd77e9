/*
 * Every 210 seconds, on the main thread, runs Facebook contact matching when FacebookPoster
 * reports a logged-in account and the current HalloClientSession is valid. Each tick builds a new
 * HalloFacebookContactMatcher, and that matcher's own shouldMatch decides whether match runs, so
 * any throttling lives in the matcher.
 */
package com.velvano.android.jobs;

import android.content.Context;

import com.facebook.android.Facebook;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.contactmatching.HalloFacebookContactMatcher;
import com.velvano.android.share.FacebookPoster;

public class HalloFacebookContactMatchingJob extends HalloBackgroundTask {
    /**
     * 210000 ms, which is 3.5 minutes between checks.
     */
    private static final Long SignificantTimeSpan = 210000L;

    private Context appContext;

    public HalloFacebookContactMatchingJob(Context context) {
        super(SignificantTimeSpan);

        appContext = context;
    }

    @Override
    public void runTask() {
        HalloClientSession session = HalloClientSession.currentSession();

        if (FacebookPoster.verifyFacebookLoggedIn() &&
                session.isValid()) {

            Facebook facebook = FacebookPoster.getFacebookObject();

            HalloFacebookContactMatcher facebookMatcher = new HalloFacebookContactMatcher(session, facebook, appContext);

            if (facebookMatcher.shouldMatch()) {
                facebookMatcher.match();
            }
        }
    }
}
