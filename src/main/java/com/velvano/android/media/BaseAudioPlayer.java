/*
 * Base class whose scheduled executor and MediaPlayer are filled by Guice field injection after
 * the injectable constructor runs.
 */
package com.velvano.android.media;

import android.media.MediaPlayer;

import com.google.inject.Inject;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class BaseAudioPlayer {

    @Inject
    public BaseAudioPlayer() {
    }

    @Inject
    protected ScheduledThreadPoolExecutor threadPoolExecutor;

    @Inject
    protected MediaPlayer mediaPlayer;

}
