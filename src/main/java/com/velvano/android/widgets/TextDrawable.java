/*
 * Paints a CharSequence as a single-line BoringLayout, using a copy of a TextView's paint. Each
 * draw and every setter rebuild the layout, so alpha and color filter changes take effect.
 * Intrinsic width and height come from the last layout built, so one of those calls must run
 * before the size is read.
 */
package com.velvano.android.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.TextView;

public class TextDrawable extends Drawable {
    private CharSequence text;
    /**
     * -1 means no alpha override, so the view's own paint alpha is kept.
     */
    private int alpha = -1; 
    private TextView view;
    private BoringLayout layout;
    private ColorFilter filter = null;
    
    public TextDrawable(TextView view) {
        super();
        this.view = view;
    }
    
    @Override
    public void draw(Canvas canvas) {
        resetLayout();
        canvas.save();
        layout.draw(canvas);
        canvas.restore();
    }
    
    private void resetLayout() {
        // Copying the paint lets alpha and filter changes apply here without touching the
        // TextView's paint.
        TextPaint paint = new TextPaint(view.getPaint());
        if(alpha != -1) {
            paint.setAlpha(alpha);
        }
        if(filter != null) {
            paint.setColorFilter(filter);
        }

        float width = Layout.getDesiredWidth(text, paint);
        // isBoring returns null for text it cannot lay out as one simple line; metrics are then
        // built from the font metrics and the measured width.
        BoringLayout.Metrics metrics = BoringLayout.isBoring(text, paint);
        if(metrics == null) {
            metrics = new BoringLayout.Metrics();
            paint.getFontMetricsInt(metrics);
            // Rounding up keeps a fractional width such as 41.3 from being cut to 41.
            metrics.width = (int)Math.ceil(width);
        }
        layout = BoringLayout.make(text, paint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false);
    }

    @Override
    public int getIntrinsicHeight() {
        return layout.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return layout.getWidth();
    }

    @Override
    public Drawable getCurrent() {
        // There are no inner states, so the drawable itself is the current one.
        return this;
    }

    @Override
    public int getOpacity() {
        // Glyphs leave transparent pixels around them, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        resetLayout();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        filter = cf;
        resetLayout();
    }
    
    public void setText(CharSequence text) {
        this.text = text;
        resetLayout();
    }
}
