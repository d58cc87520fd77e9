/*
 * Animation subclass whose transformation step only defers to the base Animation, adding no change
 * of its own.
 */
package com.velvano.android;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ArcClippingAnimation extends Animation {
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
	}
	
}
