package com.velvano.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvano.android.ExpandAnimation;
import com.velvano.android.R;

/**
 * Two-state switch. A stretch view to the left of the thumb pushes it right; a width of 1 means
 * off and expanded_width means on.
 */
public class Switch extends LinearLayout implements Checkable {
    private boolean checked = false;
    private ImageView switchImage;
    private View stretchView;
    private int expanded_width;
    private int switch_width;
    private OnCheckListener listener;
    
    public Switch(Context context) {
        super(context);
        init();
        setChecked(false);
    }
    
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before setChecked, because setChecked sizes stretchView, which init
        // creates.
        init();
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch);
        setChecked(a.getBoolean(0, false));
        a.recycle();
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        /* Get the current touch event */
        int action = event.getAction();
        /* What's the x value? */
        int x = (int)event.getX();
        /* Width of the stretch view for this touch position, clamped to the track */
        int dx = Math.max(Math.min(expanded_width, x - switch_width / 2), 1);
        
        // dx puts the thumb's center under the finger, clamped to [1, expanded_width]. With
        // switch_width 40 and expanded_width 60, x=100 gives 60 and x=10 gives 1.
        switch (action) {
        /* Touch on */
        case MotionEvent.ACTION_DOWN:

            break;

        /* Drag motion */
        case MotionEvent.ACTION_MOVE:
            /* Set the stretch again */
            stretchView.getLayoutParams().width = dx;
            requestLayout();
            break;

        /* Touch off */
        case MotionEvent.ACTION_UP:
            /* Distance to the right side */
            int miniumum_difference;
            /* Distance to the left side */
            int current_difference;
            
            /* 
             * Calculate the difference between the left side and the current width 
             */
            current_difference = Math.abs(dx);
            /* 
             * Calculate the difference between the right side and the current width 
             */
            miniumum_difference = Math.abs(expanded_width - dx);
            /* 
             * Are we closer to the left off or the right on? 
             */
            if (current_difference < miniumum_difference) {
            	/*
            	 * Initialize the helper class to collapse the view
            	 */
                Animation animation = new ExpandAnimation(stretchView, 1, stretchView.getWidth(), false);
                
                stretchView.startAnimation(animation);
                /*
                 * Mark the 'check' value for this view
                 */
                checked = false;
            } 
            /* 
             * Closer to the end 
             */
            else {  
            	/*
            	 * Initialize the helper class to expand the view
            	 */
                Animation animation = new ExpandAnimation(stretchView, stretchView.getWidth(), expanded_width, true);        
                stretchView.startAnimation(animation);
                /*
                 * Mark the value for this view
                 */
                checked = true;
            } 
            // Fires on every release, even when the state did not change; setChecked never
            // notifies.
            if(listener != null)
            	listener.onCheck(checked);

            break;
        }

        // Passing the event on keeps LinearLayout's click handling, which setClickable enables.
        return super.onTouchEvent(event);
    }
    
    private void init() {
        /* Horizontal orientation of views */
        setOrientation(LinearLayout.HORIZONTAL);
        /* Drawables for the background and the switch button */
        Drawable background, switch_drawable;
        /* Pull the background image */
        background = getResources().getDrawable(R.drawable.switchbackground);
        switch_drawable = getResources().getDrawable(R.drawable.switch_button);
        /* Set the expanded width to the delta of the opened, closed states */
        switch_width = switch_drawable.getMinimumWidth();
        // At full stretch the thumb's right edge meets the background's right edge. Both widths
        // are drawable minimum widths.
        expanded_width = background.getMinimumWidth() - switch_width;
        /* Put the image into the layout */
        setBackgroundDrawable(background);
        /* Create the stretchable view and set the width to 1 */
        stretchView = new View(getContext());
        // The stretch view starts 1 by 1, the same width setChecked(false) uses.
        addView(stretchView, 1, 1);
        
        /* Create the switch image */
        
        switchImage = new ImageView(getContext());
        switchImage.setImageDrawable(switch_drawable);
        addView(switchImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        /* Enable clicks */
        setClickable(true);
    }

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Sets the state without animation and without calling the listener.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if(this.checked)
			stretchView.getLayoutParams().width = expanded_width;
		else 
			stretchView.getLayoutParams().width = 1;
        
		stretchView.requestLayout();
	}

	public void toggle() {
		setChecked(!checked);
	}
	
    /**
     * Expects the Bundle built by onSaveInstanceState; the keys must match those written there.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle)state;
        setChecked(bundle.getBoolean("checked"));
        super.onRestoreInstanceState(bundle.getParcelable("super"));
    }
    
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("checked", checked);
        bundle.putParcelable("super", super.onSaveInstanceState());
        return bundle;
    }
    
    public interface OnCheckListener {
    	void onCheck(boolean checked);
    }
    
    public void setOnCheckListener(OnCheckListener listener) {
    	this.listener = listener;
    }
}
