/*
 * Shows seven notification check boxes, loads their current values from the server, and saves them
 * back. onCreate asks the injected HalloUserNotificationProvider for the user's settings.
 * onSuccess checks the box matching each setting's type and only then calls setListeners, so no
 * box can be toggled or saved before the server values are shown. setListeners makes each box and
 * its surrounding row toggle that box, and wires the save button to send all seven states as a
 * boolean array through HalloUserNotificationSource. A load failure closes the screen, first
 * sending the user to sign in when the credentials are invalid; a save failure keeps the screen
 * open and shows a toast.
 */
package com.velvano.android.activities.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.inject.Inject;
import com.velvano.android.R;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloGenericCallback;
import com.velvano.android.client.HalloUserNotificationSource;
import com.velvano.android.newclient.HalloUserNotificationProvider;
import com.velvano.entity.APIError;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.UserNotificationSetting;

import java.util.Set;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class NotificationSettingsActivity extends RoboActivity {

	@InjectView(R.id.notifcations_newmessage)
	private CheckedTextView newmessage;

	@InjectView(R.id.notifications_connection)
	private CheckedTextView connection;
	
	@InjectView(R.id.notifications_subscriber)
	private CheckedTextView subscriber;
	
	@InjectView(R.id.notifications_likes)
	private CheckedTextView likes;
	
	@InjectView(R.id.notifications_replies)
	private CheckedTextView replies;
	
	@InjectView(R.id.notifications_mentions)
	private CheckedTextView mentions;
	
	@InjectView(R.id.notifications_world)
	private CheckedTextView world;
	
	/**
	 * The rows around each box; a tap anywhere in a row toggles the box of the same name.
	 */
	@InjectView(R.id.notifications_newmessage_bar)
	private TableRow newmessage_bar;

	@InjectView(R.id.notifications_connection_bar)
	private TableRow connection_bar;
	
	@InjectView(R.id.notifications_subscriber_bar)
	private TableRow subscriber_bar;
	
	@InjectView(R.id.notifications_likes_bar)
	private TableRow likes_bar;
	
	@InjectView(R.id.notifications_replies_bar)
	private TableRow replies_bar;
	
	@InjectView(R.id.notifications_mentions_bar)
	private TableRow mentions_bar;
	
	@InjectView(R.id.notifications_world_bar)
	private TableRow world_bar;
	
    /**
     * The spinner shown while a save is in progress.
     */
    ProgressDialog dialogP;

	@Inject
	private HalloUserNotificationProvider noteProvider;

	/**
	 * The injected context, used for toasts and for the sign-in intent.
	 */
	@Inject
	private Context context;

	private Set<UserNotificationSetting> uSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.notification_settings_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_notifications_settings);
        
        dialogP = new ProgressDialog(NotificationSettingsActivity.this);

        // The request is asynchronous. Until onSuccess runs, the boxes show their layout defaults
        // and have no listeners.
        noteProvider.getUserNotificationSettings(new HalloGenericCallback<Set<UserNotificationSetting>>() {
    		@Override
    		public void onSuccess(Set<UserNotificationSetting> s) {
    			uSet = s;
    			for (UserNotificationSetting h : uSet) {
                    // Settings with no type are skipped. A type missing from the set leaves its
                    // box at the layout default.
                    if (h.getType() != null) {
    				switch (h.getType()) {
    				case NEW_MESSAGE:
    					newmessage.setChecked(h.getEnabled());
    					break;
    				case CONNECTION_REQUESTS:
    					connection.setChecked(h.getEnabled());
    					break;
    				case NEW_SUBSCRIBERS:
    					subscriber.setChecked(h.getEnabled());
    					break;
    				case NEW_LIKES:
    					likes.setChecked(h.getEnabled());
    					break;
    				case REPLIES:
    					replies.setChecked(h.getEnabled());
    					break;
    				case MENTIONS:
    					mentions.setChecked(h.getEnabled());
    					break;
    				case WORLD_MESSAGE_FROM_BLOKE:
    					world.setChecked(h.getEnabled());
    					break;
    				}
                    }
    			}
    			setListeners();
    		}

    		@Override
    		public void onFailure(APIError err, Throwable ex) {
                // An invalid-credentials error opens GlobalTabs with the "signin" extra. Every
                // failure, with or without an error object, then shows a toast and closes this
                // screen.
                if (err != null) {
                    if (err.getCode() == APIErrorCode.INVALID_CREDENTIALS) {
                        Intent intent = new Intent(context, GlobalTabs.class);
                        intent.putExtra("signin", true);
                        startActivity(intent);
                        finish();
                    }
                }
    			Toast.makeText(context, "Failed to load notification settings", Toast.LENGTH_SHORT).show();
    			NotificationSettingsActivity.this.finish();
    		}
    	});
    	

	}

	private void setListeners() {
            // CheckedTextView does not flip its own state on click, so each box's listener calls
            // toggle itself.
            newmessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            // The row passes taps on to its box, which makes the touch target larger.
            newmessage_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    newmessage.toggle();
                }
            });

            connection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            connection_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    connection.toggle();
                }
            });

            replies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            replies_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    replies.toggle();
                }
            });

            subscriber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            subscriber_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    subscriber.toggle();
                }
            });

            likes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            likes_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    likes.toggle();
                }
            });

            mentions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            mentions_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    mentions.toggle();
                }
            });

            world.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    ((CheckedTextView)view).toggle();
                }
            });

            world_bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    world.toggle();
                }
            });

            findViewById(R.id.title_save_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    HalloUserNotificationSource sess = new HalloUserNotificationSource(HalloClientSession.currentSession(), getBaseContext());
                    // The array order runs from connection first to world last and differs from
                    // the layout order. Position is the only link between each box and its
                    // setting, so swapping two entries would send one box's state as another
                    // setting's value.
                    boolean settings[] = {connection.isChecked(), newmessage.isChecked(), subscriber.isChecked(), likes.isChecked(), replies.isChecked(), mentions.isChecked(), world.isChecked()};

                    // The dialog is shown before the request and dismissed on both success and
                    // failure.
                    dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialogP.show();
                    dialogP.setMessage("Updating your settings");

                    sess.updateUserNotificationSettings(settings, new HalloClientCallback() {

                        @Override
                        protected void completed(boolean isSuccess, Object value, Throwable error) {
                            // On success, value is the saved set, which is copied onto the session
                            // user so that it holds the new settings.
                            if (isSuccess) {
                                Set<UserNotificationSetting> tempSet = (Set<UserNotificationSetting>) value;
                                HalloClientSession.currentSession().getSessionUser().setNotificationSettings(tempSet);
                                dialogP.dismiss();
                                NotificationSettingsActivity.this.finish();
                            } else {
                                dialogP.dismiss();
                                Toast.makeText(context, "Failed to save notification settings", Toast.LENGTH_SHORT).show();
                            }

                        }

                    });
                }
            });
        }

}
