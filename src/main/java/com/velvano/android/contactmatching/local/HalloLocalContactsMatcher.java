package com.velvano.android.contactmatching.local;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvano.android.client.HalloAddressBookContactsSource;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.share.TwitterPoster;
import com.velvano.android.social.HalloTwitterPartialFriendsFetcher;
import com.velvano.entity.Contact;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Friendship;
import twitter4j.Twitter;

/**
 * Matches address book contacts that have a phone number against Facebook and Twitter friends by
 * full name, ignoring case. It also uploads the address book on each run.
 */
public class HalloLocalContactsMatcher {

    /**
     * Minimum gap between runs: 15 * 60 * 1000 = 900,000 ms (15 minutes).
     */
    private static final Long NextMatchDateTimeSpan = 15 * 60 * 1000l;
    /**
     * Static, so the throttle is shared by every instance. A reset() on one instance clears it for
     * all of them.
     */
    private static Date lastMatchDate = null;

    private Callback matcherCallback;
    private HalloAddressBookContactsSource contactsSource;
    private Twitter twitterClient;
    private Facebook facebookClient;

    public HalloLocalContactsMatcher(HalloClientSession session, Twitter twitterClient,
            Facebook facebook, Context applicationContext) {

        contactsSource = new HalloAddressBookContactsSource(session, applicationContext);

        this.twitterClient = twitterClient;
        this.facebookClient = facebook;
    }

    public void setCallback(Callback callback) {

        matcherCallback = callback;
    }

    public Callback getCallback() {

        return matcherCallback;
    }

    /**
     * After a reset, the next shouldMatch returns true. Failure paths call this so a retry is not
     * held back for 15 minutes.
     */
    public void reset() {
        lastMatchDate = null;
    }

    public boolean shouldMatch() {

        boolean shouldMatch = true;

        if (lastMatchDate != null) {

            // The comparison is strict: exactly 900,000 ms after the last run still returns false.
            if ((new Date().getTime() - lastMatchDate.getTime()) > NextMatchDateTimeSpan) {
                shouldMatch = true;
            } else {
                shouldMatch = false;
            }
        }

        return shouldMatch;
    }

    public void match() {

        // Set before loading starts so overlapping calls within 15 minutes are suppressed.
        lastMatchDate = new Date();

        contactsSource.loadLocalAddressBookContacts(new HalloClientCallback() {

            protected void completed(boolean success, Object data, Throwable ex) {

                @SuppressWarnings("unchecked")
                ArrayList<Contact> localContacts = (ArrayList<Contact>) data;

                ArrayList<Contact> filteredContacts = new ArrayList<Contact>();

                for (Contact contact : localContacts) {

                    if (contact.getPhoneNumber() != null) {

                        filteredContacts.add(contact);
                    }
                }

                // Keyed by the upper-cased name. "Ann Lee" and "ANN LEE" share the key "ANN LEE",
                // and only the contact put last is kept.
                final Hashtable<String, Contact> contactNameMap = new Hashtable<String, Contact>();

                for (Contact contact : filteredContacts) {

                    String fullNameKey = contact.getName().toUpperCase();

                    contactNameMap.put(fullNameKey, contact);
                }

                // Facebook and Twitter both read and remove from the same map. A name matched by
                // whichever response is processed first is not reported by the other. The callback
                // can receive one contactsAvailable call per service.
                if (facebookClient.isSessionValid()) {

                    // get Facebook friends
                    AsyncFacebookRunner runner = new AsyncFacebookRunner(facebookClient);

                    Bundle b = new Bundle();
                    b.putString("limit", "5000");

                    runner.request("me/friends", b, new AsyncFacebookRunner.RequestListener() {

                        public void onMalformedURLException(final MalformedURLException e,
                                Object state) {

                            // These errors reach the callback on the main thread without reset(),
                            // so the 15-minute throttle stays in place.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    handleFacebookException(e);
                                }
                            });
                        }

                        public void onIOException(final IOException e, Object state) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    handleFacebookException(e);
                                }
                            });
                        }

