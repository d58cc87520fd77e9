/*
 * Lets the user record a short voice message, add a caption that autocompletes the names of users
 * they follow, choose Facebook and Twitter sharing, preview the audio and post it, either as a new
 * world message or as a reply to a "parent" message passed in the launching intent. onCreate
 * builds the screen, names a cache file from a timestamp and opens the recording dialog at once;
 * the dialogs write into that file, and cancelling the recording dialog closes the activity.
 * onResume loads the session user's sharing settings into facebookOn and twitterOn, the switch
 * listeners change them, and postMessage and its upload callbacks read them. postMessage measures
 * the recording, logs an analytics event and uploads it; on success or failure it puts the result
 * into static lists on the feed fragments and finishes.
 */
package com.velvano.android.activities.world;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velvano.android.R;
import com.velvano.android.RecordingWorldDialog;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.activities.GlobalTabs;
import com.velvano.android.activities.fragment.AlertDialogFragment;
import com.velvano.android.activities.settings.ShareSettingsActivity;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloMessageRepliesSource;
import com.velvano.android.client.HalloSubscriptionsSource;
import com.velvano.android.client.HalloWorldMessagesSource;
import com.velvano.android.media.MediaUtils;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.share.TwitterPoster;
import com.velvano.entity.User;
import com.velvano.entity.WorldMessage;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * Also acts as the preview player's completion listener, so the preview button image is restored
 * when playback ends on its own.
 */
