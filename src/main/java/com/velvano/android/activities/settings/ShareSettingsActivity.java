/*
 * Shows whether Facebook and Twitter sharing are connected and lets the user connect or disconnect
 * each, plus per-user Facebook like and play toggles. An injected view draws each service as on or
 * off. Each service's button listener is swapped between a connect handler, which opens a sign-in
 * screen, and a disconnect handler, which turns sharing off on the server and then locally. A
 * local broadcast receiver is registered in onCreate and removed in onDestroy. It redraws both
 * rows and rebinds the handlers whenever the session user is modified.
 */
package com.velvano.android.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.auth.TwitterSignInActivity;
import com.velvano.android.activities.signup.FacebookLinkActivity;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloUsersSource;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.share.TwitterPoster;
import com.velvano.entity.User;

import roboguice.activity.RoboFragmentActivity;

public class ShareSettingsActivity extends RoboFragmentActivity{


	/**
	 * Both fields are injected when the activity is created; the view becomes the whole content of
	 * the screen.
	 */
	@Inject private SharedSettingsView	sharedSettingsView;
    @Inject private Context 
    						context;
    private Settings 
    						settings =			Settings.getInstance();
    private HalloUsersSource
    						uSource;

    /**
     * Reacts only to the user-modified broadcast; the action is checked again even though the
     * filter already limits it.
     */
    private BroadcastReceiver
    						changeReceiver =			new BroadcastReceiver() {

															@Override
															public void onReceive(Context context, Intent intent) {
																if(intent.getAction().equals("com.velvano.notifications.UserModifiedNotification")) {
																	User user =	HalloClientSession.currentSession().getSessionUser();
	
															        // A service counts as on only when the user's flag
															        // is non-null, true, and the service reports a
															        // login. The null check comes first because unboxing
															        // a null Boolean would throw.
															        if(user.getFacebookSharingEnabled() != null && user.getFacebookSharingEnabled() && FacebookPoster.verifyFacebookLoggedIn()) {
															        	sharedSettingsView
															        		.turnFacebookOn(
															        			user.getDisplayedName(), 
															        			settings.getOGLikeEnabled(user.getUserName()), 
															        			settings.getOGPlayEnabled(user.getUserName()),
															        			context);
															        	// Rebinds the like and play checkboxes to this user,
															        	// and the button to disconnect.
															        	setFacebookChecks(user);
															        	setFacebookOnClickDisconnect();
															        } else {
															            sharedSettingsView.turnOffFacebook(context);
															            // Unlike onCreate, the receiver picks the handler
															            // straight from this same test rather than from the
															            // view's state.
															            setFacebookOnClickConnect();
															        }

															        if(user.getTwitterSharingEnabled() != null && user.getTwitterSharingEnabled() && TwitterPoster.verifyLoggedInTwitter()) {
															        	// Uses the user's own user name when no Twitter name
															        	// is stored, for example when the stored name is
															        	// empty; otherwise it shows the stored Twitter name.
															        	if(TextUtils.isEmpty(Settings.getInstance().getTwitterName()))
															        		sharedSettingsView.turnTwitterOn(user.getUserName(), context);
															        	else
															        		sharedSettingsView.turnTwitterOn(Settings.getInstance().getTwitterName(), context);
															        	setTwitterOnClickDisconnect();
															        } else {
															        	sharedSettingsView.turnOffTwitter(context);
															        	setTwitterOnClickConnect();
															        }
																}
															}
														}; 
	
 	
	@Override
	public void onDestroy() {
		// Matches the registration in onCreate; without it the manager would keep a reference to
		// the receiver of this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature is called before setContentView, as Android requires, and the
		// custom title layout is set only after the content is in place.
		this.setContentView(sharedSettingsView);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_share_settings);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, new IntentFilter("com.velvano.notifications.UserModifiedNotification"));
		
		User user =	HalloClientSession.currentSession().getSessionUser();
		uSource = new HalloUsersSource(HalloClientSession.currentSession(), getBaseContext());
		
        // Uses the same three-part test as the receiver; the Facebook checkbox listeners are bound
        // only when Facebook shows as on.
        if(user.getFacebookSharingEnabled() != null && user.getFacebookSharingEnabled() && FacebookPoster.verifyFacebookLoggedIn()) {
        	sharedSettingsView
        		.turnFacebookOn(
        			user.getDisplayedName(), 
        			settings.getOGLikeEnabled(user.getUserName()), 
        			settings.getOGPlayEnabled(user.getUserName()),
        			context);
        	setFacebookChecks(user);
        } else {
            sharedSettingsView.turnOffFacebook(context);
        }

        if(user.getTwitterSharingEnabled() != null && user.getTwitterSharingEnabled() && TwitterPoster.verifyLoggedInTwitter()) {
        	if(TextUtils.isEmpty(Settings.getInstance().getTwitterName()))
        		sharedSettingsView.turnTwitterOn(user.getUserName(), context);
        	else
        		sharedSettingsView.turnTwitterOn(Settings.getInstance().getTwitterName(), context);
        } else {
        	sharedSettingsView.turnOffTwitter(context);
        }
        
        // Handlers are picked from what the view now reports, so they follow the turn-on or
        // turn-off just applied above.
        if(sharedSettingsView.isFacebookEnabled()){
        	setFacebookOnClickDisconnect();
        } else {
        	setFacebookOnClickConnect();
        }
        
        if(sharedSettingsView.isTwitterEnabled()){
        	setTwitterOnClickDisconnect();
        } else {
        	setTwitterOnClickConnect();
        }	
		
	}
	
	    /**
	     * Wires the Twitter button to turn sharing off on the server. Only on success are the
	     * session user's flag cleared, the row drawn off and the button switched to connect, so a
	     * failed request leaves everything unchanged.
	     */
	    private void setTwitterOnClickDisconnect() {
	        sharedSettingsView.getTwitterButton().setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                uSource.setTwitterSharingEnabled(false, new HalloClientCallback() {
	                    @Override
	                    protected void completed(boolean success, Object pResponse, Throwable error) {
	                        if (success) {
	                            User user = HalloClientSession.currentSession().getSessionUser();
	                            user.setTwitterSharingEnabled(false);
	                            sharedSettingsView.turnOffTwitter(context);
	                            setTwitterOnClickConnect();
	                        }
	                    }            
	                });
	            }
	        });
	    }

	    private void setTwitterOnClickConnect(){
	        sharedSettingsView.getTwitterButton().setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                // Opens the Twitter sign-in screen with connect set, then at once rechecks the
	                // session user and redraws the row, since startActivity returns without
	                // waiting for the sign-in screen.
	                Intent intent = new Intent(ShareSettingsActivity.this, TwitterSignInActivity.class);
	                intent.putExtra("connect", true);
	                startActivity(intent);
	                
	    	        User user =	HalloClientSession.currentSession().getSessionUser();

	    	        if(user.getTwitterSharingEnabled() != null && user.getTwitterSharingEnabled() && TwitterPoster.verifyLoggedInTwitter()) {
	                    if(TextUtils.isEmpty(Settings.getInstance().getTwitterName()))
	                		sharedSettingsView.turnTwitterOn(user.getUserName(), context);
	                	else
	                		sharedSettingsView.turnTwitterOn(Settings.getInstance().getTwitterName(), context);
	                	// Only the on branch swaps to the disconnect handler; the off branch keeps
	                	// this connect handler in place.
	                	setTwitterOnClickDisconnect();
	    	        } else {
	    	            sharedSettingsView.turnOffTwitter(context);
	    	        }
	    	        
	            }
	        });
	    }

	    /**
	     * The like and play choices are stored in settings per user name. The listeners capture
	     * the given user, so callers rebind them wherever the session user may have changed.
	     */
	    private void setFacebookChecks(final User user) {
	        sharedSettingsView.getOgPlay().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
	                settings.putOGPlayEnabled(user.getUserName(), checked);
	            }
	        });
	        
	        sharedSettingsView.getOgLike().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
	                settings.putOGLikeEnabled(user.getUserName(), checked);
	            }
	        });
	        
	    }
	    
	    private void setFacebookOnClickConnect(){
	        sharedSettingsView.getFacebookButton().setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                // Follows the Twitter connect handler: opens the Facebook link screen and then
	                // rechecks state at once. When Facebook shows as on, it also rebinds the
	                // checkboxes before switching to the disconnect handler.
	                Intent intent = new Intent(ShareSettingsActivity.this, FacebookLinkActivity.class);
	                startActivity(intent);
	                
	    	        User user =	HalloClientSession.currentSession().getSessionUser();

	    	        if(user.getFacebookSharingEnabled() != null && user.getFacebookSharingEnabled() && FacebookPoster.verifyFacebookLoggedIn()) {
	    	        	sharedSettingsView
	    	        		.turnFacebookOn(
	    	        			user.getDisplayedName(), 
	    	        			settings.getOGLikeEnabled(user.getUserName()), 
	    	        			settings.getOGPlayEnabled(user.getUserName()), 
	    	        			context);
	    	        	setFacebookChecks(user);
	    	        	setFacebookOnClickDisconnect();
	    	        } else {
	    	            sharedSettingsView.turnOffFacebook(context);
	    	        }	    	        
	            }
	        });
	    }

	    /**
	     * Mirrors the Twitter disconnect handler: the server call comes first, and the local flag,
	     * row and handler change only when it succeeds.
	     */
	    private void setFacebookOnClickDisconnect() {
	        sharedSettingsView.getFacebookButton().setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	                uSource.setFacebookSharingEnabled(false, new HalloClientCallback() {
	                    @Override
	                    protected void completed(boolean success, Object pResponse, Throwable error) {
	                        if (success) {
	                            User user = HalloClientSession.currentSession().getSessionUser();
	                            user.setFacebookSharingEnabled(false);
	                            sharedSettingsView.turnOffFacebook(context);
	                            setFacebookOnClickConnect();
	                        }
	                    }            
	                });
	            }
	        });
	    }
}
