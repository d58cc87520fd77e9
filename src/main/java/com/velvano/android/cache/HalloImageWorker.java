package com.velvano.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.velvano.android.TapVoxApplication;
import com.velvano.android.media.ImageCache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fills ImageViews with pictures from HalloImageCache, keyed by their address. A picture that is
 * not in memory is read from disk or downloaded on a worker thread, scaled so its shorter side is
 * IMAGE_SIZE, given rounded corners and cached. A view that has since been asked for another
 * picture, as recycled list rows are, does not get the older one.
 */
public class HalloImageWorker implements HalloImagePeon {
    private static final Executor executor = Executors.newFixedThreadPool(3);

    private final Context context;
    private final HalloImageCache imageCache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The address each view waits for.
    private final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private Bitmap loadingBitmap;
    private volatile boolean exitTasksEarly = false;

    @Inject
    public HalloImageWorker(Context context) {
        this.context = context;
        this.imageCache = HalloImageCache.getImageCache(context);
    }

    @Override
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    @Override
    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    // While set, queued loads are dropped.
    @Override
    public void setExitTasksEarly(boolean on) {
        exitTasksEarly = on;
    }

    @Override
    public void loadImage(Object data, final ImageView imageView) {
        if (data == null) {
            return;
        }
        final String key = String.valueOf(data);
        Bitmap bitmap = imageCache.getBitmapFromMemCache(key);
        if (bitmap != null) {
            pending.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        pending.put(imageView, key);
        imageView.setImageBitmap(loadingBitmap);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (exitTasksEarly || !key.equals(pending.get(imageView))) {
                    return;
                }
                Bitmap bitmap = imageCache.getBitmapFromDiskCache(key);
                if (bitmap == null) {
                    bitmap = download(key);
                }
                if (bitmap == null) {
                    return;
                }
                imageCache.addBitmapToCache(key, bitmap);
                final Bitmap loaded = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(pending.get(imageView))) {
                            pending.remove(imageView);
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        Bitmap original = ImageCache.retrieveImage(url);
        if (original == null) {
            return null;
        }
        double shorter = Math.min(original.getWidth(), original.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(original, (int) (original.getWidth() / shorter * TapVoxApplication.IMAGE_SIZE),
                (int) (original.getHeight() / shorter * TapVoxApplication.IMAGE_SIZE), true);
        if (scaled != original) {
            original.recycle();
        }
        Bitmap rounded = ImageCache.getRoundedCornerBitmap(scaled);
        scaled.recycle();
        return rounded;
    }

    @Override
    public boolean hasKey(Object data) {
        return imageCache.hasKey(String.valueOf(data));
    }

    @Override
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        return ImageCache.getRoundedCornerBitmap(bitmap, roundPx);
    }

    @Override
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        return ImageCache.getRoundedCornerBitmap(bitmap);
    }
}
