/*
 * Supplies one AppFragment per period of the viewed cycle, or per help page in mode 99. It keeps
 * the activity's shared cursor, status and side list in step with the page on screen.
 */
package com.prilator.lifecycles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class AppPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Overwritten in the constructor and never changed afterwards, so the page count is fixed for
	 * this adapter's lifetime.
	 */
	protected int count = 7;
	
    public AppPagerAdapter(FragmentManager fm) {
        super(fm);
        if (FullscreenActivity.vCycle == 99 ){
            count = FullscreenActivity.pages.length;
        } else {
            count = FullscreenActivity.cursor.getCountOfPeriods(FullscreenActivity.vCycle);
        }
    }

    @Override
    public Fragment getItem(int position) {
    	AppFragment fragment = new AppFragment();
    	Bundle args = new Bundle();
    	// The position becomes the "page" argument that AppFragment turns into an asset path.
    	args.putInt("page", position);
    	fragment.setArguments(args);
    	
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Each primary-page change moves a copy of the cursor to that period, rebuilds and updates
        // the status, and publishes the copy; in help mode only the page index is stored.
        if (FullscreenActivity.vCycle != 99){
            RosicrucianCalendar.CycleCursor cursor = FullscreenActivity.calendar.getCursor(FullscreenActivity.cursor);
            cursor.setNumberOfPeriod(FullscreenActivity.vCycle, position);
            FullscreenActivity.context.createStatus(cursor);
            FullscreenActivity.context.updateStatus(cursor);
            FullscreenActivity.cursor = cursor;
        } else {
            FullscreenActivity.page = position;
            FullscreenActivity.context.createStatus(FullscreenActivity.cursor);
        }
        // For any cycle above 0, including 99, the side list is redrawn so its bold entry follows
        // the page, which needs BehindAdapter.self to exist already.
        if (FullscreenActivity.vCycle > 0){
            BehindAdapter.self.notifyDataSetChanged();
        }

    }
    
}
