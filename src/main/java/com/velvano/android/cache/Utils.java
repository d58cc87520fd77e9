package com.velvano.android.cache;

import android.graphics.Bitmap;

public class Utils {

    // Bytes held by the bitmap's pixels.
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
