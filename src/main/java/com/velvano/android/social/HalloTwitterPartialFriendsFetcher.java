/*
 * Looks up the signed-in account's relationship with each account it follows and hands the results
 * over in batches. fetch copies the access token onto the client from Settings. A background
 * thread then reads the followed ids and looks them up in chunks of up to 100, pausing between
 * chunks. Every Callback method is posted to the main looper, so the caller sees started, then the
 * batches, then finished, or failed wherever an exception stops the thread.
 */
package com.velvano.android.social;

import android.os.Handler;
import android.os.Looper;

import com.velvano.android.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.Twitter;

public class HalloTwitterPartialFriendsFetcher {
    /**
     * Only its OAuth access token is used; every request goes through the client taken from
     * Settings.
     */
    private Twitter twitterClient = null;

    /**
     * Batches already delivered stay delivered when failed follows, and finished never comes after
     * failed.
     */
    public interface Callback {
        void started();
        void twitterFriendsAvailable(ArrayList<Friendship> friendships);
        void finished();
        void failed(Exception ex);
    }

    public HalloTwitterPartialFriendsFetcher(Twitter twitter) {
        this.twitterClient = twitter;
    }

    public void fetch(final Callback callback) {
        try {
            final Settings settings = Settings.getInstance();
            final Twitter twitter = settings.getTwitterInstance();
            // Runs on the calling thread, so an exception here goes to the outer catch and reports
            // failed without started ever being posted.
            twitter.setOAuthAccessToken(twitterClient.getOAuthAccessToken());

            new Thread() {
                @Override
                public void run() {
                    try {
                        final ArrayList<Long> twitterIds = new ArrayList<Long>();
                        // Cursor -1 asks for the first page of followed ids; only that page is
                        // looked up.
                        IDs ids = twitter.getFriendsIDs(-1);

                        for (long id : ids.getIDs())
                            twitterIds.add(id);

                        // started is posted only after the ids arrive, so an error reading them
                        // yields failed alone.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                callback.started();
                            }
                        });

                        // if follows less than 100, only do one call, otherwise, loop through in chunks of 100
                        while (twitterIds.size() > 0) {
                            int size = 0;

                            // The chunk size is the smaller of the remaining count and 100; 250
                            // ids give chunks of 100, 100 and 50, so three batches.
                            if(twitterIds.size() >= 100) {
                                size = 100;
                            } else {
                                size = twitterIds.size();
                            }

                            List<Long> whittledFriends = twitterIds.subList(0, size);

                            if(whittledFriends.size() > 0) {
                                // copy into a long array
                                long[] longIds = new long[whittledFriends.size()];

                                for (int i = 0; i < whittledFriends.size(); i++) {
                                    longIds[i] = whittledFriends.get(i);
                                }

                                // A new list for each chunk, so each posted batch is its own list
                                // the callback can keep.
                                final ArrayList<Friendship> finalFriends = new ArrayList<Friendship>(twitter.lookupFriendships(longIds));

                                /**
                                 * Chunk looked up. Create a runnable for the callback, and post it to the handler of the ui thread.
                                 */
                                Handler handler2 = new Handler(Looper.getMainLooper());
                                handler2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.twitterFriendsAvailable(finalFriends);
                                    }
                                });
                            }

                            // Clearing the subList view removes these ids from the front of
                            // twitterIds, which is what lets the loop end.
                            whittledFriends.clear();

                            // lets not look up too fast
                            sleep(750);
                        }

                        // The loop also sleeps 750 ms after the last chunk, so 250 ids spend about
                        // 2.25 s sleeping before finished.
                        Handler handler3 = new Handler(Looper.getMainLooper());
                        handler3.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.finished();
                            }
                        });
                    } catch (final Exception ex) {
                        /**
                         * Failed. Create a runnable for the callback, and post it to the handler of the ui thread.
                         */
                        Handler handler = new Handler(Looper.getMainLooper());
                        // A failure on a later lookup comes after the batches already posted,
                        // because all posts go through the main looper in order.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.failed(ex);
                            }
                        });
                    }
                }
            }.start();
        } catch (final Exception ex) {
            /**
             * Failed. Create a runnable for the callback, and post it to the handler of the ui thread.
             */
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.failed(ex);
                }
            });
        }
    }
}
