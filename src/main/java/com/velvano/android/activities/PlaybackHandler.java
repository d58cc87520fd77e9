/*
 * Drives playback of one voice message inside a list row. A tap asks the callback to play, which
 * leads to startPlayback opening the progress bar and preparing a MediaPlayer. The audio is
 * downloaded once into a cache file on a background thread by following the API's redirect, then
 * loaded into the player on the UI thread. onPrepared starts the player if the row is still open
 * and schedules a 100 ms tick that updates the countdown and the progress bar. setParentView must
 * be called before any playback or UI method, because those methods use the bound views.
 */
package com.velvano.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvano.android.ExpandAnimation;
import com.velvano.android.R;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.client.HalloClientCallback;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloMessagePlaybackTracker;
import com.velvano.android.settings.Settings;
import com.velvano.android.share.FacebookPoster;
import com.velvano.android.util.HalloDataUtils;
import com.velvano.entity.Message;
import com.velvano.entity.WorldMessage;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One instance listens to its row's views and to its own MediaPlayer, so player events and taps
 * update the same state fields and views.
 */
public class PlaybackHandler implements View.OnClickListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener, View.OnLongClickListener
{
    /**
     * Cache file holding the downloaded audio. Null means nothing is loaded yet in this instance;
     * it is reset to null after a failed load so the next prepare downloads again.
     */
    private File tempFile;
    private final Activity activity;
    private final Message message;
    private final PlaybackCallback callback;

    private MediaPlayer mediaPlayer;
    /**
     * Last value passed to setButtonState, where true shows the play icon; it is reapplied when
     * the views are rebound.
     */
    private boolean playState;
    /**
     * Set only in onPrepared and cleared in stopPlayback; startPlayback uses it to choose between
     * resuming and preparing.
     */
    private boolean prepared;
    /**
     * Guards against a second prepare starting while a download or load is still running; every
     * failure path clears it.
     */
    private boolean preparing;
    /**
     * Changed only through startAnimation. It gates whether onPrepared starts audio and whether
     * onClick pauses.
     */
    private boolean expanded;
    
    /**
     * Static, so every handler schedules its ticks on the same single thread.
     */
    private static ScheduledThreadPoolExecutor threadPoolExecutor = null;
    /**
     * Static too: scheduling or cancelling from one handler replaces or stops the tick started by
     * another.
     */
    private static ScheduledFuture playbackTimer;
    private MPMetrics mpMetrics;
    /**
     * Multiplier applied to the dimension margins in getExpandedSize.
     */
    private double ratio = 2.0;
    /**
     * Last string built by createTimerText, kept so a rebound row can show the same countdown.
     */
    private String timeText;
    /**
     * Elapsed-time estimate in ms, advanced 100 per tick instead of being read from the player. It
     * stops advancing while paused because the tick checks isPlaying.
     */
    private float playbackTime;
    
    private int progress = 0;
    private int secondaryProgress = 0;
    private ImageButton playbackButton;
    private ProgressBar progressBar;
    private TextView timerText;
    private View parentView;

    /**
     * Creates the single-thread scheduler on first use and returns the same one afterwards.
     */
    private static ScheduledThreadPoolExecutor getExecutor() {
        if (threadPoolExecutor == null)
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        return threadPoolExecutor;
    }
    
