/*
 * Main screen: a four-tab host with a custom title bar holding a notifications button and a Hallo
 * dialog button. onCreate either redirects to login when the "signin" extra is true, or builds the
 * tabs, registers for C2DM push and listens for the new-notification broadcast. onResume refreshes
 * the session user and new-activity state. Then, once per intent that TapvoxReceiver flagged as a
 * notification, it loads the referenced message, user or group and opens the matching screen. The
 * static tab host lets other code switch tabs through changeTab.
 */
package com.velvano.android.activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

import com.velvano.android.ConversationsListActivity;
import com.velvano.android.R;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.TapvoxReceiver;
import com.velvano.android.activities.group.GroupTabsActivity;
import com.velvano.android.activities.onetoone.OneToOneConversationActivity;
import com.velvano.android.activities.profile.ProfileStandaloneActivity;
import com.velvano.android.activities.profile.ProfileTabActivity;
import com.velvano.android.activities.settings.DetermineAudioQualityTask;
import com.velvano.android.activities.settings.SettingsActivity;
import com.velvano.android.activities.world.GroupedReplyListActivity;
import com.velvano.android.activities.world.WorldTabs;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGroupsSource;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.android.settings.Settings;
import com.velvano.entity.Conversation;
import com.velvano.entity.Group;
import com.velvano.entity.GroupConversation;
import com.velvano.entity.OneToOneConversation;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.velvano.notifications.TapVoxNotificationType;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.File;

public class GlobalTabs extends TabActivity {

	private static final String PROFILE_TAB = "profile";
	private static final String CONTACTS_TAB = "contacts";
	private static final String HOME_TAB = "home";
	private static final String WORLD_TAB = "world";
    private MPMetrics mpMetrics;
	private ImageButton notes_icon;
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance's host,
	 * so destroying an older instance never clears a newer one's reference.
	 */
	private static TabHost tbHost;
	
	/**
	 * True when the current intent came from a notification; onCreate and onNewIntent set it and
	 * onResume clears it, so each such intent is acted on once.
	 */
	private boolean notification = false; 
	/**
	 * Shared by the one-to-one and profile branches of onResume, whose callbacks replace it with
	 * the reloaded user.
	 */
	private User recip;
	public static final String GlobalTabSwitchedNotification = "GlobalTabSwitchedNotification";
	
