/*
 * Shows a dialog that records microphone audio into a given file while counting down a number of
 * seconds. The constructor sets up the MediaRecorder. The first tap on the dialog box shows a
 * spinner and starts a background thread. That thread prepares and starts the recorder, then
 * schedules a one-second timer that posts the dialog itself, as a Runnable, to the UI handler.
 * Each tick updates the countdown and dismisses the dialog at zero, while a later tap or touch
 * dismisses it early. The stopped flag and the dialog's monitor let onStop and the recording
 * thread agree on who releases the recorder.
 */
package com.velvano.android;

import android.app.Dialog;
import android.app.ProgressDialog;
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

public class RecordingWorldDialog extends Dialog
        implements android.view.View.OnClickListener, Runnable {

    private TextView countText;
    private ImageView imgView;
    /**
     * Bound to the thread that constructs the dialog; timer ticks are posted through it so run()
     * touches views on that thread rather than on the Timer thread.
     */
    private Handler handler = new Handler();
    private PowerManager.WakeLock wakeLock;
    private Timer timer = new Timer();
    /**
     * Replaced by the retry path in doRecord; every prepare, start, reset and release happens
     * while holding the dialog's monitor, together with reads and writes of stopped.
     */
    private MediaRecorder recorder = new MediaRecorder();
    private File recordingFile;
    /**
     * Seconds still to count; shown and then decremented once per tick.
     */
    private int timeRemaining;
    /**
     * False until the first tap; it switches taps from starting to dismissing and decides whether
     * onStop resets the recorder or only releases it.
     */
    private boolean allowed = false;
    /**
     * Set once recording starts; animate() acts only while it is true and clears it after starting
     * the frame animation.
     */
    private boolean animationRunning = false;
    ProgressDialog dialogP;
    /**
     * Limits the IOException retry in doRecord to a single attempt.
     */
    private boolean hasErrored = false;
    /**
     * Set by onStop under the monitor; a recording thread that has not prepared yet sees it and
     * releases instead of starting.
     */
    private boolean stopped = false;

    /**
     * length is the countdown in seconds; the recorder is configured in the order MediaRecorder
     * requires: source, then output format, then encoder and its options, then the output file.
     */
    public RecordingWorldDialog(Context context, int length, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener, File targetFile) {
        super(context, true, onCancelListener);
        setOnDismissListener(onDismissListener);

        recordingFile = targetFile;

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // The "wb" setting selects mono AMR wideband at 16 kHz and 26000 bps; any other value sets
        // only the narrowband encoder and leaves other options at their defaults.
        if (Settings.getInstance().getSafeString("qualitySetting").equals("wb")){
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(26000);
        } else {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        recorder.setOutputFile(targetFile.getAbsolutePath());
        timeRemaining = length;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recording_world_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(20000000));
        countText = (TextView) findViewById(R.id.recording_count);
        // Placeholder until the first tick, which fires immediately and replaces it with
        // timeRemaining.
        countText.setText("30");
        TextView tapText = (TextView) findViewById(R.id.tap_to_stop);
        tapText.setText("tap to start");
        imgView = (ImageView) findViewById(R.id.recording_progress);
        imgView.setBackgroundResource(R.drawable.p_19);
        PowerManager manager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Created here but acquired only in doRecord, with a timeout.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My wakelook");
    }

    @Override
    protected void onStart() {
        findViewById(R.id.dialog_box).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // allowed is set only after doRecord returns, which is immediate because
                        // doRecord just spawns a thread; a second tap then dismisses.
                        if (!allowed) {
                            dialogP = new ProgressDialog(getOwnerActivity());
                            dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            dialogP.show();
                            dialogP.setMessage("Preparing to Record");
                            doRecord();
                            allowed = true;
                        } else {
                            dismiss();
                        }
                    }
                });
        super.onStart();
    }

    /**
     * Before recording is requested, touches reaching the dialog are consumed without dismissing
     * it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (allowed) {
            dismiss();
        }
        return true;
    }

    /**
     * On the first tick after recording starts, this swaps the label and image to the spinner
     * animation, finds it not running, starts it and clears animationRunning, so later ticks do
     * nothing here.
     */
    private void animate() {
        if (animationRunning) {
            TextView tapText = (TextView) findViewById(R.id.tap_to_stop);
            tapText.setText("tap anywhere to stop");
            imgView.setBackgroundResource(R.anim.spinner_progress);
            AnimationDrawable frameAnim = (AnimationDrawable) imgView.getBackground();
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
     * The wake lock is taken with a 45000 ms timeout, so it ends by itself. The timer starts with
     * no delay and a 1000 ms period. With length 30, the first tick shows 30 and the tick at about
     * 30 s finds 0 and dismisses.
     */
    private void doRecord() {
        wakeLock.acquire(45000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holding the monitor from the stopped check through start() keeps onStop from
                    // releasing the recorder in between.
                    synchronized (RecordingWorldDialog.this) {
                        if (stopped) {
                            recorder.release();
                            dialogP.dismiss();
                            return;
                        }
                        recorder.prepare();
                        animationRunning = true;

                        recorder.start();
                    }
                    Thread.sleep(200);
                    dialogP.dismiss();
                    timer.scheduleAtFixedRate(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(RecordingWorldDialog.this);
                                }
                            }, 0, 1000);
                } catch (IOException e) {
                    // A second IOException, seen after the retry, cancels the dialog; the first
                    // one rebuilds the recorder and calls doRecord again, which spawns a new
                    // thread and takes the wake lock again.
                    if (hasErrored) {
                        dialogP.dismiss();
                        cancel();
                    } else {
                        // Retry once with a fresh recorder using the default encoder
                        synchronized (RecordingWorldDialog.this) {
                            recorder.release();
                            recorder = new MediaRecorder();
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                            recorder.setOutputFile(recordingFile.getAbsolutePath());
                        }
                        // Set before the recursive call so that a failure of the retry takes the
                        // cancel branch.
                        hasErrored = true;
                        doRecord();
                    }
                } catch (Exception e) {
                    dialogP.dismiss();
                    cancel();
                }
            }
        }).start();
    }

    /**
     * Runs on the handler's thread once per timer tick.
     */
    @Override
    public void run() {
        animate();
        if (timeRemaining > 0) {
            countText.setText(Integer.toString(timeRemaining));
            timeRemaining--;
        } else {
            dismiss();
        }
    }

    @Override
    protected void onStop() {
        // The recorder is only reset once recording was requested. Before the first tap it was
        // never prepared, so it is only released.
        if (allowed) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Marking stopped under the same monitor the recording thread uses makes a thread that
            // has not yet prepared release the recorder and return.
            synchronized (this) {
                stopped = true;
                recorder.reset();
                recorder.release();
            }
            // Cancelling the timer stops further ticks from being scheduled.
            timer.cancel();
            animate();
        } else {
            recorder.release();
        }
        super.onStop();
    }

    /**
     * Dismisses the dialog whenever it is used as a view click listener.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }
}
