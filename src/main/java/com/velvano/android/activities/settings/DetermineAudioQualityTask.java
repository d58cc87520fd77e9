/*
 * Probes whether the device can record and play back wide-band audio, and stores the result under
 * the "qualitySetting" key of Settings as "wb" or "nb". It records about 300 ms from the
 * microphone as AMR wide-band into a temporary cache file, stops, then opens that file in a
 * MediaPlayer. "wb" is stored only if every step succeeds; any failure, or an API level below
 * GINGERBREAD_MR1, stores "nb". The call blocks its thread for the recording time. Every exit path
 * releases the recorder and any player it created, and deletes the test file once an output path
 * was set.
 */
package com.velvano.android.activities.settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;

import com.velvano.android.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Date;


public class DetermineAudioQualityTask {

    public static void determineQuality(Context ctx) {
        Date d = new Date();
        // The millisecond timestamp names the file, so repeated probes do not share a name.
        File testFile = new File(ctx.getCacheDir(), d.getTime() + ".tmp");

        MediaRecorder rec = new MediaRecorder();
        rec.setAudioSource(MediaRecorder.AudioSource.MIC);
        rec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // Devices below GINGERBREAD_MR1 skip the probe and are treated as narrow-band.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                // The encoder is set to 16 kHz mono at 26000 bit/s. A device that rejects any of
                // these settings is treated as narrow-band. The output file is not set yet, so
                // there is nothing to delete here.
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                rec.setAudioChannels(1);
                rec.setAudioSamplingRate(16000);
                rec.setAudioEncodingBitRate(26000);
            } catch (Exception e) {
                Settings.getInstance().putString("qualitySetting", "nb");
                rec.release();
                return;
            }
            rec.setOutputFile(testFile.getAbsolutePath());

            try {
                rec.prepare();
                rec.start();
            } catch (Exception ex) {
                Settings.getInstance().putString("qualitySetting", "nb");
                rec.release();
                testFile.delete();
                return;
            }

            try {
                // An interrupted sleep is ignored, so the recording may be shorter than 300 ms.
                Thread.sleep(300);
            } catch (Exception ex) {
            }

            try {
                // stop throws a RuntimeException when nothing valid was recorded, and that counts
                // as a failed probe.
                rec.stop();
            } catch (RuntimeException ex) {
                Settings.getInstance().putString("qualitySetting", "nb");
                rec.release();
                testFile.delete();
                return;
            }

            MediaPlayer mp = new MediaPlayer();

            try {
                mp.setDataSource(testFile.getAbsolutePath());
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare throws IOException when the recorded file cannot be opened for playback,
                // and that also yields "nb".
                mp.prepare();
            } catch (IOException e) {
                Settings.getInstance().putString("qualitySetting", "nb");
                mp.release();
                rec.release();
                testFile.delete();
                return;
            }

            // "wb" is reached only after recording, stopping and preparing playback all succeeded.
            Settings.getInstance().putString("qualitySetting", "wb");
            mp.release();
            rec.release();
            testFile.delete();
        } else {
            Settings.getInstance().putString("qualitySetting", "nb");
            rec.release();
        }

    }
}
