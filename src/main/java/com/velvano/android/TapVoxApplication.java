/*
 * Application subclass that builds the RoboGuice injector, with HalloModule bindings overriding
 * the default Robo module. It exposes itself through a static instance, along with static flags
 * for audio routing, telephony and image size. onCreate creates the injector before anything else
 * and constructs the background job objects. It then points the image cache at the cache dir and
 * registers a headset receiver that keeps noHeadPhones and the speakerphone in step with the plug
 * state.
 */
package com.velvano.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.google.inject.util.Modules;
import com.velvano.android.jobs.HalloAddressBookMatchingJob;
import com.velvano.android.jobs.HalloFacebookContactMatchingJob;
import com.velvano.android.jobs.HalloTwitterContactMatchingJob;
import com.velvano.android.jobs.HalloUserPreferencesJob;
import com.velvano.android.media.ImageCache;
import com.velvano.guice.modules.HalloModule;

import roboguice.RoboGuice;

public class TapVoxApplication extends Application {
    /**
     * Assigned in the constructor, so getInstance returns this object from construction on.
     */
    private static TapVoxApplication instance = null;
    public static boolean noHeadPhones = false;
    public static boolean speakers = false;
    public static boolean hasSms = false;
    public static boolean shouldSpeakerBeOn = false;
    public static int IMAGE_SIZE;
    
    private void bootstrapGuice() {
        // Bindings in HalloModule replace default Robo bindings for the same keys.
        RoboGuice.setBaseApplicationInjector(this,
                RoboGuice.DEFAULT_STAGE,
                Modules.override(
                        RoboGuice.newDefaultRoboModule(
                                this
                        )
                ).with(new HalloModule())
        );
    }
    public TapVoxApplication() {
        super();
        instance=this;
    }
    
    public static TapVoxApplication getInstance() {
        return instance;
    }
    
    @Override
    public void onCreate() {
        // The injector and IMAGE_SIZE are set before super.onCreate and before the jobs are
        // constructed.
        bootstrapGuice();
        IMAGE_SIZE = this.getResources().getDimensionPixelSize(R.dimen.user_image_size);
        super.onCreate();
        new HalloUserPreferencesJob();
        new HalloTwitterContactMatchingJob(this);
        new HalloFacebookContactMatchingJob(this);
        new HalloAddressBookMatchingJob(this);
        ImageCache.setFileDir(getApplicationContext().getCacheDir());
        // Assumed true until a headset broadcast arrives; ACTION_HEADSET_PLUG is sticky, so
        // registering can deliver the current state right away.
        noHeadPhones = true;
        this.registerReceiver(headphoneReceiverTemp, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        shouldSpeakerBeOn = true;
        // SMS availability is inferred from the telephony feature.
        hasSms = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    
    public BroadcastReceiver headphoneReceiverTemp = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 1 when plugged and 0 when unplugged; a missing extra gives
                // -1, which is treated as no headphones and turns the speaker on.
                int st = intent.getIntExtra("state", -1);
                boolean headphones = st > 0;
                noHeadPhones = !headphones;
                // Route audio to the speaker only when no headset is plugged in
                if (headphones) {
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
                } else {
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
                }
            }
        }

    };
}
