/*
 * Adapter for the side list next to the pager. init() fills it with one item per page of the
 * viewed cycle, and getView() bolds the entry for the current position. The newest instance is
 * kept in self so AppPagerAdapter can redraw it when the page changes.
 */
package com.prilator.lifecycles;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilator.lifecycles.util.MyLog;

public class BehindAdapter extends ArrayAdapter<BehindItem> {

    /**
     * Set in the constructor, so each new adapter replaces the previous one here.
     */
    public static BehindAdapter self;

	public BehindAdapter(Context context) {
		super(context, 0);
        self = this;
		init();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.behinditem, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(getItem(position).title);

        // Cycle 0 bolds by the shared cursor's weekday, and every other mode bolds by the pager's
        // current item.
        if (FullscreenActivity.vCycle == 0) {
            if (FullscreenActivity.cursor.weekDay == position) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                title.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (FullscreenActivity.pager.getCurrentItem() == position) {
                title.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                title.setTypeface(Typeface.DEFAULT);
            }
        }

		return convertView;
	}

	/**
	 * The list is cleared first, so calling init again after a cycle change rebuilds it instead of
	 * appending.
	 */
	public void init(){
        this.clear();
        if (FullscreenActivity.vCycle == 0){
            String[] weekdaysTitle;
            // If the resource array can't be read, the calendar's own weekday names are used, and
            // the loop reads seven entries from whichever array results.
            try {
                weekdaysTitle = getContext().getResources().getStringArray(R.array.weekday_title);
            } catch (Exception e){
                MyLog.e("Can't get array weekdaysTitle from resources",e);
                weekdaysTitle = RosicrucianCalendar.DAY_OF_WEEK_STRING;
            }
            for (int i = 0; i < 7; i++) {
                this.add(new BehindItem(weekdaysTitle[i], i));
            };
        } else if (FullscreenActivity.vCycle == 1 || FullscreenActivity.vCycle == 10 ){
            final int countOfPeriods = FullscreenActivity.cursor.getCountOfPeriods(FullscreenActivity.vCycle);
            for (int i = 0; i < countOfPeriods; i++) {
                this.add(new BehindItem(Integer.toString(i + 1), i));
            };
        } else if (FullscreenActivity.vCycle == 2){
            // Builds ten ranges: steps of seven give "0 - 7", "7 - 14" ... "56 - 63", and the last
            // entry spans "63 - 144".
            StringBuilder title = new StringBuilder(5);
            int f = 0;
            int s = 7;
            int i = 0;
            for (; i < 9; i++) {
                title.append(String.valueOf(f));
                title.append(" - ");
                title.append(String.valueOf(s));
                this.add(new BehindItem(title.toString(), i));
                title.delete(0, title.length());
                f = s;
                s += 7;
            };

            title.append(String.valueOf(f)).append(" - ").append(144);
            this.add(new BehindItem(title.toString(), i));
        } else if (FullscreenActivity.vCycle == 99){
            for (int i = 0; i < FullscreenActivity.pages.length; i++) {
                this.add(new BehindItem(FullscreenActivity.pages[i], i));
            };
        }
	}
	
}
