/*
 * Declares the operations an image loader must provide; no behaviour is defined here, so each
 * method's meaning comes from its implementers.
 */
package com.velvano.android.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface HalloImagePeon {
	void setLoadingImage(int resId);
	void setExitTasksEarly(boolean on);
	void loadImage(Object data, ImageView imageView);
	void setLoadingImage(Bitmap bitmap);
	boolean hasKey(Object data);
	Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx);
	Bitmap getRoundedCornerBitmap(Bitmap bitmap);
}
