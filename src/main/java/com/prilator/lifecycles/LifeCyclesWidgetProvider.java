/*
 * Refreshes every placed home-screen widget with the current daily period. onReceive turns an
 * update broadcast that carries no ids into an onUpdate call for all of this provider's widget
 * ids. onUpdate reads the stored birthday, takes a cursor at the current time and pushes one
 * RemoteViews to them all.
 */
package com.prilator.lifecycles;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Home-screen widget: the current daily period's letter and its span.
 */
public class LifeCyclesWidgetProvider extends AppWidgetProvider {

	/**
	 * Alarmer's update broadcast carries no widget ids, so every placed widget of this provider is
	 * updated.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(
					new ComponentName(context, LifeCyclesWidgetProvider.class)));
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// This is the same preferences file the moon data and the tests use; with no stored
		// birthday the default key is parsed.
		SharedPreferences shPref = context.getSharedPreferences("com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		RosicrucianCalendar.CycleCursor cursor = RosicrucianCalendar.getInstance(
				shPref.getString("birthDay", RosicrucianCalendar.DEFAULT_BIRTHDAY)).getCursor();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.widget_period, cursor.getNameOfPeriod(0));
		// Both ends use the time-of-day pattern, so the span reads like "10:17 - 13:42".
		views.setTextViewText(R.id.widget_span, RosicrucianCalendar.format(0, cursor.getStartOfPeriod(0))
				+ " - " + RosicrucianCalendar.format(0, cursor.getEndOfPeriod(0)));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