	/**
	 * Deletes each entry directly under the cache directory; File.delete fails on a non-empty
	 * subdirectory, so only plain files and empty folders are removed.
	 */
	private void clearCache() {
		File cacheDir = getCacheDir();
		File[] files = cacheDir.listFiles();
		for(File f: files) {
			f.delete();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView or the framework throws; the custom
        // title layout itself is set later with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.tab_activity);
       
        mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken() );
        mpMetrics.track("open_hallo", null);
        
      	// Falls back to an empty bundle so the getBoolean calls below return false when the intent
      	// has no extras.
      	Bundle b = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
       	Settings set = Settings.getInstance();
       	TapVoxApplication.shouldSpeakerBeOn = true;
       	
       	// The audio quality check runs on its own thread only while no qualitySetting is stored.
       	if(TextUtils.isEmpty(set.getSafeString("qualitySetting"))){
       		Thread qThread = new Thread(new Runnable() {
				public void run() {
					DetermineAudioQualityTask.determineQuality(GlobalTabs.this);
				}            		
           	});
           	qThread.start();
       	}
       	
       	tbHost =  this.getTabHost();
       	
       	// clear the cache directory once it grows past the size limit
       	new Thread(new Runnable() {
			
			public void run() {
				long fSize=0;
				File folder = getCacheDir();
				File[] files = folder.listFiles();
				for(File f: files) {
					if(f.isFile()) fSize+=f.length();
				}
				GlobalTabs.this.runOnUiThread(new Runnable() {

					public void run() {
					}
				});
				// Only top-level plain files are counted; three files of 4,000,000 bytes sum to
				// 12,000,000, above the 10,000,000-byte limit, so the cache is cleared, while two
				// such files are not.
				if(fSize>10000000) {
					clearCache();
				}
			}
       	}).start();
       	
        // TapvoxReceiver's tap intents carry signin false, so only other intents redirect here; in
        // this branch no tabs, title bar or receiver are set up.
        if(b.getBoolean("signin")) {
        	finish();
        	Intent intent = new Intent(this, LoginScreenActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_action_bar);
            // C2DM registration is only attempted on API 8 (FROYO) or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            	TapvoxReceiver.register(getBaseContext());                          	
        	} 
            
            notes_icon = (ImageButton) findViewById(R.id.title_notifications_button);
            notes_icon.setOnClickListener(new View.OnClickListener() {			
				
				public void onClick(View v) {
					// Opening the notifications screen resets the button to its inactive image;
					// newNoteReceiver and onResume set the active one.
					notes_icon.setImageResource(R.drawable.notificationicon);
					Intent intent = new Intent(GlobalTabs.this.getBaseContext(), NotificationsTabs.class);
					startActivity(intent);
				}
			});
            findViewById(R.id.title_hallo_button).setOnClickListener(new View.OnClickListener() {			
				
				public void onClick(View v) {
					showDialog(HALLO_DIALOG);
				}
			});
            
            getTabWidget().setDividerDrawable(R.drawable.global_tab_divider);
            // This order fixes the indices changeTab uses: 0 home, 1 contacts, 2 world, 3 profile.
            addTab(HOME_TAB, ConversationsListActivity.class, R.drawable.global_tab_home);
            addTab(CONTACTS_TAB, ContactsTabs.class, R.drawable.global_tab_contacts);
            addTab(WORLD_TAB, WorldTabs.class, R.drawable.global_tab_world);
            addTab(PROFILE_TAB, ProfileTabActivity.class, R.drawable.global_tab_profile);
            
            getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				
				public void onTabChanged(String tabId) {
					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(GlobalTabs.this);
					Intent localIntent = new Intent(GlobalTabSwitchedNotification);
					broadcaster.sendBroadcast(localIntent);					
				}
			});
            
            // TapvoxReceiver.postNotification sends this action for feed and contact types;
            // onDestroy undoes the registration.
            LocalBroadcastManager.getInstance(this).registerReceiver(newNoteReceiver,
            		new IntentFilter("com.velvano.notifications.HalloNewNotificationNotice"));
            
            if(b.getBoolean("notification",false))
            	notification = true;
        }
	}
	
	/**
	 * Switches the tab of the host from the most recent onCreate; does nothing once that host has
	 * been destroyed.
	 */
	public static void changeTab(int newTabIndex) {
		if (tbHost != null) {
			tbHost.setCurrentTab(newTabIndex);
		}
	}
    
    private BroadcastReceiver newNoteReceiver = new BroadcastReceiver()  {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so the view can be changed
			// directly here.
			notes_icon.setImageResource(R.drawable.notificationsactive);
		}
	};
        
	 @Override
    protected void onResume() {
			 
        // The session gets this activity's cookie store before the two requests below are made.
        HalloClientSession.currentSession().setCookieStore(this);
        HalloClientSession.currentSession().getSessionId();
        
        HalloUsersSource source = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
    	source.loadMyUserObject(new HalloClientCallback() {

			@Override
			protected void completed(boolean success, Object result,
					Throwable error) {
				if(success) {
					// On failure the previous session user is kept.
					HalloClientSession.currentSession().setSessionUser((User)result);
				}
			}
    	});
    	
    	source.hasNewActivity(new HalloClientCallback() {

			@Override
			protected void completed(boolean success, Object result,
					Throwable error) {
				if(success) {
					// A false result leaves the icon alone, so it never clears an active image set
					// by a broadcast.
					if((Boolean)result) notes_icon.setImageResource(R.drawable.notificationsactive);
				}
				
			}
		});
    	
    	// handle notifications when the activity comes to the foreground
    	// parse out the intent
       	Bundle gbundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Repeated here because onNewIntent replaces the intent, so a later signin intent on a
        // running instance also redirects to login.
        if(gbundle.getBoolean("signin")) {
        	this.finish();
        	Intent intent = new Intent(this, LoginScreenActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        }
    	
    	// The extra shows the intent came from a notification, and the field makes sure it is
    	// handled only once rather than on every later resume.
    	if(gbundle.getBoolean("notification", false) && notification) {	
    			notification = false;
    			int type = gbundle.getInt("type");
    			// The type extra indexes values(); an absent extra reads as 0, the first constant,
    			// and an index outside the array throws.
    			switch(TapVoxNotificationType.values()[type]) {
    			case NEW_MENTION:
    			case NEW_REPLY:
    			case NEW_LIKE:
    			case NEW_WORLD_MESSAGE_FROM_BLOKE:
    				// go to the world message thread
    				HalloWorldMessagesSource wsource = new HalloWorldMessagesSource(HalloClientSession.currentSession(), getBaseContext());
    				// Each branch loads its target first and starts the screen only in a
    				// successful callback; on failure nothing opens and the tabs stay shown.
    				wsource.loadMessageForMessageId(gbundle.getString("worldmsgid"), new HalloClientCallback() {
						
						@Override
						protected void completed(boolean success, Object result, Throwable error) {
							if(success) {
								WorldMessage msg = (WorldMessage)result;
				                Intent intent = new Intent(GlobalTabs.this.getBaseContext(), GroupedReplyListActivity.class);
				                Bundle b = new Bundle();
				                b.putParcelable("parent",msg);
				                intent.putExtras(b);
				                GlobalTabs.this.startActivity(intent);
							}
						}
					});
    				break;
    			case NEW_ONE_TO_ONE_MESSAGE:
    				// go to the one to one chat
    				recip = new User(gbundle.getString("1to1recipid"));
    				HalloUsersSource usource = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
    				usource.reloadUserObject(recip, new HalloClientCallback() {

						@Override
						protected void completed(boolean success, Object result, Throwable error) {
							if(success) {
								recip = (User)result;
								Conversation<User> c = new OneToOneConversation();
				                c.setRecipient(recip);
				                Bundle b = new Bundle();
				                b.putParcelable("conversation", c);
				                Intent intent = new Intent(GlobalTabs.this.getBaseContext(), OneToOneConversationActivity.class);
				                intent.putExtras(b);
				                GlobalTabs.this.startActivity(intent);
							}
						}
					});
    				
    				break;
    			case NEW_CONNECTION_REQUEST:
    				//go to the requests page
    				Intent intent = new Intent(getBaseContext(), NotificationsTabs.class);
    				intent.putExtra("notify", true);
	                startActivity(intent);
    				break;
    			case NEW_ADDRESS_BOOK_CONTACT_JOINED:
    			case NEW_CONNECTION:
    			case NEW_FACEBOOK_FRIEND_JOINED:
    			case NEW_TWITTER_FRIEND_JOINED:
    			case NEW_SUBSCRIBER:
    				// go to that person's profile
    				recip = new User(gbundle.getString("userid"));
    				HalloUsersSource psource = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
    				psource.reloadUserObject(recip, new HalloClientCallback() {

						@Override
						protected void completed(boolean success, Object result, Throwable error) {
							if(success) {
								recip = (User)result;
				                Intent intent = new Intent(GlobalTabs.this.getBaseContext(), ProfileStandaloneActivity.class);
				                Bundle b = new Bundle();
				                b.putParcelable("user", recip);
				                intent.putExtras(b);
				                GlobalTabs.this.startActivity(intent);
							}
						}
					});
    				
    				break;
    			case NEW_GROUP_MESSAGE:
    				// go to that group slide
    				HalloGroupsSource gsource = new HalloGroupsSource(HalloClientSession.currentSession(), getBaseContext());
    				gsource.loadGroup(gbundle.getString("groupid"), new HalloClientCallback() {
    					@Override
						protected void completed(boolean success, Object result, Throwable error) {
							if(success) {
								Group g = (Group)result;
								Conversation<Group> c = new GroupConversation();
				                c.setRecipient(g);
				                Bundle b = new Bundle();
				                // The group goes in both alone under "group" and as the recipient
				                // of a new GroupConversation under "conversation".
				                b.putParcelable("group",g);
				                b.putParcelable("conversation", c);
				                Intent intent = new Intent(GlobalTabs.this.getBaseContext(), GroupTabsActivity.class);
				                intent.putExtras(b);
				                GlobalTabs.this.startActivity(intent);
							}
						}
					});
    				
    				break;
    			// Other types, such as a generic message, just bring the tabs to the front.
    			default:
    				break;
    			}
    		
    	}
        super.onResume();
    }
    
	 private static final int HALLO_DIALOG = 1;

	@Override
    protected Dialog onCreateDialog(int dialogID) {
      switch (dialogID)  {
      case HALLO_DIALOG:
        return new HalloDialog(GlobalTabs.this);
      default:
        return null;
      }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// setIntent makes the following onResume read this intent's extras; without it getIntent
    	// would still return the original launch intent.
    	setIntent(intent);
    	notification = true;
    }
    
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
      super.onPrepareDialog(dialogID, dialog);
    }
	
	private void addTab(final String name, Class<?> c, int image) {
		Intent intent = new Intent().setClass(this, c);
		intent.putExtras(getIntent());
		ImageView view = new ImageView(this);
		view.setBackgroundResource(R.drawable.global_tab_background);
		view.setImageResource(image);
		view.setScaleType(ImageView.ScaleType.CENTER);
		TabHost.TabSpec spec = getTabHost().newTabSpec(name).setContent(intent).setIndicator(view);
		getTabHost().addTab(spec);
	}

	/**
	 * Consuming the key keeps the back button from finishing the tab host.
	 */
	@Override
	public void onBackPressed() {
		// back button is ignored
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mpMetrics.flushAll();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newNoteReceiver);
		if (tbHost == getTabHost()) {
			tbHost = null;
		}
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no onOptionsItemSelected override, selecting the item starts its attached intent.
		MenuItem item = menu.add("Settings");
		item.setIcon(R.drawable.settingsicon);
		Intent intent = new Intent(this, SettingsActivity.class);
		item.setIntent(intent);
		return true;
	}
}
