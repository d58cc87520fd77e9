package com.velvano.android.contactmatching;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.HalloUserPreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Throttles Facebook friend matching per session user. The next allowed run time, in milliseconds
 * since the epoch, is stored under "NextFacebookMatchingDate" in that user's preferences.
 */
public class HalloFacebookContactMatcher {
    
    /**
     * Wait after a run has started: 12 * 60 * 60 * 1000 = 43,200,000 ms (12 hours). The l suffix
     * makes the product a long.
     */
    private static final Long NextMatchingDateTimeSpan = 12*60*60*1000l;
    /**
     * Wait after any failure: 60,000 ms (one minute). This replaces the 12-hour date so a retry
     * comes soon.
     */
    private static final Long ErrorNextMatchingDateTimeSpan = 1*60*1000l;
    
    private HalloClientSession appSession;
    private Context appContext;
    private HalloUserPreferencesManager.HalloUserPreferences userPreferences;
    
    private Facebook facebook;
    
    public HalloFacebookContactMatcher(HalloClientSession session,Facebook facebook,Context context) {
        
        appSession = session;
        appContext = context;
        this.facebook = facebook;
        userPreferences = HalloUserPreferencesManager.getPreferences(session.getSessionUser(), context);
    }
    
    /**
     * Returns true when no date is stored or the current time has reached the stored date. Returns
     * false only while now is strictly before it.
     */
    public boolean shouldMatch() {
        
        boolean result = true;
        
        if (userPreferences.has("NextFacebookMatchingDate")) {
            
            // The stored value is written by getTime() in this class, so reading it back as a Long
            // matches what was put.
            Long nextMatchingDateTicks = (Long)userPreferences.get("NextFacebookMatchingDate");
            Date nextMatchingDate = new Date(nextMatchingDateTicks);
            
            if (new Date().before(nextMatchingDate)) {
                result = false;
            }
        }
        
        return result;
    }
    
    public void match() {
        
        // The next date is saved before the request is sent. Calls to shouldMatch while the
        // request is in flight therefore return false. Failure paths later pull the date back to
        // one minute from now.
        Date nextMatchingDate = new Date(new Date().getTime()+NextMatchingDateTimeSpan);
        
        userPreferences.put("NextFacebookMatchingDate", nextMatchingDate.getTime());
        
        //make request for friends
        AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
        
        Bundle params = new Bundle();
        // Asks for up to 5000 friends. Only the "data" array of this single response is used.
        params.putString("limit", "5000");
        
        runner.request("me/friends", params, new AsyncFacebookRunner.RequestListener() {
            
            public void onMalformedURLException(final MalformedURLException e, Object state) {
                
                setNextFacebookMatchDateOnError();
            }
            
            public void onIOException(final IOException e, Object state) {
                
                setNextFacebookMatchDateOnError();
            }
            
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                
                setNextFacebookMatchDateOnError();
            }
            
            public void onFacebookError(FacebookError e, Object state) {
                
                setNextFacebookMatchDateOnError();
            }
            
            public void onComplete(final String jsonString, Object state) {
                
                // Parsing and matching are posted to the main looper, so they start on the main
                // thread whatever thread the listener is called on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        try {
                            
                            final JSONObject jsonResult = new JSONObject(jsonString);
                            JSONArray friends = jsonResult.getJSONArray("data");

                            final HalloUsersSource usersSource = new HalloUsersSource(appSession, appContext);
                            
                            usersSource.matchMyFacebookFriends(friends, new HalloClientCallback() {

                                protected void completed(boolean success, Object data, Throwable ex) {

                                    if (!success) {
                                        setNextFacebookMatchDateOnError();
                                    }

                                    // The users source is disposed on both success and failure.
                                    usersSource.dispose();
                                }
                            });
                        } catch(Exception e) {
                            
                            // An unparseable body or a missing "data" array lands here and
                            // schedules the one-minute retry.
                            setNextFacebookMatchDateOnError();
                        }
                    }
                });
            }
        });
    }
    
    private void setNextFacebookMatchDateOnError() {
        
        // Posted to the main looper so error writes to the preferences happen on the same thread
        // as the onComplete path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            
            @Override
            public void run() {
                
                Date nextMatchingDate = new Date(new Date().getTime()+ErrorNextMatchingDateTimeSpan);
                
                userPreferences.put("NextFacebookMatchingDate", nextMatchingDate.getTime());
            }
        });
    }
}
