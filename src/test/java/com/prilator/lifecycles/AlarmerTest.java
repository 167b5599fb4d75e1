/*
 * Drives the Alarmer and the widget through Robolectric, with the clock at
 * FullscreenActivityTest.NOW in UTC and the birthday 1990.05.17. alarmAt delivers each alarm: it
 * arms through Alarmer.update, moves the system clock and fires the next scheduled alarm, idling
 * the main looper after each step so broadcasts run. Tests then read notifications by the ids the
 * assertions use: 1 daily, 2 yearly, 3 life and 0xC moon.
 */
package com.prilator.lifecycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.TimeZone;

/**
 * Alarms, notifications, boot and the widget, delivered as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmerTest {
	/**
	 * The end of daily period 3 on FullscreenActivityTest.NOW, 13:42:51.428.
	 */
	private static final long PERIOD_END = 1710423771428L;
	private static final long DAY = 24 * 3600 * 1000L;

	private Application context;
	private SharedPreferences prefs;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		// The calendar's zone is a static field, so it is set before each test to keep boundaries
		// and formats in UTC.
		RosicrucianCalendar.timezone = TimeZone.getTimeZone("UTC");
		SystemClock.setCurrentTimeMillis(FullscreenActivityTest.NOW);
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		prefs.edit().putString("birthDay", "1990.05.17").commit();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Arms the alarm, lets the clock reach time and fires the alarm.
	 */
	private void alarmAt(long time) {
		Alarmer.update(context);
		idle();
		SystemClock.setCurrentTimeMillis(time);
		// The alarm is only peeked, not removed; after two updates the widget test still counts a
		// single scheduled alarm.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
	}

	private String title(int id) {
		return notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE);
	}

	private String text(int id) {
		return notifications.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void updateArmsOneAlarmAtThePeriodEndAndRefreshesWidgets() {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int widget = shadowOf(manager).createWidget(LifeCyclesWidgetProvider.class, R.layout.widget);
		View view = shadowOf(manager).getViewFor(widget);
		// At NOW, a Thursday (weekDay 3) in period 3, the letter is 'A' + (3 + 3) % 7, which is
		// 'G'.
		assertEquals("G", ((TextView) view.findViewById(R.id.widget_period)).getText());
		assertEquals("10:17 - 13:42", ((TextView) view.findViewById(R.id.widget_span)).getText());

		Alarmer.update(context);
		// At the period end the cursor is in period 4, so the letter is 'A' + (4 + 3) % 7 = 'A'
		// and the span runs 13:42 to 17:08.
		SystemClock.setCurrentTimeMillis(PERIOD_END);
		Alarmer.update(context);
		idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// PERIOD_END plus DAY / 7 (12342857 ms) is the end of period 4, the next change.
		assertEquals(1710436114285L, alarm.triggerAtTime);
		// The stored yearly time is NOW, the first update's time, not PERIOD_END.
		assertEquals(FullscreenActivityTest.NOW, prefs.getLong("last_cycle1_time", 0));
		view = shadowOf(manager).getViewFor(widget);
		assertEquals("A", ((TextView) view.findViewById(R.id.widget_period)).getText());
		assertEquals("13:42 - 17:08", ((TextView) view.findViewById(R.id.widget_span)).getText());
	}

	@Test
	public void alarmPostsTheDailyNoticeOnlyForFilteredLetters() {
		prefs.edit().putString("cycle0_notify_filter", "A").commit();
		// Period 4's letter is 'A', which the filter holds.
		alarmAt(PERIOD_END);
		Notification daily = notifications.getNotification(1);
		assertEquals("Daily period 'A'", title(1));
		assertEquals("Begins at 13:42, ends at 17:08.", text(1));
		assertEquals("lifecycles", daily.getChannelId());
		assertEquals(FullscreenActivity.class.getName(),
				shadowOf(daily.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, alarms.getScheduledAlarms().size());

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// One ms past the end of period 4 is period 5, whose letter 'A' + (5 + 3) % 7 = 'B' is
		// outside the filter.
		alarmAt(PERIOD_END + 86400000L / 7 + 1);
		assertNull(notifications.getNotification(1));
	}

	@Test
	public void yearlyAndLifePeriodChangesPostTheirNotices() {
		// The stored times fall in other periods than NOW's '6' and '28 - 35'. 14 January 2024
		// lies in yearly period '5' (11 December to 1 February), and 16 March 2017 lies in life
		// period '21 - 28'. The empty filter leaves notice 1 unposted.
		prefs.edit().putString("cycle0_notify_filter", "")
				.putLong("last_cycle1_time", FullscreenActivityTest.NOW - 60 * DAY)
				.putLong("last_cycle2_time", FullscreenActivityTest.NOW - 7 * 365 * DAY).commit();
		alarmAt(PERIOD_END);
		assertEquals("Yearly period '6'", title(2));
		assertEquals("Begins at 01 Feb, ends at 24 Mar.", text(2));
		assertEquals("Life period '28 - 35'", title(3));
		assertEquals("Begins at 17 May 2018, ends at 17 May 2025.", text(3));
		assertNull(notifications.getNotification(1));
	}

	@Test
	public void aLaterPeriodChangeNotifiesAndRepeatsAgain() {
		prefs.edit().putString("cycle0_notify_filter", "").commit();
		// 18 May 2025: yearly period 1 and life period 35 - 42 begin.
		long first = FullscreenActivityTest.NOW + 430 * DAY;
		alarmAt(first);
		// Steps the clock a day at a time through the first days of the new periods before the
		// jump.
		for (int day = 2; day <= 5; day++) alarmAt(first + day * DAY);
		// July 2032: yearly period 2 and life period 42 - 49.
		long second = first + (7 * 365 + 60) * DAY;
		alarmAt(second);
		assertEquals("Yearly period '2'", title(2));
		assertEquals("Life period '42 - 49'", title(3));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Two days later, still in the same periods, both notices are asserted again after the
		// cancel.
		alarmAt(second + 2 * DAY);
		assertEquals("Yearly period '2'", title(2));
		assertEquals("Life period '42 - 49'", title(3));
	}

	@Test
	public void moonNoticesFollowTheLunarMonth() {
		// The full moon of 14 March 2025 06:55 UTC; the lunar month ends on 29 March.
		long fullMoon = 1741935300000L;
		prefs.edit().putString("cycle0_notify_filter", "").putBoolean("notification_moon", true).commit();
		RosicrucianCalendar calendar = RosicrucianCalendar.getInstance("1990.05.17");
		// From 13 March 2025 the month found ends at the 29 March new moon, the first one more
		// than half a week ahead. It starts at the new moon before and has this full moon as its
		// middle.
		calendar.calculateMoonData(new Date(fullMoon - DAY));
		calendar.saveMoon(context);
		long middle = prefs.getLong("moon_month_middle", 0);

		alarmAt(fullMoon - DAY);
		assertEquals("Full moon: positive half", title(0xC));
		assertEquals("Begins at 10 Mar, ends at 14 Mar.", text(0xC));

		alarmAt(middle + 5 * DAY);
		assertNull(notifications.getNotification(0xC));

		// A day before the month's end the time is still inside the window where isMoonDataActual
		// holds, and the saved middle is asserted unchanged afterwards.
		alarmAt(prefs.getLong("moon_month_end", 0) - DAY);
		assertTrue(title(0xC).startsWith("New moon: 29 Mar "));
		assertEquals("A new lunar month is near.", text(0xC));
		assertEquals(middle, prefs.getLong("moon_month_middle", 0));
	}

	@Test
	public void bootOnlyReArms() {
		// A stored yearly time in an earlier period, as in the notice test, still yields no
		// notification at boot.
		prefs.edit().putLong("last_cycle1_time", FullscreenActivityTest.NOW - 60 * DAY).commit();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(0, notifications.size());
	}
}