    /**
     * Runs on the executor thread but posts its work to the UI thread, because it touches views.
     */
    private Runnable playbackTask = new Runnable() {
        public void run() {
            PlaybackHandler.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
                            // Example: duration 30000 and playbackTime 12000 give remaining 18 s,
                            // text "0:18", and progress 40.
                            int position = (int)playbackTime;
                            int length = mediaPlayer.getDuration();
                            // Integer division truncates, so the countdown shows whole seconds
                            // rounded down.
                            int remaining = (length - position) / 1000;
                            timerText.setText(createTimerText(remaining));
                            progress = (int)((double)position/length*100);
                            progressBar.setProgress(progress);
                            playbackTime+=100.0f;
                        }  
                    }
                    catch (Exception exception) {
                    }
                }
            });
        }
    };

    // speakerphone is turned off while headphones are plugged in
    public BroadcastReceiver headphoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra defaults to -1, which is handled like an unplugged headset,
                // turning the speaker on.
                int state = intent.getIntExtra("state", -1);
                AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                if (state > 0)
                    audioManager.setSpeakerphoneOn(false);
                else
                    audioManager.setSpeakerphoneOn(true);
            }
        }
    };

    /**
     * Same handling as headphoneReceiver, held as a separate receiver instance.
     */
    public BroadcastReceiver headphoneReceiverTemp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                if (state > 0)
                    audioManager.setSpeakerphoneOn(false);
                else
                    audioManager.setSpeakerphoneOn(true);
            }
        }
    };
    
    /**
     * No views are bound yet. The volume keys are pointed at the voice-call stream, the stream the
     * player uses.
     */
    public PlaybackHandler(Activity activity, Message message, PlaybackCallback callback)
    {
        this.activity = activity;
        this.message = message;
        this.callback = callback;

        this.prepared = false;
        this.preparing = false;
        this.expanded = false;

        // mixpanel
        mpMetrics = MPMetrics.getInstance(activity, Settings.getMixpanelApiToken());
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
    
    public void requestDeleteMessage(final Message message) {
    }
    
    private boolean isFromUser(Message msg) {
        return false;
    }

    /**
     * Binds this handler to a row view that may be recycled. The first binding resets the display;
     * later bindings restore the cached text, progress and button state.
     */
    public void setParentView(View view) {
        // find views
        ImageButton playbackButton = (ImageButton)view.findViewById(R.id.message_playback_button);
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.message_playback_progress);
        TextView timerText = (TextView)view.findViewById(R.id.message_playback_countdown);

        // expand touch area
        view.post(new Runnable()
        {
               // Posted so the button's hit rect is read after layout. The rect grows by 600 px on
               // each side, and the delegate is installed only when the button's parent is a View.
               public void run()
               {
                   Rect bounds = new Rect();
                   final ImageButton curbutton = playbackButton;
                   curbutton.getHitRect(bounds);
                   bounds.top-=600;
                   bounds.bottom+=600;
                   bounds.left-=600;
                   bounds.right+=600;
                   TouchDelegate touchArea = new TouchDelegate(bounds, playbackButton);
                   if(View.class.isInstance(curbutton.getParent()))
                       ((View)curbutton.getParent()).setTouchDelegate(touchArea);
               }
        });
            
        // set click listener
        playbackButton.setOnClickListener(this);

        // Only on a rebind is timeText known; the first binding fills it in below through
        // resetTimerText.
        if (this.parentView != null)
            timerText.setText(this.timeText);

        progressBar.setProgress(this.progress);
        progressBar.setSecondaryProgress(this.secondaryProgress);


        this.playbackButton = playbackButton;
        this.progressBar = progressBar;
        this.timerText = timerText;


        // First binding: the countdown shows the message's full duration, the play icon is set and
        // the bar is collapsed.
        if (this.parentView == null) {
            resetTimerText();
            setButtonState(true);
            progressBar.getLayoutParams().width = 0;
        } else
            setButtonState(playState);


        // getExpandedSize still measures against the previously bound parentView, since that field
        // is updated only on the last line.
        if (this.expanded) {
            progressBar.getLayoutParams().width = getExpandedSize();
        } else {
            progressBar.getLayoutParams().width = 0;
        }
        this.parentView = view;
    }
    
    /**
     * Expects the view's background to be a TransitionDrawable. It returns false so click and
     * long-click handling still run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        TransitionDrawable transition;
        transition = (TransitionDrawable)v.getBackground();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                transition.startTransition(500);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                transition.resetTransition();
                break;
        }
        
        return false;
    }
 
    /**
     * Clears the press highlight before showing a confirmation dialog; Yes passes the message to
     * requestDeleteMessage. It returns false, so the long press is reported as not consumed.
     */
    @Override
    public boolean onLongClick(View v)
    {
        TransitionDrawable transition = (TransitionDrawable)v.getBackground();
        transition.resetTransition();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage("Do you want to delete this message?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               requestDeleteMessage(message);
            }
            
        });
        builder.setNegativeButton("No", null);
        builder.show();
        
        return false;
    }
    
    /**
     * Pauses only when the row is open and audio is playing. Otherwise it hands the message to the
     * callback instead of starting playback directly.
     */
    @Override
    public void onClick(View v)
    {
        if (this.expanded && (this.mediaPlayer != null) && this.mediaPlayer.isPlaying())
            pausePlayback();
        else
            this.callback.playMessage(this.message);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferPercent)
    {
        progressBar.setSecondaryProgress(bufferPercent);
    }

    /**
     * Fires after the synchronous prepare in prepareMessage. The tick clock restarts at zero and
     * any earlier tick is cancelled before a new one is scheduled.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        this.preparing = false;
        this.prepared = true;
        this.playbackTime = 0.0f;

        if (playbackTimer != null) {
            playbackTimer.cancel(false);
        }

        // If the row was closed while the download ran, the player stays prepared but silent; a
        // later startPlayback starts it because prepared is now true.
        if (this.expanded) {
            mp.start();
            setButtonState(false);
        }

        // No initial delay, and a 100 ms period matching the 100 ms step added to playbackTime on
        // each tick.
        playbackTimer = getExecutor().scheduleAtFixedRate(playbackTask, 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The final tick may land short of the end, so the bar is forced to 100 before the row
        // collapses.
        if (playbackTimer != null)
            playbackTimer.cancel(false);

        progressBar.setProgress(100);
        setExpanded(false);
        resetTimerText();

        mp.release();
        this.mediaPlayer = null;
    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion, so errors take the same
     * teardown path.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        switch (what)
        {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            break;
        }
        
        return false;
    }

    /**
     * Takes whole seconds and pads the seconds to two digits: 125 becomes "2:05". It also caches
     * the result in timeText.
     */
    private String createTimerText(int length)
    {
        DecimalFormat format = new DecimalFormat("00");
        String seconds = format.format(length % 60);
        this.timeText = (length / 60) + ":" + seconds;
        return this.timeText;
    }

    public void resetTimerText()
    {
        // Requires the message to be a WorldMessage. Its duration in ms is turned into seconds, so
        // 65000 shows "1:05".
        this.timerText.setText(createTimerText(((WorldMessage)this.message).getDuration().intValue() / 1000));
    }

    public void setButtonState(boolean play)
    {
        this.playState = play;
        if (play)
            this.playbackButton.setImageResource(R.drawable.play_button);
        else
            this.playbackButton.setImageResource(R.drawable.pause_button);
    }

    /**
     * Creates a fresh player on each call. Without a cache file it downloads on a new thread;
     * otherwise it loads the file directly on the calling thread.
     */
    private void prepareMessage()
    {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnPreparedListener(this);

        if(tempFile == null)
        {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // The file is named from the message id in the app cache directory. If it
                    // already exists, the network steps are skipped and it is reused.
                    tempFile = new File(PlaybackHandler.this.activity.getCacheDir(), "w" + message.getId() + ".tmp");
                    if (!tempFile.exists()) {
                        final URL messageURL = new URL(Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/sound/");
                       
                        // When a valid social session exists and the user's setting allows it, a
                        // play action is posted asynchronously; all its results are ignored and it
                        // does not hold up the download.
                        Facebook facebook = FacebookPoster.getFacebookObject();
                        if (facebook != null && facebook.isSessionValid()) {
                            if (Settings.getInstance().getOGPlayEnabled(HalloClientSession.currentSession().getSessionUser().getUserName())) {
                                Bundle params = new Bundle();
                                String messageLink = "http://voicemsg.example/" + message.getSender().getUserName() + "/messages/" + message.getId() + "/";
                                params.putString("voice_message", messageLink);
                                AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
                                mAsyncRunner.request("me/halloinc:play", params, "POST", new AsyncFacebookRunner.RequestListener() {
                                    public void onComplete(String response, Object state) {
                                    }
                                    public void onIOException(IOException e, Object state) {
                                    }
                                    public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                    }
                                    public void onMalformedURLException(MalformedURLException e, Object state) {
                                    }
                                    public void onFacebookError(FacebookError e, Object state) {
                                    }
                                }, null);
                            }
                        }

                        HttpURLConnection urlConnection = (HttpURLConnection)messageURL.openConnection();
                        try {
                            // The User-Agent is built from the package version, OS release, locale
                            // and device. Any failure here leaves the connection's default agent
                            // in place.
                            final PackageInfo info = TapVoxApplication.getInstance().getPackageManager().getPackageInfo(
                                TapVoxApplication.getInstance().getPackageName(), 0);
                            final String version = info.versionName;
                            final String versionCode = "" + info.versionCode;
                            final String deviceManufacturer = android.os.Build.MANUFACTURER;
                            final String deviceModel = android.os.Build.MODEL;
                            final String osVersion = android.os.Build.VERSION.RELEASE;
                            final String localization = Locale.getDefault().toString(); 
                            final String useragent = "VoiceMsg-Android/" + version + " rv:" + version + "-" + versionCode + " (Android " + osVersion + "; " + localization + "; " + deviceManufacturer + " " + deviceModel
                                + ")";
                            urlConnection.setRequestProperty("User-Agent", useragent);
                        } catch(Exception e) { }

                        // the sound itself is served from the redirect target
                        urlConnection.setInstanceFollowRedirects(false);
                        // Reading the header sends the request. With no Location header the URL
                        // constructor throws MalformedURLException, an IOException, which the
                        // outer catch handles by deleting the file.
                        URL realUrl = new URL(urlConnection.getHeaderField("Location"));
                        urlConnection.disconnect();
                        URLConnection soundConnection = realUrl.openConnection();
                        soundConnection.addRequestProperty("Accept", "audio/mp3, application/octet-stream");
                        soundConnection.addRequestProperty("Accept-Encoding", "gzip, deflate");

                        int size = soundConnection.getContentLength();
                        int downloaded = 0;

                        // The response body passes through HalloDataUtils.decodedBody together
                        // with the connection before it is written to the cache file.
                        InputStream inputStream = HalloDataUtils.decodedBody(soundConnection, soundConnection.getInputStream());
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;

                        FileOutputStream fileOutput = null;
                        try {
                            fileOutput = new FileOutputStream(tempFile);
                            // Copies 1 KB at a time until read returns -1. Example: size 20480 and
                            // downloaded 10240 give 50 on the secondary bar.
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                fileOutput.write(buffer, 0, bufferLength);
                                downloaded += bufferLength;
                                int progress = (int)((downloaded / (double)size) * 100);
                                PlaybackHandler.this.progressBar.setSecondaryProgress(progress);
                            }
                        } finally {
                            inputStream.close();
                            if (fileOutput != null)
                                fileOutput.close();
                        }

                    }

                    // The cached file is loaded on the UI thread. MediaPlayer allows the
                    // descriptor to be closed once setDataSource returns, so the finally block is
                    // fine.
                    activity.runOnUiThread(new Runnable() {
                        
                        public void run()
                        {
                            try
                            {
                                FileInputStream fInput = new FileInputStream(tempFile);
                                try {
                                    mediaPlayer.setDataSource(fInput.getFD());
                                    mediaPlayer.prepare();
                                } finally {
                                    fInput.close();
                                }
                                // Playback is reported only after prepare has succeeded.
                                HalloMessagePlaybackTracker.trackMessage(message, 
                                        HalloClientSession.currentSession(),
                                        new HalloClientCallback());  
                            }
                            catch (Exception e1)
                            {
                                preparing = false;
                                if (tempFile != null)
                                {
                                    tempFile.delete();
                                    tempFile = null;
                                }
                            }
                        }
                    });
                }
                catch (IOException exception) {
                    // A network or file error gets the same cleanup as a load failure.
                    preparing = false;
 
                    if (tempFile != null)
                    {
                        tempFile.delete();
                        tempFile = null;
                    }
                }
            }
        });
        thread.start();
        }
        else
        {
            // Cached path: prepare runs synchronously here, so onPrepared fires before this method
            // returns.
            try
            {
                FileInputStream fInput = new FileInputStream(tempFile);
                try {
                    mediaPlayer.setDataSource(fInput.getFD());
                    mediaPlayer.prepare();
                } finally {
                    fInput.close();
                }
                HalloMessagePlaybackTracker.trackMessage(message, 
                        HalloClientSession.currentSession(),
                        new HalloClientCallback()); 
            }
            catch (IOException e)
            {
                this.preparing = false;
                tempFile.delete();
                tempFile = null;
            }
        }
    }

    /**
     * Has no effect unless the row is open. A player that is not yet prepared is left alone, but
     * the button, bar and countdown are still reset.
     */
    public void stopPlayback()
    {
        if (this.expanded) {
            if (this.prepared && this.mediaPlayer != null) {
                AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);             
                               
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
    
                if (playbackTimer != null)
                    playbackTimer.cancel(false);
    
                this.prepared = false;
            }
    
            setButtonState(true);
            startAnimation(false);
            resetTimerText();
        }
    }
    
    /**
     * Opening a closed row either starts a prepare or resumes a prepared player. An open row only
     * resumes. A prepare already in progress only gets the animation.
     */
    public void startPlayback()
    {
        if (!this.expanded) {
            startAnimation(true);
            mpMetrics.track("play_world", null);
            mpMetrics.flushAll();

            if (!this.prepared && !this.preparing)
            {
                AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
                // The speaker is turned on only when the application reports no headphones.
                audioManager.setSpeakerphoneOn(TapVoxApplication.noHeadPhones);  

                this.preparing = true;
                prepareMessage();
            }
            else if (this.prepared && this.mediaPlayer != null)
            {
                AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(TapVoxApplication.noHeadPhones);

                this.mediaPlayer.start();
                setButtonState(false);
            }
        } else {
            if (this.prepared && this.mediaPlayer != null) {
                AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(TapVoxApplication.noHeadPhones);
                
                this.mediaPlayer.start();
                setButtonState(false);
            }
        }
    }

    /**
     * Leaves the player prepared, so startPlayback resumes from the same position.
     */
    public void pausePlayback()
    {
        if ((this.mediaPlayer != null) && this.mediaPlayer.isPlaying())
        {
            AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
                    
            this.mediaPlayer.pause();
            setButtonState(true);
        }
    }

    /**
     * Acts only on a change of state, so repeated calls with the same value do nothing.
     */
    public void setExpanded(boolean expand)
    {
        if (this.expanded != expand) {
            if (expand)
                startPlayback();
            else
                stopPlayback();
        }
    }
    
    public void setExpandedRation(double ratio)
    {
        this.ratio = ratio;
    }
    
    
    /**
     * Width left for the bar after the button, the timer and the scaled margins. Example: parent
     * 720, button 96, timer 80, and dimensions 8, 12 and 48 at ratio 2 give 720 - 312 = 408.
     */
    private int getExpandedSize()
    {
        Resources resources = this.activity.getResources();
        int spacing = 0;
        spacing += this.playbackButton.getWidth();
        spacing += this.timerText.getWidth();
           
        spacing += (int)(ratio * resources.getDimensionPixelSize(R.dimen.conv_image_to_parent_margin));
        spacing += (int)(ratio * resources.getDimensionPixelSize(R.dimen.conv_playback_to_image_margin));
        spacing += (int)(ratio * resources.getDimensionPixelSize(R.dimen.conv_max_image_size));

        return this.parentView.getWidth() - spacing;
    }

    public void startAnimation(boolean expand)
    {
        this.expanded = expand;
        if (expand) {
            // Starts at width 1 so the bar is laid out before ExpandAnimation grows it to the
            // expanded size.
            progressBar.getLayoutParams().width = 1;
            progressBar.requestLayout();
        }
        progressBar.startAnimation(new ExpandAnimation(this.progressBar, getExpandedSize(), expand));
        this.parentView.invalidate();
    }
}
