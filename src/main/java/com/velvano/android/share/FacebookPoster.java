/*
 * Posts a message with a link to the signed-in user's Facebook feed, but only after a login check
 * that needs both a stored access token and a Facebook id on the session user. Each posting method
 * reloads the shared static settings reference and calls verifyFacebookLoggedIn. It then builds a
 * Facebook client from the stored app id and token and sends a POST to me/feed with message, name,
 * caption and link parameters. Three posting methods shorten a URL through Bitly with the stored
 * credentials first, while the fourth takes an already shortened Url. The posting methods return
 * nothing and drop request failures.
 */
package com.velvano.android.share;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.Url;

public class FacebookPoster {
  
  /**
   * Static settings reference shared by every method; each method reassigns it from
   * Settings.getInstance() before use, so it needs no separate setup.
   */
  private static Settings set = null;
    
  /**
   * Returns true only when the stored token is non-null, is not equal (ignoring case) to the
   * literal "FBAccessToken", and the session has a user whose Facebook id differs from
   * User.InvalidFacebookId. A null session user gives false.
   */
  public static boolean verifyFacebookLoggedIn() {
    set = Settings.getInstance();
    boolean isLoggedIn = false;
    String at = set.getFacebookAccessToken();
    if (at != null && (! at.equalsIgnoreCase("FBAccessToken"))) {
      User currentUser = HalloClientSession.currentSession().getSessionUser();
      if (currentUser != null && (currentUser.getFacebookId() != User.InvalidFacebookId)) {
        isLoggedIn = true;
      }
    }
    return isLoggedIn;
  }
  
  /**
   * Builds a new client on each call from the stored app id, token and expiry, without any login
   * check, so the token may be absent.
   */
  public static Facebook getFacebookObject() {
    set = Settings.getInstance();
    Facebook facebook = new Facebook(set.getFacebookAppId());
    facebook.setAccessToken(set.getFacebookAccessToken());
    facebook.setAccessExpires(set.getFacebookAccessExpires());        
    return facebook;
  }
  
  /**
   * Shortens newRecording and posts body, " - " and the short link; for example body "Hi" with
   * short link S gives the message "Hi - S". Returns without posting when not logged in.
   */
  public static void postPublicFacebookLinkMessage(String body, String newRecording) {
    set = Settings.getInstance();
    if (verifyFacebookLoggedIn()) {
      Facebook facebook = new Facebook(set.getFacebookAppId());
      facebook.setAccessToken(set.getFacebookAccessToken());
              
      // This call is outside the try block, so a shortening failure propagates to the caller
      // instead of being dropped.
      Url shortUrl = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten(newRecording));
        
      Bundle parameters = new Bundle();
      parameters.putString("message", body + " - " + shortUrl.getShortUrl());
      // The short URL fills name, caption and link alike, so the feed entry shows the link itself
      // as its title.
      parameters.putString("name",shortUrl.getShortUrl());
      parameters.putString("caption",shortUrl.getShortUrl());
      parameters.putString("link",shortUrl.getShortUrl());
      // Any exception from the request is caught and discarded, so callers cannot tell whether the
      // post reached the feed.
      try {
        facebook.request("me/feed", parameters, "POST");
      }
      catch(Exception e) {
                
      }
    }
  }
  
  
  /**
   * Posts body unchanged and attaches an already shortened link; shortUrl must be non-null when
   * logged in, since getShortUrl is called on it.
   */
  public static void postPublicFacebookMessage(String body, Url shortUrl) {
    set = Settings.getInstance();
    if (verifyFacebookLoggedIn()) {
      Facebook facebook = new Facebook(set.getFacebookAppId());
      facebook.setAccessToken(set.getFacebookAccessToken());            
      Bundle parameters = new Bundle();
      parameters.putString("message", body);
      parameters.putString("name",shortUrl.getShortUrl());
      parameters.putString("caption",shortUrl.getShortUrl());
      parameters.putString("link",shortUrl.getShortUrl());
      try {
        facebook.request("me/feed", parameters, "POST");
      }
      catch(Exception e) {
                
      }
    }
  }
  
  /**
   * Same flow as the two-argument variant, with fixed promotional text in place of a
   * caller-supplied body.
   */
  public static void postPublicFacebookLinkMessage(String newRecording) {
    set = Settings.getInstance();
    if (verifyFacebookLoggedIn()) {
      Facebook facebook = new Facebook(set.getFacebookAppId());
      facebook.setAccessToken(set.getFacebookAccessToken());           
      Url shortUrl = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten(newRecording));
      Bundle parameters = new Bundle();
      parameters.putString("message", "Listen to my latest ExampleApp audio post - " + shortUrl.getShortUrl());
      parameters.putString("name",shortUrl.getShortUrl());
      parameters.putString("caption",shortUrl.getShortUrl());
      parameters.putString("link",shortUrl.getShortUrl());
      try {
        facebook.request("me/feed", parameters, "POST");
      }
      catch(Exception e) {
                
      }
    }
  } 
    
  /**
   * Shortens a per-message page URL built from the sender's user name and the message id;
   * getSender and getSnippet must not return null.
   */
  public static void postPublicFacebookWorldMessage(WorldMessage worldMessage) {
    set = Settings.getInstance();
    if (verifyFacebookLoggedIn()) {
      Facebook facebook = new Facebook(set.getFacebookAppId());
      facebook.setAccessToken(set.getFacebookAccessToken());
              
      Url shortUrl = Bitly.as(set.getBitlyLogin(), set.getBitlySecret()).call(Bitly.shorten("http://exampleapp.example/" + worldMessage.getSender().getUserName() + "/messages/" + worldMessage.getId() + "/"));
        
      Bundle parameters = new Bundle();
      // A snippet of length 0 selects the fixed text below; any other snippet, even whitespace
      // only, is posted as given before the link.
      if (worldMessage.getSnippet().length() > 0) {
        parameters.putString("message", worldMessage.getSnippet() + " - " + shortUrl.getShortUrl());
      }
      else {
        parameters.putString("message", "Just posted a new ExampleApp voice message - " + shortUrl.getShortUrl());
      }
      parameters.putString("name",shortUrl.getShortUrl());
      parameters.putString("caption",shortUrl.getShortUrl());
      parameters.putString("link",shortUrl.getShortUrl());
      try {
        facebook.request("me/feed", parameters, "POST");
      }
      catch(Exception e) {
                
      }
    }
  }
    
    
}
