/*
 * Posts status updates to Twitter for the session user, following the same pattern as the Facebook
 * poster. verifyLoggedInTwitter gates every post by requiring a stored access secret and a session
 * user with a valid Twitter id. Each post takes the Twitter instance from settings, sets the
 * stored OAuth token and secret, and may shorten a URL through Bitly before calling updateStatus.
 * A TwitterException from the update is ignored, while a shortening error propagates to the
 * caller.
 */
package com.velvano.android.share;

import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.Url;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterPoster {
    
  /**
   * Shared settings reference, reassigned from Settings.getInstance() at the start of each method.
   */
  private static Settings set = null;
  
  /**
   * True only when the stored access secret is non-null and not equal, ignoring case, to
   * "TwitSecret", and a session user exists with a Twitter id other than User.InvalidTwitterId.
   * The access token itself is not checked here.
   */
  public static boolean verifyLoggedInTwitter() {
    set = Settings.getInstance();
    boolean isLoggedIn = false;
        
    String secret =  set.getTwitterAccessSecret();
    if (secret != null && (! secret.equalsIgnoreCase("TwitSecret"))) {
      User currentUser = HalloClientSession.currentSession().getSessionUser();
      if (currentUser != null) {
        if (currentUser.getTwitterId() != User.InvalidTwitterId) {
          isLoggedIn = true;
        }
      }
    }
        
    return isLoggedIn;
  }
  
  /**
   * Both branches return the instance that settings supplies; the stored token and secret are
   * applied to it only when the login check passes.
   */
  public static Twitter getTwitterObject() {
    set = Settings.getInstance();
    Twitter twitter;
        
    if (verifyLoggedInTwitter()) {
      twitter = set.getTwitterInstance();
      twitter.setOAuthAccessToken(new AccessToken(set.getTwitterAccessToken(), set.getTwitterAccessSecret()));
    }
    else {
      //Not logged in
      twitter = set.getTwitterInstance();
    }
    return twitter;
  }
    
  /**
   * Tweets body, " - " and the short link of newRecording; for example "Hi" with short link S
   * gives "Hi - S". No length check is made before updateStatus.
   */
  public static void postPublicTwitterLinkMessage(String body, String newRecording) {
    set = Settings.getInstance();
    if (verifyLoggedInTwitter()) {
      Twitter twitter = set.getTwitterInstance();
      twitter.setOAuthAccessToken(new AccessToken(set.getTwitterAccessToken(), set.getTwitterAccessSecret()));
                
      Url shortUrl = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten(newRecording));
        
      try {
        twitter.updateStatus(body + " - " + shortUrl.getShortUrl());
      } catch (TwitterException e) {
        //IGNORE
      }
    }
  }
  
  /**
   * Tweets body as given with no shortening step, so only the update call can fail, and that
   * failure is ignored.
   */
  public static void postPublicTwitterMessage(String body) {
    set = Settings.getInstance();
    if (verifyLoggedInTwitter()) {
      Twitter twitter = set.getTwitterInstance();
      twitter.setOAuthAccessToken(new AccessToken(set.getTwitterAccessToken(), set.getTwitterAccessSecret()));
            
      try{
        twitter.updateStatus(body);
      }
      catch(TwitterException e) {
        //IGNORE EXCEPTION ON POSTING 
      }
    }
  }
    
  /**
   * Builds the same per-message page URL as the Facebook variant from the sender's user name and
   * the message id. A non-empty snippet is tweeted with the link; an empty one falls back to fixed
   * text.
   */
  public static void postPublicWorldMessage(WorldMessage worldMessage) {
    set = Settings.getInstance();
        
    if (verifyLoggedInTwitter()) {
      Twitter twitter = set.getTwitterInstance();
      twitter.setOAuthAccessToken(new AccessToken(set.getTwitterAccessToken(), set.getTwitterAccessSecret()));
                
      Url shortUrl = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten("http://exampleapp.example/" + worldMessage.getSender().getUserName() + "/messages/" + worldMessage.getId() + "/"));
        
      try {
        if (worldMessage.getSnippet().length() > 0) {
          twitter.updateStatus(worldMessage.getSnippet() + " - " + shortUrl.getShortUrl());
        }
        else {
          twitter.updateStatus("Just posted a new @ExampleApp voice message - " + shortUrl.getShortUrl());
        }
      } catch (TwitterException e) {
        //IGNORE 
      }
    }
  }   

  /**
   * Fixed-text variant that also appends a hashtag after the short link.
   */
  public static void postPublicTwitterLinkMessage(String newRecording) {
    set = Settings.getInstance();
    if (verifyLoggedInTwitter()) {
      Twitter twitter = set.getTwitterInstance();
      twitter.setOAuthAccessToken(new AccessToken(set.getTwitterAccessToken(), set.getTwitterAccessSecret()));
            
      Url shortUrl = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten(newRecording));
      try {
        twitter.updateStatus("Listen to my latest @ExampleApp audio post - " + shortUrl.getShortUrl() + " #sayhallo");
      } catch (TwitterException e) {
        //IGNORE
      }
    }
  } 
    
}
