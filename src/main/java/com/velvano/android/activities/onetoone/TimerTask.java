/*
 * Writes a formatted timestamp into a TextView, then shows or hides that view depending on the gap
 * since the previous item's time. Callers set the position, both dates and the view through the
 * four-argument call, which then runs call() directly on the calling thread. Every change to the
 * view is posted to the injected handler.
 */
package com.velvano.android.activities.onetoone;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.util.Date;

import roboguice.util.RoboAsyncTask;

public class TimerTask extends RoboAsyncTask<Void> {
	@Inject
	Handler handler;
	Date curr;
	Date prev;
	int pos;
	TextView tv;
	
	@Inject
	public TimerTask(Context context) {
		super(context);
	}
	
	/**
	 * curr must be non-null; prev is only read when pos is above 0.
	 */
	public void call(int pos, Date curr, Date prev, TextView tv) throws Exception {
		this.curr = curr;
		this.prev = prev;
		this.pos = pos;
		this.tv = tv;
		
		call();
	}

	@Override
	public Void call() throws Exception {
		// The pattern gives the short month name, the day, the year, two spaces, then the 12-hour
		// time with AM or PM.
		final String dateText = DateFormat.format("MMM d, yyyy  h:mm a", this.curr).toString();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				tv.setText(dateText);							
			}
		});
		
		// Position 0 always shows its timestamp. A later one shows only when more than 45 minutes
		// passed since prev: a 50-minute gap (3,000,000 ms > 2,700,000 ms) shows it, a 30-minute
		// gap hides it.
		if (this.pos > 0) {
			long diff = this.curr.getTime() - this.prev.getTime();
            long breakPeriod = 45 * 60 * 1000;	// show date if greater than N in ms
            
            if (diff > breakPeriod) {
                handler.post(new Runnable() {
            		@Override
            		public void run() {
    					tv.setVisibility(View.VISIBLE);							
            		}
            	});
            }
            else {
            	handler.post(new Runnable() {
            		@Override
            		public void run() {
    					tv.setVisibility(View.GONE);							
            		}
            	});
            }
            
		}
		else {
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
					tv.setVisibility(View.VISIBLE);							
        		}
        	});
        }
		
		// Returns null because the work is done entirely through the posted view updates.
		return null;
	}
	
	private String createTimerText(int s)
    {
        DecimalFormat df = new DecimalFormat("00");
        String secStr = df.format(s % 60);
        String timerLabelText = ((s / 60) + ":" + secStr);
        return timerLabelText;
    }
}
