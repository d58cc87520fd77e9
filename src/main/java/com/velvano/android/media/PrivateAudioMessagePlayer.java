/*
 * Plays one private audio message at a time inside a list row, keeping that row's play button,
 * countdown text and progress bar in step with playback. handleClick and checkMessage attach the
 * row widgets for the message being shown. togglePlayback pauses, resumes, or starts a first play;
 * a first play expands the bar and calls preparePlayback. preparePlayback fetches the audio into
 * the cache on a background thread, then posts preparation to the handler. onPrepared starts the
 * player and schedules playbackTask every 100 ms, and onCompletion resets and collapses the row.
 * The playRequest counter, shared by release, preparePlayback and the posted preparation, keeps a
 * stale download from taking over the player.
 */
package com.velvano.android.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.velvano.android.ExpandAnimation;
import com.velvano.android.R;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.client.HalloClientSession;
import com.velvano.android.client.HalloMessagePlaybackTracker;
import com.velvano.android.util.HalloDataUtils;
import com.velvano.entity.AudioMessage;
import com.velvano.entity.GroupMessage;
import com.velvano.entity.Message;
import com.velvano.entity.OneToOneMessage;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;

/**
 * T must be both a Message and an AudioMessage, so currentMessage offers an id, a listened flag
 * and a duration; mediaPlayer and threadPoolExecutor are inherited rather than declared here.
 */
public class PrivateAudioMessagePlayer<T extends Message & AudioMessage> extends BaseAudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener  {

	@Inject
	private Context context;

	@Inject
	private MPMetrics mpMetrics;
	@Inject
	private HalloClientSession currentSession;
	@Inject
	private Resources resources;

	private TextView timer;

	private ProgressBar progressBar;

	@InjectResource(R.drawable.play_button)
	private Drawable playIcon;
	@InjectResource(R.drawable.pause_button)
	private Drawable pauseIcon;

	private ImageButton playButton;

	private View parentView;

	/**
	 * Handle for the repeating UI update; it is cancelled before each new prepare and on release
	 * so that only one update loop runs.
	 */
	private ScheduledFuture playbackTimer;

	/**
	 * Duration passed to ExpandAnimation for user-driven expand and collapse; 0 is used instead to
	 * snap a recycled row into state.
	 */
	private static final int DEFAULT_TIME = 200;

	@Inject
	private Handler handler;


	/**
	 * True while the bar is expanded; togglePlayback uses it to tell a paused message (resume)
	 * from one not yet loaded, and onPrepared starts playback only while it is set.
	 */
	private boolean expanded = false;

	protected T currentMessage;
	/**
	 * Raised by every preparePlayback and by release; a posted preparation goes ahead only if the
	 * number it captured still matches.
	 */
	private int playRequest;
	
	@Inject
	public PrivateAudioMessagePlayer(){

	}
	
	protected boolean isCurrentMessage(Message message) {
		return currentMessage != null && currentMessage.equals(message);
	}

