package com.velvano.android.contactmatching;

import android.content.Context;

import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.HalloUserPreferencesManager;
import com.velvano.android.social.HalloTwitterPartialFriendsFetcher;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.Friendship;
import twitter4j.Twitter;

/**
 * Throttles Twitter friend matching per session user. The next allowed run time, in epoch
 * milliseconds, is stored under "NextTwitterMatchingDate" in that user's preferences.
 */
public class HalloTwitterContactMatcher {
    
    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms (48 hours) between runs.
     */
    private static final Long NextMatchingDateTimeSpan = 48*60*60*1000l;
    private static final Long ErrorNextMatchingDateTimeSpan = 1*60*1000l;
    
    private HalloClientSession appSession;
    private Context appContext;
    private HalloUserPreferencesManager.HalloUserPreferences userPreferences;
    
    private Twitter twitterClient;
    
    public HalloTwitterContactMatcher(HalloClientSession session,Twitter twitterClient,Context context) {
        
        this.twitterClient = twitterClient;
        appSession = session;
        appContext = context;
        userPreferences = HalloUserPreferencesManager.getPreferences(session.getSessionUser(), context);
    }
    
    public boolean shouldMatch() {
        
        boolean result = true;
        
        if (userPreferences.has("NextTwitterMatchingDate")) {
            
            Long nextMatchingDateTicks = (Long)userPreferences.get("NextTwitterMatchingDate");
            Date nextMatchingDate = new Date(nextMatchingDateTicks);
            
            if (new Date().before(nextMatchingDate)) {
                result = false;
            }
        }
        
        return result;
    }
    
    public void match() {
        
        // Saved before the fetch starts, so shouldMatch returns false while the fetch is running.
        Date nextMatchingDate = new Date(new Date().getTime()+NextMatchingDateTimeSpan);
        
        userPreferences.put("NextTwitterMatchingDate", nextMatchingDate.getTime());
        
        HalloTwitterPartialFriendsFetcher twitterFetcher = new HalloTwitterPartialFriendsFetcher(this.twitterClient);
        
        twitterFetcher.fetch(new HalloTwitterPartialFriendsFetcher.Callback() {
            
            public void twitterFriendsAvailable(ArrayList<Friendship> friends) {
                
                ArrayList<Friendship> mutualFriendships = new ArrayList<Friendship>();
                
                for (Friendship twitterFriendship : friends) {
                    
                    //mutual friends have to be followed by and follow
                    if (twitterFriendship.isFollowedBy() && twitterFriendship.isFollowing()) {
                        mutualFriendships.add(twitterFriendship);
                    }
                }
                
                // The list may be empty; it is still sent for matching.
                matchTwitterFriendsOnHallo(mutualFriendships);
            }
            
            public void started() {}

            public void finished() {}

            public void failed(Exception ex) {
                
                // A fetch failure replaces the 48-hour date with one minute from now. This write
                // happens on the fetcher's calling thread, not posted to the main looper.
                Date nextMatchingDate = new Date(new Date().getTime()+ErrorNextMatchingDateTimeSpan);
                
                userPreferences.put("NextTwitterMatchingDate", nextMatchingDate.getTime());

                ex.printStackTrace();
            }
        });
    }
    
    private void matchTwitterFriendsOnHallo(ArrayList<Friendship> friendships) {
        
        final HalloUsersSource userSource = new HalloUsersSource(appSession, appContext);
        
        userSource.matchMyTwitterFriends(friendships, new HalloClientCallback() {
            
            protected void completed(boolean success, Object data, Throwable ex) {

                if (!success) {
                    
                    // A server-side matching failure also schedules the one-minute retry.
                    Date nextMatchingDate = new Date(new Date().getTime()+ErrorNextMatchingDateTimeSpan);
                    
                    userPreferences.put("NextTwitterMatchingDate", nextMatchingDate.getTime());
                }

                userSource.dispose();
            }
        });
    }
}
