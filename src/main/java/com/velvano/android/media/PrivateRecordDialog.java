/*
 * Records up to 30 seconds of microphone audio into a given file while shown as a dialog. onCreate
 * configures the injected recorder, using wideband AMR when allowed and narrowband otherwise.
 * onStart hands recorderRunner to the executor, which prepares and starts recording, then
 * schedules a one-second tick that posts timerUpdater to the handler. The countdown ending, a
 * touch on the dialog box, or a touch outside cancels the dialog, and onCancel stops recording and
 * notifies the callback only if recording began without failure. The flags recorderPrepared,
 * hasErrored and dontSend are shared between the recording thread and the cancel path.
 */
package com.velvano.android.media;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.velvano.android.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class PrivateRecordDialog extends RoboDialogFragment {

	/**
	 * Seconds available for recording; the countdown starts here.
	 */
	protected static final int length = 30;

	@Inject
	protected ScheduledThreadPoolExecutor executor;

	@Inject
	protected Timer timer;

	@Inject
	protected Context context;

	protected PowerManager.WakeLock wakeLock;
	@Inject
	protected PowerManager powerManager;

	@Inject
	protected MediaRecorder recorder;

	protected File inputFile;

	protected int timeRemaining;

	protected boolean animationRunning = false;

	@InjectView(R.id.recording_progress)
	protected ImageView progressBar;

	@InjectView(R.id.recording_count)
	protected TextView recordingCounter;

	protected boolean recorderPrepared = false;
	/**
	 * Set after the first prepare failure so that the narrowband retry happens only once.
	 */
	protected boolean hasErrored = false;

	/**
	 * Given by the creator; when true, onCreate skips the wideband settings and uses narrowband
	 * from the start.
	 */
	protected boolean isError = false;

	@Inject
	protected Handler handler;

	/**
	 * Set when the recording thread fails, so onCancel resets without calling the callback.
	 */
	protected boolean dontSend = false;

	protected RecorderCallback callback;

	protected DialogInterface.OnDismissListener dismissListener;

	protected DialogInterface.OnCancelListener cancelListener;

	public PrivateRecordDialog() {
	}

	public PrivateRecordDialog(File inputFile,
			DialogInterface.OnDismissListener dismissListener,
			DialogInterface.OnCancelListener cancelListener, boolean error) {
		this.inputFile = inputFile;
		this.isError = error;
		this.dismissListener = dismissListener;
		this.cancelListener = cancelListener;
	}

	public PrivateRecordDialog(File inputFile, RecorderCallback callback) {
		this.inputFile = inputFile;
		this.callback = callback;
	}

	public static PrivateRecordDialog newInstance() {
		return new PrivateRecordDialog();
	}

	public static PrivateRecordDialog newInstance(File recordingFile,
			DialogInterface.OnDismissListener dismissListener,
			DialogInterface.OnCancelListener cancelListener, boolean error) {

		return new PrivateRecordDialog(recordingFile, dismissListener,
				cancelListener, error);
	}

	public static PrivateRecordDialog newInstance(File inputFile,
			RecorderCallback callback) {
		return new PrivateRecordDialog(inputFile, callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.recording_dialog, null);

		getDialog().getWindow()
		.setBackgroundDrawable(new ColorDrawable(70000000));

		View db = v.findViewById(R.id.dialog_box);

		// Touching the dialog box cancels the dialog, which takes the same onCancel path as the
		// countdown ending.
		db.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getDialog().cancel();
				return true;
			}
		});


		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar);

		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My wakelook");

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		// Wideband needs API level 10. If any wideband setter throws, the recorder is replaced
		// with a fresh narrowband one before the output file is set.
		if(Build.VERSION.SDK_INT >= 10 && !isError){
			try{
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

				recorder.setAudioChannels(1);          
				recorder.setAudioSamplingRate(16000);
				recorder.setAudioEncodingBitRate(26000);
			}catch(Exception ex){
				recorder.release();
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

				recorder
				.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}else{
			recorder
			.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		recorder.setOutputFile(inputFile.getAbsolutePath());

		timeRemaining = length;
	}

	@Override
	public void onStart() {
		super.onStart();

		getDialog().setCanceledOnTouchOutside(true);

		startRecording();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		recorder.release();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// recorderPrepared is true only once start was reached, so stop is called only on a
		// started recorder. dontSend blocks the callback after a recording-thread failure.
		if(recorderPrepared && !dontSend) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			recorder.stop();
			recorder.reset();
			timer.cancel();

			if (callback != null) {
				callback.completedRecording();
			}
		} else {
			// Recording never started or it failed: the recorder is only reset and the callback is
			// not notified.
			recorder.reset();
			timer.cancel();
		}

		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling the timer and removing pending timerUpdater posts keeps any tick from running
		// after the dialog is gone.
		timer.cancel();
		handler.removeCallbacks(timerUpdater);

		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	/**
	 * Each tick shows the remaining count and then decrements it, so with 30 the counter shows 30
	 * down to 1, and the tick at 30 seconds cancels the dialog.
	 */
	Runnable timerUpdater = new Runnable() {

		@Override
		public void run() {
			animate();
			if (timeRemaining > 0) {
				recordingCounter.setText(Integer.toString(timeRemaining));
				timeRemaining--;
			} else {
				getDialog().cancel();
			}
		}
	};

	/**
	 * Runs on the executor thread. recorderPrepared is set before start, so a cancel from that
	 * point on goes through stop and the callback.
	 */
	Runnable recorderRunner = new Runnable() {

		@Override
		public void run() {
			try {
				recorder.prepare();
				animationRunning = true;
				recorderPrepared = true;
				recorder.start();
				Thread.sleep(200);

				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						handler.post(timerUpdater);
					}
				}, 0, 1000);
			} catch (IOException e) {
				// A prepare failure gets one retry with a fresh narrowband recorder through
				// startRecording; a second failure cancels the dialog.
				if (hasErrored) {
					// We've already tried everything, give up
					getDialog().cancel();
				} else {
					// Retry once with the basic encoder
					recorder.release();
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder
					.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					recorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(inputFile.getAbsolutePath());
					hasErrored = true;
					startRecording();
				}
			} catch (Exception e) {
				// Any other failure cancels the dialog with dontSend set, so no recording is
				// reported.
				dontSend = true;
				getDialog().cancel();
			}
		}

	};

	protected void startRecording() {
		// The 40000 ms wake-lock timeout outlasts the 30-second countdown; the lock is taken again
		// on the retry.
		wakeLock.acquire(40000);
		executor.execute(recorderRunner);
	}

	private void animate() {
		// animationRunning is cleared once the frame animation starts, so the spinner is set up
		// only on the first tick after recording begins.
		if (animationRunning) {
			progressBar.setBackgroundResource(R.anim.spinner_progress);
			progressBar.setVisibility(View.VISIBLE);

			final AnimationDrawable frameAnim = (AnimationDrawable) progressBar
					.getBackground();
			frameAnim.setVisible(false, false);
			if (frameAnim.isRunning()) {
				frameAnim.stop();
			} else {
				frameAnim.start();
				animationRunning = false;
			}
		}
	}

	/**
	 * Notified from onCancel once a started recording has been stopped.
	 */
	public interface RecorderCallback {
		public void completedRecording();
	}

}