                        public void onFileNotFoundException(FileNotFoundException e, Object state) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    handleFacebookException(e);
                                }
                            });
                        }

                        public void onFacebookError(FacebookError e, Object state) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    // The FacebookError is passed on as the cause of a new
                                    // Exception.
                                    handleFacebookException(new Exception(e));
                                }
                            });
                        }

                        public void onComplete(final String jsonResultString, Object state) {

                            try {

                                final JSONObject jsonResult = new JSONObject(jsonResultString);

                                JSONArray friends = jsonResult.getJSONArray("data");

                                final ArrayList<Contact> finalFBContacts = new ArrayList<Contact>();

                                // Each friend has its own try, so one entry without a "name" is
                                // skipped and the rest are still matched.
                                for (int i = 0; i < friends.length(); i++) {

                                    try {

                                        JSONObject friend = friends.getJSONObject(i);
                                        String friendName = friend.getString("name").toUpperCase();
                                        if (contactNameMap.containsKey(friendName)) {
                                            final Contact contact = contactNameMap.get(friendName);
                                            // The id is optional. The contact is still reported
                                            // without a Facebook id.
                                            if (friend.has("id")) {
                                                contact.setFacebookId(friend.getLong("id"));
                                            }
                                            finalFBContacts.add(contact);
                                            // Removed so a later friend with the same name, or the
                                            // Twitter pass, cannot match this contact again.
                                            contactNameMap.remove(friendName);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Parsing runs on the listener's thread; only the callback is
                                // posted to the main thread. An empty list is delivered when no
                                // name matches.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {

                                        getCallback().contactsAvailable(finalFBContacts);
                                    }
                                });
                            } catch (final Exception ex) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {

                                        // A malformed response clears the throttle before
                                        // reporting the failure.
                                        reset();
                                        getCallback().contactsFailedToMatch(ex);
                                    }
                                });

                            }
                        }
                    });
                }

                if (TwitterPoster.verifyLoggedInTwitter()){

                    final HalloTwitterPartialFriendsFetcher twitterFetcher = new HalloTwitterPartialFriendsFetcher(
                            twitterClient);

                    twitterFetcher.fetch(new HalloTwitterPartialFriendsFetcher.Callback() {

                        public void twitterFriendsAvailable(ArrayList<Friendship> friends) {

                            ArrayList<Contact> finalContacts = new ArrayList<Contact>();

                            for (Friendship friendship : friends) {
                                // Friendships without a name are skipped, since there is nothing
                                // to compare against the map.
                                if (friendship.getName() != null) {

                                    String friendName = friendship.getName().toUpperCase();

                                    if (contactNameMap.containsKey(friendName)) {

                                        Contact contact = contactNameMap.get(friendName);

                                        contact.setTwitterId(friendship.getId());
                                        contact.setTwitterScreenName(friendship.getScreenName());
                                        finalContacts.add(contact);
                                        contactNameMap.remove(friendName);
                                    }
                                }
                            }

                            // Called on whatever thread the fetcher uses, not posted to the main
                            // looper. The list is empty when no names match.
                            getCallback().contactsAvailable(finalContacts);
                        }

                        public void started() {
                        }

                        public void finished() {
                        }

                        public void failed(Exception ex) {

                            reset();
                            getCallback().contactsFailedToMatch(ex);
                        }
                    });
                }
            }
        });

        // Upload starts right after the load request, without waiting for matching. Its result is
        // ignored.
        contactsSource.sendAddressBook(new HalloClientCallback() {

            protected void completed(boolean success, Object data, Throwable ex) {

            }
        });
    }

    private void handleFacebookException(Exception ex) {

        getCallback().contactsFailedToMatch(ex);
    }



    /**
     * Receives results from each service separately. Either method may be called more than once
     * per match() run.
     */
    public interface Callback {

        public void contactsAvailable(ArrayList<Contact> contacts);

        public void contactsFailedToMatch(Exception ex);
    }
}
