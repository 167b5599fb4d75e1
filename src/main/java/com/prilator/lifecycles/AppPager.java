/*
 * A ViewPager that also refreshes the activity's shared cursor and status when asked to select the
 * page already on screen; touch handling just passes through.
 */
package com.prilator.lifecycles;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AppPager extends ViewPager {
	public AppPager(Context context) {
		super(context);
	}

    public AppPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	return super.onTouchEvent(ev);
    }
	
    @Override
    public void setCurrentItem(final int item, boolean smoothScroll) {
    	// Re-selecting the current item is posted to the activity's handler. A copy of the shared
    	// cursor is moved to that period of the viewed cycle, shown through updateStatus and
    	// stored back. Help mode (99) has no cursor to move.
    	if (item == getCurrentItem()) {
        	FullscreenActivity.handler.post(new Runnable() {
                public void run() {
                	if (FullscreenActivity.vCycle != 99){
	                	RosicrucianCalendar.CycleCursor cursor = FullscreenActivity.calendar.getCursor(FullscreenActivity.cursor);
	                	cursor.setNumberOfPeriod(FullscreenActivity.vCycle, item);
	                	FullscreenActivity.context.updateStatus(cursor);
	                	FullscreenActivity.cursor = cursor;
                	}
                }
            });
    	}
    	
    	super.setCurrentItem(item, smoothScroll);
    }
    
    @Override
    public void setCurrentItem(final int item) {
    		// Defaults to a smooth scroll.
    		setCurrentItem(item, true);
    }
    
}
