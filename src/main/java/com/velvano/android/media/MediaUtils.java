package com.velvano.android.media;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

public class MediaUtils {

    /**
     * The length of a recording in milliseconds, read by preparing a player on it; -1 when the
     * file can't be opened or played.
     */
    public static int getAudioLength(File file) {
        MediaPlayer player = new MediaPlayer();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            player.setDataSource(inputStream.getFD());
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return -1;
        } finally {
            player.release();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
