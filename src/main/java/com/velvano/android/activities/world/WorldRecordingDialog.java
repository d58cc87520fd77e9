/*
 * Records microphone audio into a given file for a set number of seconds while a dialog counts
 * down the seconds left. createNewInstance stores the length and the file path in the fragment
 * arguments. onCreate reads them back and builds the recorder and the countdown, onCreateView
 * binds the counter text, onStart starts recording and the timer together, and onStop stops and
 * releases the recorder. Recording ends when the countdown finishes, when the dialog or the area
 * outside it is tapped, or when the fragment stops, and a dismiss listener can be told when the
 * dialog closes.
 */
package com.velvano.android.activities.world;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvano.android.R;

import java.io.File;

public class WorldRecordingDialog extends DialogFragment {
	/**
	 * One recorder is used for the fragment's whole life; it is set to null after a failed start
	 * so that onStop skips it.
	 */
	private MediaRecorder recorder = new MediaRecorder();
	private CountDownTimer timer;
	private TextView countText;
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * The length is in seconds, and the file travels as its absolute path string under the keys
	 * "length" and "file", which onCreate reads back.
	 */
	static WorldRecordingDialog createNewInstance(int recordingLength,
			File recordingFile) {
		WorldRecordingDialog dialog = new WorldRecordingDialog();
		Bundle args = new Bundle();
		args.putInt("length", recordingLength);
		args.putString("file", recordingFile.getAbsolutePath());
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int recordingLength = this.getArguments().getInt("length");
		String recordingFile = this.getArguments().getString("file");

		// MediaRecorder needs the audio source set before the output format, and the format before
		// the encoder, so these calls must stay in this order; prepare waits until onStart.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordingFile);

		// Seconds become milliseconds with one tick per second, so a length of 10 gives 10000 ms;
		// integer division shows whole seconds left, so 9500 ms remaining displays "9".
		timer = new CountDownTimer(recordingLength * 1000, 1000) {
			@Override
			public void onFinish() {
				WorldRecordingDialog.this.dismiss();
			}

			@Override
			public void onTick(final long millisUntilFinished) {
				// The text change is posted through the view's own handler so that it runs on the
				// thread that owns the view.
				countText.getHandler().post(new Runnable() {
					@Override
					public void run() {
						countText.setText(Long.toString(millisUntilFinished / 1000));
					}
				});
			}
		};

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * The base dismissal runs first, then the optional listener is told, if one was set.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		this.dismissListener = listener;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.world_recording_dialog, container, false);
		countText = (TextView) view.findViewById(R.id.recording_count);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorldRecordingDialog.this.dismiss();
			}
		});
		// A tap outside cancels the dialog and a tap on the view dismisses it; either way the
		// fragment is torn down and recording ends early.
		this.getDialog().setCanceledOnTouchOutside(true);
		return view;
	}

	/**
	 * Preparation, recording and the countdown start in that order; if any step throws, the
	 * recorder is released and nulled, the user sees a short message and the dialog closes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			recorder.prepare();
			recorder.start();
			timer.start();
		} catch (Exception ex) {
			recorder.release();
			recorder = null;
			Toast.makeText(this.getActivity(),
					"An error occured, please rerecord your message",
					Toast.LENGTH_SHORT).show();
			this.dismiss();
		}
	}

	@Override
	public void onStop() {
		// A recorder already released by a failed start is null here and is skipped.
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException ex) {
				// Nothing was captured yet; the recorder is still released below.
			}
			recorder.release();
			// Cancelling the timer keeps onFinish from calling dismiss on a fragment that has
			// already stopped.
			timer.cancel();
		}
		super.onStop();
	}
}
