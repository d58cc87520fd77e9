package com.velvano.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The dialog that plays a recording back. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackDialogTest {

	@Test
	public void aTapPlaysTheRecordingAndTheNextTapStopsIt() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlaybackDialog dialog = new PlaybackDialog(activity, null, null, File.createTempFile("recording", ".3gp"));
		dialog.show();
		ImageButton button = (ImageButton) dialog.findViewById(R.id.message_playback_button);
		button.performClick();
		assertEquals(1, button.getDrawable().getLevel());
		button.performClick();
		assertEquals(0, button.getDrawable().getLevel());
	}
}
