package com.velvano.android.media;

import com.velvano.entity.User;

/**
 * Picture addresses and cache keys, as ImageCache forms them.
 */
public class ImageUtils {

    // The user's picture on the API server; it answers with a redirect to the image.
    public static String getPathUrl(User user) {
        return ImageCache.getPictureUrl(user);
    }

    // A file-name-safe form of the address.
    public static String getCacheKey(String url) {
        return ImageCache.getCacheKey(url);
    }
}
