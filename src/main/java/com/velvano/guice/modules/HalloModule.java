/*
 * Guice module that supplies the app's shared objects: interface bindings, a Gson with the custom
 * deserializers, Android media and broadcast helpers, analytics and a Facebook client. Providers
 * marked @Singleton build their object once, at first injection, and hand out that same object
 * afterwards. Unscoped providers build a new object for every injection point. Several singletons
 * copy state from HalloClientSession or Settings at that first injection, so later changes to
 * those sources are not picked up.
 */
package com.velvano.guice.modules;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.velvano.DefaultHalloClient;
import com.velvano.HalloClient;
import com.velvano.android.cache.HalloImagePeon;
import com.velvano.android.cache.HalloImageWorker;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Conversation;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneMessage;
import com.velvano.entity.SocialConnection;
import com.velvano.gson.deserializers.ConversationDeserializer;
import com.velvano.gson.deserializers.DateDeserializer;
import com.velvano.gson.deserializers.MessageDeserializer;
import com.loopj.android.http.AsyncHttpClient;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Singleton;

import roboguice.inject.ContextSingleton;

public class HalloModule extends AbstractModule 
{

  @Override
  protected void configure()
  {
    bind(HalloImagePeon.class).to(HalloImageWorker.class);
    bind(HalloClient.class).to(DefaultHalloClient.class);
  }
  
  /**
   * Unscoped, so each injected list is a separate empty ArrayList.
   */
  @Provides
  List<OneToOneMessage> provideListofOneToOneMessage()
  {
    return new ArrayList<OneToOneMessage>();
  }
  
  @Provides
  List<GroupMessage> provideListofGroupMessage()
  {
    return new ArrayList<GroupMessage>();
  }
  
  @Provides
  List<SocialConnection> provideListofSocialConnection()
  {
    return new ArrayList<SocialConnection>();
  }
  
  @Provides
  @Singleton
  ScheduledThreadPoolExecutor provideScheduledThreadPoolExecutor()
  {
    // With one core thread, scheduled tasks run one after another rather than in parallel.
    return new ScheduledThreadPoolExecutor(1);
  }
  
  @Provides
  @Singleton
  Gson provideGsonBuilder()
  {
    GsonBuilder builder = new GsonBuilder();
    // registerTypeAdapter ties each deserializer to that exact type, so only values declared as
    // Date, Conversation or Message go through these. Their subtypes get Gson's default handling
    // here.
    builder.registerTypeAdapter(Date.class, new DateDeserializer());
    builder.registerTypeAdapter(Conversation.class, 
      new ConversationDeserializer());
    builder.registerTypeAdapter(Message.class, 
      new MessageDeserializer());
    
    return builder.create();
  }
  
  @Provides
  @Singleton
  HalloClientSession provideHalloClientSession()
  {
    // The session is captured once, and the same object is returned even if the current session
    // changes later.
    return HalloClientSession.currentSession();
  }
  
  @Provides
  MediaPlayer provideMediaPlayer()
  {
    return new MediaPlayer();
  }
  
  @Provides
  MediaRecorder provideMediaRecorder()
  {
    return new MediaRecorder();
  }
  
  @Provides
  @ContextSingleton
  MPMetrics provideMPMetrics(Context context)
  {
    // @ContextSingleton gives one instance per Android Context rather than one per application.
    return MPMetrics.getInstance(context, Settings.getMixpanelApiToken());
  }
  
  @Provides
  @Singleton
  AsyncHttpClient provideAsyncHttpClient()
  {
    AsyncHttpClient client = HalloClientSession.currentSession().getClient();
    return client;
  }
  
  @Provides
  LocalBroadcastManager provideLocalBroadcastManager(Context context)
  {
    return LocalBroadcastManager.getInstance(context);
  }
  
  @Singleton
  @Provides
  Facebook provideFacebook()
  {
    Settings sharedSettings = Settings.getInstance();

    Facebook facebook = new Facebook(sharedSettings.getFacebookAppId());
    String access_token = sharedSettings.getFacebookAccessToken();
    Long expires = sharedSettings.getFacebookAccessExpires();

    // The token and expiry are applied only when stored. An empty token, or an expiry of zero or
    // less, leaves the Facebook object at its defaults.
    if (!TextUtils.isEmpty(access_token))
    {
      facebook.setAccessToken(access_token);
    }
    if (expires > 0)
    {
      facebook.setAccessExpires(expires);
    }
    
    return facebook;
  }
}
