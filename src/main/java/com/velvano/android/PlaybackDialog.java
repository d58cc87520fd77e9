/*
 * Plays a recorded audio file from a dialog, with one button that toggles between playing and
 * stopped. The button's image level is 1 while playing and 0 otherwise. The single MediaPlayer is
 * released on stop, on completion, on failure and when the dialog stops, and player is then set to
 * null.
 */
package com.velvano.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlaybackDialog extends Dialog implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	
	private ImageButton playbackButton;
	private File recordingFile;
	private MediaPlayer player;
	
	protected PlaybackDialog(Context context, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener cancelListener, File file) {
		super(context);
		this.setCancelable(true);
		this.setOnCancelListener(cancelListener);
		this.setOnDismissListener(onDismissListener);
		recordingFile = file;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playback_dialog);
        playbackButton = (ImageButton) findViewById(R.id.message_playback_button);
        playbackButton.setOnClickListener(this);
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		if(player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playbackButton.setImageLevel(0);
		mp.release();
		// Clears the field only if the finished player is still the current one, so a newer player
		// is not lost.
		if(player == mp) {
			player = null;
		}
	}

	@Override
	public void onClick(View v) {
		if(player != null && player.isPlaying()) {
			playbackButton.setImageLevel(0);
			player.stop();
			player.release();
			player = null;
		} else {
			playbackButton.setImageLevel(1);
			// A player that exists but is not playing, for example one that was paused, is
			// released before a new one is made.
			if(player != null) {
				player.release();
			}
			player = new MediaPlayer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(recordingFile);
				player.setDataSource(fis.getFD());
				// Plays on the voice-call audio stream.
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				player.prepare();
			} catch (IOException e) {
				// If opening or preparing fails, the button is reset and the player dropped
				// without starting; the finally block still closes the stream.
				playbackButton.setImageLevel(0);
				player.release();
				player = null;
				return;
			} finally {
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException ignored) {
					}
				}
			}
			player.setOnCompletionListener(this);
			player.start();
		}
		
	}
}
