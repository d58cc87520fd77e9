/*
 * Every 210 seconds, on the main thread, runs Twitter contact matching when TwitterPoster reports
 * a logged-in account and the current HalloClientSession is valid. Each tick builds a new
 * HalloTwitterContactMatcher, and that matcher's shouldMatch decides whether match runs, so any
 * throttling lives in the matcher.
 */
package com.velvano.android.jobs;

import android.content.Context;

import com.velvano.android.client.HalloClientSession;
import com.velvano.android.contactmatching.HalloTwitterContactMatcher;
import com.velvano.android.share.TwitterPoster;

import twitter4j.Twitter;

public class HalloTwitterContactMatchingJob extends HalloBackgroundTask {
    private Context appContext;

    /**
     * 210000 ms, which is 3.5 minutes.
     */
    private static final Long SignificantTimeSpan = 210000L;

    public HalloTwitterContactMatchingJob(Context context) {
        super(SignificantTimeSpan);

        appContext = context;
    }

    @Override
    public void runTask() {
        HalloClientSession session = HalloClientSession.currentSession();

        if (TwitterPoster.verifyLoggedInTwitter() &&
                session.isValid()) {
            Twitter twitter = TwitterPoster.getTwitterObject();

            HalloTwitterContactMatcher twitterMatcher = new HalloTwitterContactMatcher(session, twitter, appContext);

            if (twitterMatcher.shouldMatch()) {
                twitterMatcher.match();
            }
        }

    }
}
