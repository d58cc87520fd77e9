/*
 * Runs the app's cloud push messaging flow. The static register and unregister methods send
 * requests to the Google C2DM service, and handleReceive takes its replies. A REGISTRATION reply
 * stores the id in Settings and sends it to the server through the current HalloClientSession. A
 * RECEIVE message becomes a status bar notification whose tap opens GlobalTabs, plus local
 * broadcasts so screens already open can refresh. The extras put on that tap intent are what
 * GlobalTabs reads back to decide where to navigate.
 */
package com.velvano.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.settings.Settings;
import com.velvano.android.util.Logging;
import com.velvano.notifications.TapVoxNotificationType;

import java.util.Date;

import roboguice.receiver.RoboBroadcastReceiver;

public class TapvoxReceiver extends RoboBroadcastReceiver {
	
	/**
	 * Starts the C2DM service with a REGISTER request; the outcome arrives later as a REGISTRATION
	 * broadcast handled by handleRegistration, not as a return value.
	 */
	public static void register(Context context) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");	// the C2DM service's package: a service Intent must name it
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),	0)); // boilerplate
		registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");	// GCM sender id
		context.startService(registrationIntent);
	}

	/**
	 * The reply comes back as a REGISTRATION broadcast carrying an "unregistered" extra.
	 */
	public static void unregister(Context context) {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(unregIntent);
	}

	private Context context;
	
	@Override
	public void handleReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {		
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
	    String registration = intent.getStringExtra("registration_id"); 
	    // The error extra is checked first, so an error reply counts as a failure whatever else it
	    // carries; an id is stored only when neither error nor unregistered is present.
	    if (intent.getStringExtra("error") != null) {
	        // Registration failed
	    	handleError(intent.getStringExtra("error")); 
	    } else if (intent.getStringExtra("unregistered") != null) {
	        // unregistration done
	    	Logging.d("c2dm", "unregistered"); 
	    } else if (registration != null) {
	        // Store the registration ID and send it to the server
	    	Settings.getInstance().setC2DMRegistration(registration);
	    	// sendToServer reads the id back from Settings, so it must run after the store above.
	    	sendToServer(context);
	    } 
		
	}

	
	/**
	 * The callback ignores the outcome, so the id stays stored in Settings whether or not the
	 * server accepted it.
	 */
	private static void sendToServer(final Context context) {
    	String reg = Settings.getInstance().getC2DMRegistration();
		HalloClientSession session = HalloClientSession.currentSession();
		session.registerForGCMNotifications(reg, new HalloClientCallback() {

			@Override
			protected void completed(boolean success, Object result, Throwable error) {
			}
			
		});
	}

	/**
	 * Only called with a non-null error, which handleRegistration checks first. Each known C2DM
	 * code is logged under the "c2dm" tag; any other code returns without logging.
	 */
	private void handleError(String string) {
		if(string.equals("SERVICE_NOT_AVAILABLE")) {
			Logging.d("c2dm", "SERVICE_NOT_AVAILABLE");
		} else if (string.equals("ACCOUNT_MISSING")) {
			Logging.d("c2dm", "ACCOUNT_MISSING");
		} else if (string.equals("AUTHENTICATION_FAILED")) {
			Logging.d("c2dm", "AUTHENTICATION_FAILED");
		} else if (string.equals("TOO_MANY_REGISTRATIONS")) {
			Logging.d("c2dm", "TOO_MANY_REGISTRATIONS");
		} else if (string.equals("INVALID_SENDER")) {
			Logging.d("c2dm", "INVALID_SENDER");
		} else if (string.equals("PHONE_REGISTRATION_ERROR")) {
			Logging.d("c2dm", "PHONE_REGISTRATION_ERROR");
		}
		
	}

	public static void postNotification(Context context, Intent intent) {


		String msg = intent.getStringExtra("message");
		String tstr = intent.getStringExtra("type");
		// An empty or absent type gets the fixed fallback before parsing; a non-numeric type makes
		// Integer.parseInt throw NumberFormatException out of this method.
		if (TextUtils.isEmpty(tstr))
			tstr = "777";
			int t = Integer.parseInt(tstr);
		TapVoxNotificationType type = TapVoxNotificationType.fromOrdinal(t);
		
		
		int icon;
		// API 11 and up uses icon_launch, API 9 and 10 the grey status bar icon, API 8 and below
		// the old one; for example SDK_INT 10 fails the first test and passes the second.
		if(Build.VERSION.SDK_INT > 10)
			icon = R.drawable.icon_launch;
		else if (Build.VERSION.SDK_INT > 8)
			icon = R.drawable.icon_statusbar_grey;
		else
			icon = R.drawable.icon_statusbar_old;
	    long when = System.currentTimeMillis();

	    CharSequence contentTitle = "Hallo";
	    Intent notificationIntent;
	    // SINGLE_TOP with CLEAR_TOP hands this intent to a running GlobalTabs through onNewIntent.
	    // With signin set to false, GlobalTabs does not redirect to the login screen.
	    notificationIntent = new Intent(context, GlobalTabs.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    notificationIntent.putExtra("signin", false);
	    if(type == TapVoxNotificationType.NEW_ONE_TO_ONE_MESSAGE) {
				LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
				Intent localIntent = new Intent("com.velvano.notifications.One2OneConversationModifiedNotification");
				localIntent.putExtra("messageId", intent.getStringExtra("id"));
				localIntent.putExtra("sender", intent.getStringExtra("senderId"));
				broadcaster.sendBroadcast(localIntent);
				
				notificationIntent.putExtra("1to1recipid",intent.getStringExtra("senderId"));
				// A time-based action makes this intent differ under Intent.filterEquals, which
				// ignores extras, so getActivity below does not reuse an earlier notification's
				// intent; Date.toString only resolves to the second.
				notificationIntent.setAction(new Date().toString());
	    } else if( type == TapVoxNotificationType.NEW_REPLY || 
				   type == TapVoxNotificationType.NEW_LIKE ||
				   type == TapVoxNotificationType.NEW_MENTION ||
				   type == TapVoxNotificationType.NEW_WORLD_MESSAGE_FROM_BLOKE){
				notificationIntent.putExtra("worldmsgid",intent.getStringExtra("id"));
				notificationIntent.setAction(new Date().toString());
	    } else if ( type ==	TapVoxNotificationType.NEW_ADDRESS_BOOK_CONTACT_JOINED ||
	    			type ==	TapVoxNotificationType.NEW_FACEBOOK_FRIEND_JOINED ||
	    			type ==	TapVoxNotificationType.NEW_CONNECTION ||
		    		type ==	TapVoxNotificationType.NEW_TWITTER_FRIEND_JOINED  ){

					// The contact-joined broadcast carries no extras.
					notificationIntent.putExtra("userid",intent.getStringExtra("contactId"));
					notificationIntent.setAction(new Date().toString());
					Intent localIntent = new Intent("com.velvano.notifications.HalloContactJoinedNotification");
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
					broadcaster.sendBroadcast(localIntent);
	    } else if ( type ==  TapVoxNotificationType.NEW_SUBSCRIBER    ) {			
					notificationIntent.putExtra("userid",intent.getStringExtra("subscriberId"));
					notificationIntent.setAction(new Date().toString());
	    } else if ( type ==  TapVoxNotificationType.NEW_GROUP_MESSAGE ) {
				LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
				Intent localIntent = new Intent("com.velvano.notifications.GroupConversationModifiedNotification");
				localIntent.putExtra("messageId", intent.getStringExtra("id"));
				localIntent.putExtra("group", intent.getStringExtra("recipientId"));
				broadcaster.sendBroadcast(localIntent);
	
				notificationIntent.putExtra("groupid",intent.getStringExtra("recipientId"));
				notificationIntent.setAction(new Date().toString());
	    }
	    notificationIntent.putExtra("notification", true);
	    notificationIntent.putExtra("type",type.getNotificationTypeValue());
	    
	    // This replaces the intent built above, so the notification opens the store page and none
	    // of the extras set so far are sent.
	    if(type == TapVoxNotificationType.NEW_VERSION_AVAILABLE) {
			Uri uri = Uri.parse("market://details?id=com.velvano.android");
			notificationIntent= new Intent(Intent.ACTION_VIEW, uri);	    	
	    }
	    
	    // These types light the notifications button in GlobalTabs; one-to-one and group messages
	    // send their own broadcasts above instead.
	    if(type == TapVoxNotificationType.NEW_REPLY || 
				   type == TapVoxNotificationType.NEW_LIKE ||
				   type == TapVoxNotificationType.NEW_MENTION ||
				   type ==	TapVoxNotificationType.NEW_ADDRESS_BOOK_CONTACT_JOINED ||
				   type ==	TapVoxNotificationType.NEW_FACEBOOK_FRIEND_JOINED ||
				   type ==	TapVoxNotificationType.NEW_CONNECTION ||
				   type ==	TapVoxNotificationType.NEW_TWITTER_FRIEND_JOINED ||
				   type ==  TapVoxNotificationType.NEW_SUBSCRIBER || 
				   type ==	TapVoxNotificationType.NEW_VERSION_AVAILABLE || 
				   type == TapVoxNotificationType.GENERIC_MESSAGE
					) {
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                Intent localIntent = new Intent("com.velvano.notifications.HalloNewNotificationNotice");
			broadcaster.sendBroadcast(localIntent);
	    }
	    
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    Notification notification = new Notification(icon, msg, when);
	    notification.setLatestEventInfo(context, contentTitle, msg, contentIntent);
	    notification.flags |= Notification.FLAG_AUTO_CANCEL; 
	    notification.sound = Uri.parse("android.resource://com.velvano.android/" + R.raw.note);

	    // In milliseconds: wait 100, vibrate 200, pause 100, vibrate 500.
	    long[] vibrate = {100, 200, 100, 500};
	    notification.vibrate = vibrate;

	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

	    // Every message uses id 0, so each new notification replaces the one already shown rather
	    // than stacking.
	    mNotificationManager.notify(0, notification);
	}
	
	private void handleMessage(Context context, Intent intent) {

		postNotification(context, intent);
		
	}
}
