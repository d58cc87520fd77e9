package com.velvano.android.media;

/**
 * Holds the callback for a loaded picture, the same one that ImageCache's loads call.
 */
public class ImageCacheFragment {

    public interface ImageLoadCallback extends ImageCache.ImageCacheListener {
    }
}
