package com.velvano.android.social;

import android.os.Handler;
import android.os.Looper;

import com.velvano.android.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.Twitter;

/**
 * Looks up friendship data for every followed account on a worker thread and reports the whole
 * result once, on the main thread.
 */
public class HalloTwitterFriendsInfoFetcher {
    private Twitter twitterClient = null;

    public abstract static class Callback {
        protected abstract void completed(boolean success, List<Friendship> friendships, Exception ex);
    }

    public HalloTwitterFriendsInfoFetcher(Twitter twitter) {
        this.twitterClient = twitter;
    }

    /**
     * The callback runs on the main looper. Success gets the full list and a null exception.
     * Failure gets a null list and the exception, whether setup or a lookup threw.
     */
    public void fetch(final Callback callback) {
        try {
            final Settings settings = Settings.getInstance();
            // The worker uses its own client built from the passed client's access token and the
            // configured consumer key and secret.
            final Twitter twitter = settings.getTwitterInstance();
            twitter.setOAuthAccessToken(twitterClient.getOAuthAccessToken());

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Cursor -1 requests the first page of IDs, and no later cursor is
                        // requested here. An empty page skips the loop and reports success with an
                        // empty list.
                        IDs ids = twitter.getFriendsIDs(-1);

                        ArrayList<Long> friendsIds = new ArrayList<Long>();
                        final ArrayList<Friendship> finalFrienshipList = new ArrayList<Friendship>();

                        for (long id : ids.getIDs()) {
                            friendsIds.add(id);
                        }

                        // if follows less than 100, only do one call, otherwise, loop through in chunks of 100
                        while (friendsIds.size() > 0) {
                            int size = 0;

                            if(friendsIds.size() >= 100) {
                                size = 100;
                            } else {
                                size = friendsIds.size();
                            }

                            // This is a view over friendsIds, so it is used only before the
                            // removals below change that list.
                            List<Long> whittledFriends = friendsIds.subList(0, size);

                            if (whittledFriends.size() > 0) {
                                // copy into a long array
                                long[] longIds = new long[whittledFriends.size()];

                                for (int i = 0; i < whittledFriends.size(); i++) {
                                    longIds[i] = whittledFriends.get(i);
                                }

                                List<Friendship> friendships = twitter.lookupFriendships(longIds);

                                finalFrienshipList.addAll(friendships);
                            }

                            // remove all of the stuff we've already looked up
                            for (int i = 0; i < size; i++) {
                                // Removing index 0 size times drops exactly the batch just looked
                                // up, so the loop advances and ends.
                                friendsIds.remove(0);
                            }

                            // lets not look up too fast
                            sleep(750);
                        }

                        /**
                         * Finished. Create a runnable for the callback, and post it to the handler of the ui thread.
                         */
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The results are handed over only after every batch is done. An exception
                        // in any batch, or an interrupted sleep, discards what was already
                        // gathered.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.completed(true, finalFrienshipList, null);
                            }
                        });
                    }
                    catch (final Exception ex) {
                        /**
                         * Failed. Create a runnable for the callback, and post it to the handler of the ui thread.
                         */
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.completed(false, null, ex);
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
                    callback.completed(false, null, ex);
                }
            });
        }
    }
}