	/**
	 * Three cases: playing pauses; expanded but stopped resumes without fetching again; anything
	 * else is a first play that expands, fetches, marks the message listened and records a metric.
	 */
	protected void togglePlayback() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playButton.setImageDrawable(playIcon);
		} else if(expanded){
			mediaPlayer.start();
			playButton.setImageDrawable(pauseIcon);
		} else{
			// Expanding first sets expanded before the background fetch can finish, which is what
			// lets onPrepared start the player.
			expandOutAnimation(DEFAULT_TIME);
			preparePlayback();
			playButton.setImageDrawable(pauseIcon);

			// The broadcast goes out only on the first listen, so conversation lists refresh their
			// unread state once per message.
			if(!currentMessage.hasBeenListenedTo()){
				currentMessage.setHasBeenListenedTo(true);
				LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context); 
				Intent broadcastIntent = new Intent("com.velvano.notifications.ConversationsModifiedNotification");
				broadcaster.sendBroadcast(broadcastIntent);
			}

			// Messages of neither kind send no metric; if put fails, the event is sent with empty
			// properties.
			if(currentMessage instanceof OneToOneMessage){
				JSONObject prop = new JSONObject();
				try{
					prop.put("play_private_type", "1_1");
				}catch(JSONException e){

				}
				mpMetrics.track("play_private", prop);
			}else if(currentMessage instanceof GroupMessage){
				JSONObject prop = new JSONObject();
				try{
					prop.put("play_private_type", "group");
				}catch(JSONException e){

				}
				mpMetrics.track("play_private", prop);
			}

		}

	}

	public void onPause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Raising playRequest first makes any preparation already posted return without touching the
	 * released player.
	 */
	public void release() {
		playRequest++;
		if(playbackTimer != null)
			playbackTimer.cancel(false);
		mpMetrics.flushAll();
		mediaPlayer.release();
	}

	public void reset(){
		mediaPlayer.reset();
	}

	/**
	 * Whether the timer text may be written; cleared when the current row view is rebound to
	 * another message so the countdown stops writing into it.
	 */
	private boolean updateTime = false;

	/**
	 * Called when a row is bound. If the row shows the current message, it takes over that row's
	 * widgets and syncs the icon and expansion. Otherwise it shows the play icon and, if this is
	 * the view the player was using, stops timer writes and collapses it at once.
	 */
	public void checkMessage(Message currentMessage, View parentView, final TextView timer, ProgressBar progressBar, ImageButton playButton){


		if(isCurrentMessage(currentMessage))
		{
			this.playButton = playButton;
			this.timer = timer;
			this.progressBar = progressBar;
			this.parentView = parentView;
			this.updateTime = true;
			if (mediaPlayer.isPlaying()){
				playButton.setImageDrawable(pauseIcon);
			}else{
				playButton.setImageDrawable(playIcon);
			}
			// A playing message shown in a newly bound row is expanded with duration 0, so it
			// appears already open.
			if(mediaPlayer.isPlaying() && !expanded)
				expandOutAnimation(0);
		}
		else{ 
			playButton.setImageDrawable(playIcon);
			if (parentView.equals(this.parentView)) {
				this.updateTime = false;
				retractInAnimation(0);
			}
		}
	}


	/**
	 * Clicking the loaded message just toggles it; clicking another one collapses the old row,
	 * restores its timer and resets the player before taking the new row's widgets and starting a
	 * first play.
	 */
	public void handleClick(T currentMessage, View parentView, final TextView timer, ProgressBar progressBar, ImageButton playButton){

		// Clicked the message that is already loaded
		if(isCurrentMessage(currentMessage))
		{
			this.playButton = playButton;
			this.timer = timer;
			this.progressBar = progressBar;
			this.parentView = parentView;
			this.updateTime = true;
			togglePlayback();
		}
		else{ // Switching playback to a different message
			if(this.expanded)
				retractInAnimation(DEFAULT_TIME);

			playButton.setImageDrawable(playIcon);

			// Uses the old row's timer before it is replaced, so that row shows the full length
			// again: 75000 ms gives "1:15".
			if(this.currentMessage != null)
				this.timer.setText(createTimerText(((AudioMessage)this.currentMessage).getDuration().intValue()/1000 ));


			// After reset the player is not playing and expanded is false, so togglePlayback takes
			// the first-play branch for the new message.
			mediaPlayer.reset(); 

			this.playButton = playButton;
			this.timer = timer;
			this.progressBar = progressBar;

			//Reset the progress
			this.progressBar.setProgress(0);
			this.progressBar.setSecondaryProgress(0);

			this.parentView = parentView;
			this.currentMessage = currentMessage;
			this.updateTime = true;

			togglePlayback();

		} 

	}

	protected void retractInAnimation(int duration){

		playButton.setImageDrawable(playIcon);

		this.expanded = false;

		// The bar width is the parent width minus the button, the timer and two of each margin and
		// image size. With a 720 px parent, button 80, timer 60 and dimensions 8, 4 and 100:
		// 80+60+16+8+200 = 364, so the bar gets 356 px.
		int filledSpace = 0;
		filledSpace += playButton.getWidth();
		filledSpace += timer.getWidth();
		filledSpace += resources.getDimensionPixelSize(R.dimen.conv_image_to_parent_margin) * 2;
		filledSpace += resources.getDimensionPixelSize(R.dimen.conv_playback_to_image_margin) * 2;
		filledSpace += resources.getDimensionPixelSize(R.dimen.conv_max_image_size) * 2;

		Animation a = new ExpandAnimation(progressBar, parentView.getWidth() - filledSpace, false, duration);
		progressBar.startAnimation(a);
		parentView.invalidate();
	}

	protected void expandOutAnimation(int duration) {

		this.expanded = true;

		int filledSpace = 0;
		filledSpace += playButton.getWidth();
		filledSpace += timer.getWidth();																				
		filledSpace += resources.getDimensionPixelSize(R.dimen.conv_image_to_parent_margin) * 2;
		filledSpace += resources.getDimensionPixelSize(R.dimen.conv_playback_to_image_margin) * 2;
		filledSpace += resources.getDimensionPixelSize(R.dimen.conv_max_image_size) * 2;

		Animation a = new ExpandAnimation(progressBar, parentView.getWidth() - filledSpace, true, duration);
		progressBar.startAnimation(a);
		parentView.invalidate();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reset returns the player to idle and the collapse clears expanded, so the next click is
		// a first play; the cached file is then found and nothing is fetched again.
		mp.reset();
		playButton.setImageDrawable(playIcon);
		retractInAnimation(DEFAULT_TIME);
		// The timer is written only while the row still belongs to this message.
		if (updateTime) {
			timer.setText(createTimerText(((AudioMessage) currentMessage)
					.getDuration().intValue() / 1000));
		}
	}

	/**
	 * Elapsed milliseconds counted by playbackTask in 100 ms steps rather than read from the
	 * player; cleared on each prepare.
	 */
	private float playbackTime = 0;

	@Override
	public void onPrepared(MediaPlayer mp) {
		//Reset the playback timing
		playbackTime = 0;

		//Stop the previous, if one is running
		if(playbackTimer != null)
			playbackTimer.cancel(false);

		// If the row collapsed before preparation finished, the player is left prepared but not
		// started.
		if(this.expanded){
			mp.start();
		}

		// Every tenth of a second update the UI
		playbackTimer = threadPoolExecutor.scheduleAtFixedRate(playbackTask, 0, 100, TimeUnit.MILLISECONDS);

	}

	/**
	 * Minutes are unpadded and seconds use two digits: 75 gives "1:15", and 5 gives "0:05".
	 */
	protected String createTimerText(int seconds) {
		DecimalFormat df = new DecimalFormat("00");
		return (seconds)/60 + ":"
		+ df.format((seconds)%60);
	}

	protected void preparePlayback() {
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		// Download the audio to a cache file, then hand it to the player

		final T message = currentMessage;
		final int request = ++playRequest;
		Thread thread = new Thread(new Runnable() {
			File tempFile = null;

			@Override
			public void run() {
				
					
					try {
						// The cache file is named from the message id; if it already exists, the
						// network steps are skipped entirely.
						tempFile = new File(context.getCacheDir(), "o" + message.getId() + ".tmp");
						if(!tempFile.exists()){
							URL url = new URL(com.velvano.android.settings.Settings.getInstance().getAPIUrl() + "/messages/" + message.getId() + "/sound/");
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							// The session id goes in a cookie so that the sound endpoint accepts
							// the request.
							conn.addRequestProperty("Cookie", "TVSESSIONID="+currentSession.getSessionId());
							try {
								PackageInfo pInfo = TapVoxApplication
										.getInstance().getPackageManager()
										.getPackageInfo(TapVoxApplication.getInstance().getPackageName(), 0);
								String string_version = pInfo.versionName;
								String string_revision = pInfo.versionCode+"";
								String string_brand = Build.MANUFACTURER;
								String string_model = Build.MODEL;
								String string_release = Build.VERSION.RELEASE;
								String string_locale = Locale.getDefault().toString();

								String ua = "VoiceChat-Android/"+string_version+" rv:"+string_version+"-"+string_revision+" (Android "+string_release+"; "+string_locale+"; "+string_brand+" "+string_model+")";
								conn.setRequestProperty("User-Agent", ua);
							}catch(Exception ex){

							}
							// The sound endpoint redirects to the actual file; read the target ourselves
							conn.setInstanceFollowRedirects(false);
							// With redirects off, the first response's Location header holds the
							// file address; the second connection reads that.
							URL url2 = new URL(conn.getHeaderField("Location"));
							conn.disconnect();
							URLConnection conn2 = url2.openConnection();
							conn2.addRequestProperty("Accept", "audio/mp3, application/octet-stream");
							conn2.addRequestProperty("Accept-Encoding", "gzip, deflate");


							int fileSize = conn2.getContentLength();
							InputStream in = conn2.getInputStream();
							byte[] buffer = new byte[1024];
							int len1 = 0;
							int total = 0;

							FileOutputStream fos = null;
							try {
								in = HalloDataUtils.decodedBody(conn2, in);
								fos = new FileOutputStream(tempFile);
								while ( (len1 = in .read(buffer)) > 0 ) {
									fos.write(buffer, 0, len1);
									total += len1;
									// Download progress as a percentage: 51200 of 102400 bytes
									// gives 50, which is shown as the bar's secondary progress.
									final int progress = (int) (( (double) total / (double) fileSize) * 100);

									// The progress update is posted because the widget must be
									// touched on the handler's thread, not this download thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											progressBar.setSecondaryProgress(progress);
										}
									});

								}
							} finally {
								try {
									in.close();
								} finally {
									if (fos != null)
										fos.close();
								}
							}
						}
						

						// Preparation runs on the handler's thread, the same one that runs the
						// playRequest checks and the widget updates.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A later click or release has taken the player over.
								if (request != playRequest)
									return;
								FileInputStream inputStream = null;
								try {
									inputStream = new FileInputStream(tempFile);
									mediaPlayer.setDataSource(inputStream.getFD());
									mediaPlayer.prepare(); // blocks
									HalloMessagePlaybackTracker.trackMessage(message, HalloClientSession.currentSession());
								}catch(Exception ex){
									mediaPlayer.reset();
									retractInAnimation(DEFAULT_TIME);
									tempFile.delete();
									Toast.makeText(context, "Failed to play message", Toast.LENGTH_SHORT).show();
								}finally{
									if(inputStream != null){
										try{
											inputStream.close();
										}catch(IOException e){

										}
									}
								}
							}
						});
					} catch (IOException e) {

					// The partial file is deleted so that the exists check on the next attempt
					// does not take it for a complete download.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									context,
									"Failed to download message",
									Toast.LENGTH_SHORT
									).show();
						}
					});


					if(tempFile != null){
						tempFile.delete();
						tempFile = null;
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Runs on the executor every 100 ms and only posts the real work to the handler. With a 75000
	 * ms duration and playbackTime 20000, the timer shows "0:55" and progress is 26.
	 */
	protected final Runnable playbackTask = new Runnable(){

		@Override
		public void run() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					try{
					if(mediaPlayer != null )
						if(mediaPlayer.isPlaying()){


							int msCurPos = (int)playbackTime;
							int msTotalSeconds = mediaPlayer.getDuration();

							int totalSeconds = (msTotalSeconds - msCurPos) / 1000;
							if(updateTime)
								timer.setText(createTimerText(totalSeconds));


							double progress = ((double)msCurPos / (double)msTotalSeconds) * 100;

							progressBar.setProgress((int)progress);

							// Time advances only on ticks where the player is playing, so paused
							// time is not counted.
							playbackTime = playbackTime + 100;
						}
					}catch(Exception ex){

					}
				}
			});

		}

	};

}
