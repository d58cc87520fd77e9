/*
 * Draws a wrapped drawable clipped to a pie-shaped wedge whose sweep shrinks as the level rises.
 * onLevelChange copies each new level into the wrapped drawable and invalidates, and draw reads
 * that level to decide whether to paint. Size, padding, opacity, alpha, color filter and
 * visibility all pass through to the wrapped drawable.
 */
package com.velvano.android.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArcClip extends Drawable
{
	private Drawable drawable;
	
	public ArcClip(Drawable drawable)
	{
		this.drawable = drawable;
	}
	
	public void draw (Canvas canvas)
	{
		// onLevelChange keeps the wrapped level equal to this one, so at level 0 nothing is drawn
		// at all.
		if(drawable.getLevel() != 0)
		{
			RectF bounds = new RectF(this.getBounds());
		    int level = getLevel();
	
		    Path path = new Path();
		    // Starting the path at the center makes arcTo join the center to the arc start, and
		    // the closing lineTo turns it into a wedge.
		    path.setLastPoint(bounds.centerX(), bounds.centerY());
		    
		    int progress = 10000 - level; 
		    // The division is on ints before the float conversion, so level 2500 gives 7500 * 360
		    // / 10000 = 270 degrees, and level 10000 gives 0.
		    float angle = (progress * 360) / 10000;
		    
		    path.arcTo(bounds, 0, angle);
		    
		    path.lineTo(bounds.centerX(), bounds.centerY());
		    
		    drawable.setBounds(this.getBounds());
		    // Save and restore keep the wedge clip from affecting whatever the canvas draws
		    // afterwards.
		    canvas.save();
		    canvas.clipPath(path);
		    drawable.draw(canvas);
		    canvas.restore();
		}
	}
	
	public boolean getPadding (Rect padding)
	{
		return drawable.getPadding(padding);
	}
	
	public boolean setVisible (boolean visible, boolean restart)
	{
		drawable.setVisible(visible, restart);
		return super.setVisible(visible, restart);
	}
	
	protected boolean onLevelChange (int level)
	{
		drawable.setLevel(level);
		this.invalidateSelf();
		// Returning true reports that the level change altered what this drawable shows.
		return true;
	}

	@Override
	public int getIntrinsicWidth ()
	{
		return drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight ()
	{
		return drawable.getIntrinsicHeight();
	}

	@Override
	public int getOpacity ()
	{
		return drawable.getOpacity();
	}

	@Override
	public void setAlpha (int alpha)
	{
		drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter (ColorFilter cf)
	{
		drawable.setColorFilter(cf);
	}
}
