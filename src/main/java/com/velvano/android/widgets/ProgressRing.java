/*
 * A ProgressBar subclass holding a path, a paint and default ring values; its only constructor
 * passes context and attributes to ProgressBar.
 */
package com.velvano.android.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressRing extends ProgressBar {
    private Path path;
    private int width = 200;
    private int angleStart = 135;
    /**
     * Starting at 135 degrees, a 270-degree sweep ends at 405, which is 45 degrees.
     */
    private int sweep = 270;
    private Paint paint = new Paint();
    
    public ProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
