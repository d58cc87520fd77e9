/*
 * Animates a view's layout width between a minimum and a target width over a set duration (default
 * 200 ms), slowing toward the end; the expand flag sets the direction.
 */
package com.velvano.android;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
	private View view;
	private int targetWidth;
    private boolean expand;
    private int minWidth;
 
    public ExpandAnimation(View view, int targetWidth, boolean expand) {
    	this(view, 0, targetWidth, expand, 200);
    }
    
    public ExpandAnimation(View view, int targetWidth, boolean expand, int time) {
    	this(view, 0, targetWidth, expand, time);
    }
    
    public ExpandAnimation(View view, int minWidth, int targetWidth, boolean expand) {
    	this(view, minWidth, targetWidth, expand, 200);
    }
 
    public ExpandAnimation(View view, int minWidth, int targetWidth, boolean expand, int time) {
        this.view = view;
        this.targetWidth = targetWidth;
        this.expand = expand;
        this.minWidth = minWidth;
        setDuration(time);
        setInterpolator(new DecelerateInterpolator());
    }
 
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: min 40, target 240, so expandWidth is 200. Expanding at time 0.5 gives a width
        // of 40+100 = 140; collapsing at 0.25 gives 40+150 = 190.
        int expandWidth = this.targetWidth - this.minWidth;
        int newWidth;
        if(this.expand){
            newWidth = (int)(expandWidth * interpolatedTime);
        } else {
            newWidth = (int)(expandWidth* (1-interpolatedTime));
        }
        view.getLayoutParams().width = this.minWidth+newWidth;
        // Writing the width into the layout params has no visible effect until a new layout pass
        // is requested.
        view.requestLayout();
    }
 
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