public class WorldMessageCreationActivity extends RoboFragmentActivity
                                          implements MediaPlayer.OnCompletionListener {
    /**
     * Id used with showDialog, onCreateDialog and removeDialog for the recording dialog; it is the
     * only id onCreateDialog handles.
     */
    private static final int RECORDING_DIALOG = 0;

    @InjectView(R.id.world_message_creation_facebook_row) private View facebookRow;
    @InjectView(R.id.world_message_creation_facebook_username) private TextView facebookUsername;
    @InjectView(R.id.world_message_creation_facebook_image) private ImageView facebookImage;
    @InjectView(R.id.world_message_creation_twitter_row) private View twitterRow;
    @InjectView(R.id.world_message_creation_twitter_username) private TextView twitterUsername;
    @InjectView(R.id.world_message_creation_twitter_image) private ImageView twitterImage;
    @InjectView(R.id.world_message_creation_playback_button) private ImageButton playbackButton;
    @InjectView(R.id.world_message_creation_caption) private MultiAutoCompleteTextView captionText;

    /**
     * Looked up with findViewById in onResume rather than injected, so it is null until the first
     * onResume has run.
     */
    private ToggleButton twitterSwitch;

    /**
     * Taken once in onCreate. Its millisecond value names the recording file, and it also supplies
     * the id and creation date of the placeholder message built when an upload fails.
     */
    private Date tempId;
    private MPMetrics mpMetrics;
    /**
     * Set in onResume from the user's settings, changed by the switch listeners, and read by
     * postMessage for analytics and by the upload callbacks to decide whether to cross-post.
     */
    private boolean facebookOn = false;
    private boolean twitterOn = false;
    private boolean replyFlag;
    private ToggleButton facebookSwitch;
    private Button postButton;
    private ArrayList<String> userNameList;
    private final User user = HalloClientSession.currentSession().getSessionUser();

    /**
     * A single player serves every preview; previewClicked resets it before each new play and
     * onDestroy releases it.
     */
    private MediaPlayer player = new MediaPlayer();
    ProgressDialog dialogP;
    /**
     * Holds the recording dialog last built by onCreateDialog so onPause can dismiss it.
     */
    Dialog dialog = null;
    /**
     * Cache file shared by the recording dialogs, which write it, and by previewClicked and
     * postMessage, which read it.
     */
    private File recordingFile;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
        // the custom title layout to be applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.world_message_creation_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.world_message_creation_title);
        
                
        // The post button belongs to the custom title layout set above, so it can only be found
        // once setFeatureInt has inflated that layout.
        this.postButton = (Button) this.findViewById(R.id.title_post_button);
        this.postButton.setOnClickListener(new View.OnClickListener() {
           
            @Override
            public void onClick(View v) {
                postMessage(v);
            }
        });
        
        this.dialogP = new ProgressDialog(this);
        
        // MultiAutoCompleteTextView uses the tokenizer to pick which part of the caption to match
        // against the name list loaded below.
        this.captionText.setTokenizer(new TaggingTokenizer());
        this.captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
        this.captionText.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
                // The text size switches between 11sp for an empty field and 15sp once any
                // character is present, and changes back whenever the length returns to zero.
                if(text.length() == 0){
                    captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
                }else{
                    captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                }
            }
            
            
        });
        // Limits the caption to 50 characters; setFilters replaces any filters declared in the
        // layout.
        InputFilter lengthFilter = new InputFilter.LengthFilter(50); 
        InputFilter[] caption = { lengthFilter }; 
        captionText.setFilters(caption);
        
        this.tempId = new Date();
        // Events tracked with this client are flushed in onDestroy.
        this.mpMetrics = MPMetrics.getInstance(this, Settings.getMixpanelApiToken());
        
        this.captionText.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the soft keyboard on key down only. Returning false still lets the
                // text view handle the key itself.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(captionText.getWindowToken(), 0);
                    } 
                }
                return false;
            }
        });
        // Loads the names of users the session user follows. Only on success do they become the
        // autocomplete adapter; on failure the caption has no suggestions.
        HalloSubscriptionsSource subscriptionsSource = new HalloSubscriptionsSource(HalloClientSession.currentSession().
                  getSessionUser(), HalloClientSession.currentSession(),this);
     
        subscriptionsSource.loadMyFollowingStrings(new HalloClientCallback() {
            
            @Override
            protected void completed(boolean success, Object data, Throwable t) {                
                if (success){
                    userNameList = (ArrayList<String>) data;
                    captionText.setAdapter(
                                new ArrayAdapter<String>(getBaseContext(), 
                                R.layout.hallo_autocomplete_listitem,userNameList));
                    
                }
                
            }
        });
        
        // The file name is "w", then the timestamp in milliseconds, then ".tmp"; for example, a
        // tempId of 1000 ms gives w1000.tmp in the cache directory.
        this.recordingFile = new File(getCacheDir(), "w" + this.tempId.getTime() + ".tmp");
        // The recording dialog opens before the user interacts with the form; onCreateDialog
        // builds it.
        showDialog(RECORDING_DIALOG);
    }
    
    /**
     * Handler for the post button. The intent extras are read again on every post, and the spinner
     * shown before either upload is dismissed first in its callback, whatever the outcome.
     */
    public void postMessage(View v){
        //send message to server.
        String caption = captionText.getText().toString();

        // A value of -1 means the length could not be read, and the post stops here. Any other
        // value is used for the analytics duration, the upload and the failure placeholder.
        final int duration = MediaUtils.getAudioLength(recordingFile);
        
        // If there's some error getting the audio length, 
        //we can't send the message
        if(duration == -1) {
            Toast.makeText(this, "An error has occurred, unable to send message", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The parent is null when the intent has no "parent" extra; only the reply branch uses it.
        WorldMessage parent = getIntent().getParcelableExtra("parent");
        this.replyFlag = getIntent().getBooleanExtra("replyFlag", false);
        
        JSONObject properties = new JSONObject();
        try {
            // Only whether a caption is present is logged, not its text. If a put throws, the keys
            // that follow it are skipped and the event is still tracked with the keys added so
            // far.
            properties.put("caption", !TextUtils.isEmpty(caption));
            properties.put("facebook_share", this.facebookOn);
            properties.put("twitter_share", this.twitterOn);
            properties.put("duration", duration);
            properties.put("reply", this.replyFlag);
        } catch (JSONException e) {
        }
        this.mpMetrics.track("send_world", properties);
        // Reply branch: the upload goes through a replies source bound to the parent. On success
        // the new message goes back to the caller as the "message" extra with RESULT_OK, and it is
        // queued for the profile feed only.
        if(this.replyFlag){
        	dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	dialogP.show();
        	dialogP.setMessage("Posting your Message");
            HalloMessageRepliesSource source = new HalloMessageRepliesSource(
                    parent, HalloClientSession.currentSession(), getBaseContext());
            
            
            
            try {
                source.postReplyMessage(this.recordingFile, Long.valueOf(duration), caption, new HalloClientCallback() {
                   
                    @Override
                    protected void completed(boolean success, Object data, Throwable t) {
                    	dialogP.dismiss();
                        if(success) {
                        	Intent in = new Intent();
                        	Bundle b = new Bundle();
                            // A static queue on ProfileFeedFragment that is shared across screens;
                            // the message waits there to be read by that fragment.
                            ProfileFeedFragment.queueMessages.add((WorldMessage) data);
                            if (facebookOn){
                            	FacebookPoster.postPublicFacebookWorldMessage((WorldMessage) data);
                            }
                            if (twitterOn){
                            	TwitterPoster.postPublicWorldMessage((WorldMessage) data);
                            }
                            b.putParcelable("message", (WorldMessage) data);
                            in.putExtras(b);
                            setResult(RESULT_OK,in);
                            finish();
                        }
                        else{
                            // A failure builds a local placeholder from tempId, the duration and
                            // the caption, flagged as an error and already listened to. It is
                            // added to the profile's error list so it can be resent from there.
                            WorldMessage m = new WorldMessage();                           
                            m.setId(tempId.getTime());                            
                            m.setDuration(duration);
                            m.setCreatedOn(tempId);
                            m.setSender(HalloClientSession.currentSession().getSessionUser());
                            m.setHasBeenListenedTo(true);
                            m.setSnippet(caption);
                            m.setIsError(true);
                            ProfileFeedFragment.errorMessages.add(m);
                            GlobalTabs.changeTab(3);
                            // A duration of 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(WorldMessageCreationActivity.this, "Your message has failed to send. Resend via Profile tab", 0).show();
                            finish();
                        }
                        // The source is disposed after either outcome has been handled.
                        source.dispose();
                    }
                });
            }catch(Exception e) {
                
            }
        } else {
        	// New-message branch: no result is set for the caller. On success the message is
        	// queued for both the main feed and the profile feed, and the global tabs are switched
        	// before finishing.
        	dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	dialogP.show();
        	dialogP.setMessage("Posting your Message");
            HalloWorldMessagesSource source = new HalloWorldMessagesSource(
                    HalloClientSession.currentSession(), getBaseContext());
            
            try { 
                // Both endpoints take the duration as a Long.
                source.postWorldMessage(this.recordingFile, Long.valueOf(duration), 
                         caption, new HalloClientCallback() {
                    
                    @Override
                    protected void completed(boolean success, Object data, Throwable t) {
                    	dialogP.dismiss();
                        if(success) {
                        	Toast.makeText(WorldMessageCreationActivity.this, "Your message has been posted", 0).show();
                            FeedFeedFragment.queueMessages.add((WorldMessage) data);
                            ProfileFeedFragment.queueMessages.add((WorldMessage) data);
                            if (facebookOn){
                            	FacebookPoster.postPublicFacebookWorldMessage((WorldMessage) data);
                            }
                            if (twitterOn){
                            	TwitterPoster.postPublicWorldMessage((WorldMessage) data);
                            }
                            GlobalTabs.changeTab(3);
                            finish();
                        }
                        else{
                        	// This is the same failure placeholder as in the reply branch: its id
                        	// and creation date come from tempId, and it is marked as an error.
                        	WorldMessage m = new WorldMessage();                           
                            m.setId(tempId.getTime());                            
                            m.setDuration(duration);
                            m.setCreatedOn(tempId);
                            m.setSender(HalloClientSession.currentSession().getSessionUser());
                            m.setHasBeenListenedTo(true);
                            m.setSnippet(caption);
                            m.setIsError(true);
                            ProfileFeedFragment.errorMessages.add(m);
                            GlobalTabs.changeTab(3);
                            Toast.makeText(WorldMessageCreationActivity.this, "Your message has failed to send. Resend via Profile tab", 0).show();
                            finish();
                        }
                        source.dispose();
                    }
                });
            }catch(Exception e) {
                
            }
        }
            
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player cannot be used again; that is only acceptable here because the
        // activity is ending.
        this.player.release();
        // Sends any analytics events still queued, including the "send_world" event.
        this.mpMetrics.flushAll();
    }
    @Override
    protected void onPause() {
        // Closes the recording dialog if one was built, and turns off the speakerphone that a
        // preview may have turned on.
        if(dialog != null) {
            dialog.dismiss();
        }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setSpeakerphoneOn(false);
        
        super.onPause();
    }


    /**
     * Runs again after returning from ShareSettingsActivity, so sharing that was enabled there
     * shows up without restarting the screen. The row click handlers and switch listeners are
     * attached again on every resume.
     */
    @Override
    protected void onResume() {
    	
        final User me = HalloClientSession.currentSession().getSessionUser();
        facebookSwitch = (ToggleButton) findViewById(R.id.world_message_creation_facebook_switch);
        twitterSwitch = (ToggleButton) findViewById(R.id.world_message_creation_twitter_switch);
        
        facebookRow.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                facebookSwitch.toggle();
            }
        });
        
        twitterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterSwitch.toggle();
            }
        });
        
        this.facebookOn = me.getFacebookSharingEnabled();
        this.twitterOn = me.getTwitterSharingEnabled();

        // Registered on each resume; the player keeps the same listener for its whole life.
        this.player.setOnCompletionListener(this);
        
        // On the first resume no checked-change listener is attached yet, so these setChecked
        // calls do not trigger one. On later resumes, the listener from the previous onResume runs
        // if the checked state actually changes.
        if(me.getFacebookSharingEnabled()) {
            this.facebookOn = true;
            
            this.facebookUsername.setVisibility(View.VISIBLE);
            this.facebookUsername.setText(me.getDisplayedName());
            this.facebookSwitch.setVisibility(View.VISIBLE);
            this.facebookSwitch.setChecked(me.getFacebookSharingEnabled());
            this.facebookImage.setImageResource(R.drawable.facebooklogo_active);
        }
        else {
            this.facebookOn = false;
            this.facebookUsername.setVisibility(View.GONE);
            this.facebookSwitch.setChecked(false);
            this.facebookImage.setImageResource(R.drawable.facebooklogo_inactive);
        }
        
        if(me.getTwitterSharingEnabled()) {
            this.twitterOn = true;
            
            this.twitterUsername.setVisibility(View.VISIBLE);
            this.twitterUsername.setText(Settings.getInstance().getTwitterName());
            this.twitterSwitch.setVisibility(View.VISIBLE);
            this.twitterSwitch.setChecked(me.getTwitterSharingEnabled());
            this.twitterImage.setImageResource(R.drawable.twittericon_active);
        }
        else {
            this.twitterOn = false;
            this.twitterUsername.setVisibility(View.GONE);
            this.twitterSwitch.setChecked(false);
            this.twitterImage.setImageResource(R.drawable.twittericon_inactive);
        }
        
        // Trace for a user without Facebook sharing who checks the switch: isChecked is true and
        // sharing is disabled, so ShareSettingsActivity opens. setChecked(false) then re-enters
        // this listener with isChecked false, the else branch runs, facebookOn becomes false and
        // the name is hidden.
        this.facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (me.getFacebookSharingEnabled()==false && isChecked){
                    Intent intent = new Intent(WorldMessageCreationActivity.this, ShareSettingsActivity.class);
                    WorldMessageCreationActivity.this.startActivity(intent);
                    
                    facebookSwitch.setChecked(me.getFacebookSharingEnabled());
                }
                else if (me.getFacebookSharingEnabled() && isChecked){
                    facebookOn = true;
                    facebookUsername.setVisibility(View.VISIBLE);
                    facebookUsername.setText(me.getDisplayedName());
                    facebookImage.setImageResource(R.drawable.facebooklogo_active);
                }
                else{
                    facebookOn = false;
                    facebookUsername.setVisibility(View.GONE);
                    facebookImage.setImageResource(R.drawable.facebooklogo_inactive);
                }
                
            }
            
            });
        // Follows the same three cases as the Facebook listener. A check while sharing is disabled
        // opens settings and unchecks the switch again, and the name shown comes from Settings
        // rather than from the user object.
        this.twitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (me.getTwitterSharingEnabled()==false && isChecked){
                    Intent intent = new Intent(WorldMessageCreationActivity.this, ShareSettingsActivity.class);
                    WorldMessageCreationActivity.this.startActivity(intent);
                    
                    twitterSwitch.setChecked(me.getTwitterSharingEnabled());
                }
                else if (me.getTwitterSharingEnabled() && isChecked){
                    twitterOn = true;
                    twitterUsername.setVisibility(View.VISIBLE);
                    twitterUsername.setText(Settings.getInstance().getTwitterName());
                    twitterImage.setImageResource(R.drawable.twittericon_active);
                }
                else{
                    twitterOn = false;
                    twitterUsername.setVisibility(View.GONE);
                    twitterImage.setImageResource(R.drawable.twittericon_inactive);
                }
                
            }
            
        });
                
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
    	super.onStop();
    }

    /**
     * Opens the fragment-based recording dialog, which writes to the same recordingFile that the
     * preview and the upload read.
     */
    public void recordButtonClicked(View view) {
        FragmentManager fm = getSupportFragmentManager();
        WorldRecordingDialog.createNewInstance(60,
                this.recordingFile).show(fm, "dialog");
    }

    /**
     * showDialog reuses a cached dialog unless it was removed. The dismiss listener in
     * onCreateDialog removes it, so a retry gets a freshly built dialog.
     */
    public void retryClicked(View view) {
        showDialog(RECORDING_DIALOG);
    }

    /**
     * Acts as a toggle: if the player is playing, the click stops it and restores the speaker and
     * button; otherwise it loads the file and plays it from the start.
     */
    public void previewClicked(View view) {
        if(this.player.isPlaying()) {
            this.player.stop();
            
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.setSpeakerphoneOn(false);
            
            this.playbackButton.setImageResource(R.drawable.previewmessagebutton);
        }
        else {
            // reset returns the player to its idle state, where setDataSource is allowed again
            // after an earlier stop or completion.
            this.player.reset();
            
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(this.recordingFile);
                // The stream is closed in the finally block on both the success path and the error
                // path, after setDataSource and prepare have run.
                this.player.setDataSource(stream.getFD());
                // Playing on the voice-call stream lets the speakerphone setting below choose
                // between the earpiece and the loudspeaker.
                this.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                this.player.prepare();
            } catch (IOException e) {
                Toast.makeText(this, "An error occurred, unable to play recording", 
                        Toast.LENGTH_SHORT).show();
                return;
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The speakerphone is turned on only when TapVoxApplication.noHeadPhones is true.
            am.setSpeakerphoneOn(TapVoxApplication.noHeadPhones);
            
            this.player.start();
            
            this.playbackButton.setImageResource(R.drawable.stoppreviewbutton);
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.playbackButton.setImageResource(R.drawable.previewmessagebutton);
    }
    
    /**
     * isCanceled is shared by the two listeners of the dialog built in this call. Cancelling
     * removes the dialog and finishes the activity, and once the flag is set the dismiss listener
     * no longer calls removeDialog. For any other id, the method returns whatever dialog was last
     * built, or null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final AtomicBoolean isCanceled = new AtomicBoolean(false);
        switch(id) {
        case RECORDING_DIALOG:
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(!isCanceled.get()) {
                        removeDialog(RECORDING_DIALOG);
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    removeDialog(RECORDING_DIALOG);
                    isCanceled.set(true);
                    finish();
                }
            };
            dialog = new RecordingWorldDialog(this, 30, dismissListener,
                    cancelListener, recordingFile);
            break;
        }
        return dialog;
    }
    
    /**
     * Back never finishes the activity directly. It shows a confirmation fragment, and only that
     * fragment's click listener calls finish.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
                
            }
        };
        
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, "Are you sure? Your message will not be saved.", "No", "Yes", null, l);
        dialog.show(getSupportFragmentManager(), "backDialog");
    }
}
