/*
 * Records from the microphone to a 3GPP file while a dialog shows a countdown, and dismisses
 * itself when time runs out or on any touch or click. onStart launches a background thread that
 * prepares and starts the recorder, then a Timer posts run() to the UI handler once a second. The
 * stopped and recorderPrepared flags are shared between that thread and onStop under the dialog's
 * lock. If the thread finds the dialog already stopped, it releases the recorder instead of
 * starting it. If preparing fails once, recording is retried with a plainer encoder setup; a
 * second failure cancels the dialog.
 */
package com.velvano.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvano.android.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingDialog extends Dialog implements View.OnClickListener, Runnable {
	
	private MediaRecorder recorder;
	private TextView countText;
	private int timeRemaining;
	private Context context;
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnDismissListener dismissListener;
	private File recordingFile;
	/**
	 * Fires each second and posts this dialog's run() to the UI thread through handler.
	 */
	private Timer timer = new Timer();
	private Handler handler = new Handler();
	private boolean animationRunning = false;
	private android.graphics.drawable.AnimationDrawable frameAnim;
	private boolean recorderPrepared = false;
	private boolean hasErrored = false;
	private boolean stopped = false;

	public RecordingDialog(
			Context context,
			int time,
			DialogInterface.OnDismissListener onDismissListener,
			DialogInterface.OnCancelListener cancelListener,
			File recordingFile,
			boolean drastic) {
		// Cancelable, with the given cancel listener; the recorder is configured here but not
		// prepared until startRecording.
		super(context, true, cancelListener);
		this.recordingFile = recordingFile;
		this.setOnDismissListener(onDismissListener);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		// The "wb" quality setting selects wideband AMR in mono at 16 kHz and 26 kbps; any other
		// value uses narrowband AMR.
		if(Settings.getInstance().getSafeString("qualitySetting").equals("wb")) {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(16000);
			recorder.setAudioEncodingBitRate(26000);
		} else {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
    	recorder.setOutputFile(recordingFile.getAbsolutePath());
		this.timeRemaining = time;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.recording_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x01312D00));
        countText = (TextView) findViewById(R.id.recording_count);
        // The wake lock is created here, so startRecording must not run before onCreate.
        wakeLock = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My wakelook");
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		this.dismiss();
		return true;
	}
	/**
	 * Does nothing unless animationRunning is set. Each time it does run, it reloads the spinner
	 * background and starts its frame animation, and clears the flag only on that start branch.
	 */
	private void animate() {
		if(animationRunning) {
			ImageView imgView = (ImageView) findViewById(R.id.recording_progress);
	        imgView.setBackgroundResource(R.anim.spinner_progress);
	        imgView.setVisibility(View.VISIBLE);
	        frameAnim = (AnimationDrawable) imgView.getBackground();
	        frameAnim.setVisible(false, false);
	        if (frameAnim.isRunning()) {
	            frameAnim.stop();
	        } else {
	            frameAnim.start();
	            animationRunning = false;
	        }
		}
	}
	private PowerManager.WakeLock wakeLock; 
	protected void startRecording() {
		// The wake lock ends on its own after 40 s. A retry through startRecording() acquires it again.
		wakeLock.acquire(40000);
		new Thread(new Runnable() { 
			public void run() {
				try {
					recorder.prepare();
					// Holding the dialog's lock keeps onStop from releasing the recorder between
					// the stopped check and the start.
					synchronized(RecordingDialog.this) {
						if(stopped) {
							recorder.release();
							return;
						}
						animationRunning = true;
						recorderPrepared = true;
						recorder.start();
						Thread.sleep(200);
						// The first tick comes at once, then one every 1000 ms.
						timer.scheduleAtFixedRate(new TimerTask() {
							public void run() {
								handler.post(RecordingDialog.this);
							}
						}, 0, 1000);
					}
				} catch (IOException e) {
					// On the first failure, retry once with the basic narrowband encoder.
					if(hasErrored) {
						// A second IOException, after the narrowband retry, cancels the dialog.
						RecordingDialog.this.cancel();
					} else {
						recorder.release();
						recorder = new MediaRecorder();
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						recorder.setOutputFile(recordingFile.getAbsolutePath());
						hasErrored = true;
						// The retry runs on a fresh thread and acquires the wake lock again.
						startRecording();
					}
				} catch (Exception e) {
					RecordingDialog.this.cancel();
				}
			} 
		}).start();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reset under the lock because the recording thread reads the flag inside the same
		// monitor.
		synchronized(this) {
			stopped = false;
		}
		startRecording();
	}

	@Override
	public void run() {
		animate();
		// Example with time 3: the ticks show 3, 2 and 1, and the fourth tick dismisses the
		// dialog.
		if(timeRemaining > 0) {
			this.countText.setText(Integer.toString(timeRemaining));
			timeRemaining--;
		} else {
			this.dismiss();
		}
	}
	@Override
    protected void onStop() {
		// Setting stopped under the lock makes a recorder that is still preparing get released by
		// its own thread. The recorder and timer are torn down here only if recording actually
		// started.
		synchronized(this) {
			stopped = true;
			if(recorderPrepared) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				recorder.reset();
				recorder.release();
				timer.cancel();
				animate();	
			}
		}
		super.onStop();
	}

	@Override
	public void onClick(View arg0) {
		this.dismiss();
		
	}
}
