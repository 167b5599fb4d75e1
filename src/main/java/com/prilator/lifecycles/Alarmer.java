/*
 * Posts notifications when the user's life-cycle periods change and keeps a wake-up alarm and the
 * home-screen widget current. update() cancels any pending alarm and seeds the per-cycle reference
 * times in the shared preferences. It then arms a new alarm for the end of the current daily
 * period and asks the widget to redraw. onReceive() runs when that alarm fires or at boot, decides
 * which daily, yearly, basic and moon notifications to show, and ends by calling update() so the
 * alarm re-arms itself. The sendNotification overloads build the text and the NotificationCompat
 * builder, and getLargeIcon picks the picture.
 */
package com.prilator.lifecycles;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.prilator.lifecycles.util.MyLog;

import java.util.Date;


public class Alarmer extends BroadcastReceiver {
    
	public static void update(Context context) {

		SharedPreferences shPref = context.getSharedPreferences("com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		RosicrucianCalendar calendar = RosicrucianCalendar.getInstance(shPref.getString("birthDay", RosicrucianCalendar.DEFAULT_BIRTHDAY));
		RosicrucianCalendar.CycleCursor cursor = calendar.getCursor();

		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same component intent give a matching PendingIntent on every
		// call, which is what lets cancel() drop the alarm set by an earlier call before a new one
		// is armed.
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, Alarmer.class), 0);
		alarm.cancel(intent);
		
		// A missing reference time is seeded with the current cursor time. onReceive removes the
		// yearly and basic keys after repeated notifications, and this reseeding then moves the
		// reference to now, so no change is seen until the next period starts.
		if (!shPref.contains("last_cycle0_time")) {
			SharedPreferences.Editor prefEd = shPref.edit();
			prefEd.putLong("last_cycle0_time", cursor.getTime());
			prefEd.commit();
		}

		if (!shPref.contains("last_cycle1_time")) {
			SharedPreferences.Editor prefEd = shPref.edit();
			prefEd.putLong("last_cycle1_time", cursor.getTime());
			prefEd.commit();
		}

		if (!shPref.contains("last_cycle2_time")) {
			SharedPreferences.Editor prefEd = shPref.edit();
			prefEd.putLong("last_cycle2_time", cursor.getTime());
			prefEd.commit();
		}
		
		// The alarm fires at the end of the current daily period (cycle 0), so onReceive runs once
		// per daily period change.
		alarm.set(AlarmManager.RTC_WAKEUP, cursor.getEndOfPeriod(0).getTime(), intent);
		
		Intent widgetUpdateIntent = new Intent(context, LifeCyclesWidgetProvider.class);
		widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(widgetUpdateIntent);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// After a reboot the alarm is gone, so boot only re-arms it and redraws the widget without
		// posting notifications.
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			update(context);
			return;
		}
		long startTime = System.currentTimeMillis();
		
		SharedPreferences shPref = context.getSharedPreferences("com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		RosicrucianCalendar calendar = RosicrucianCalendar.getInstance(shPref.getString("birthDay", RosicrucianCalendar.DEFAULT_BIRTHDAY));
		RosicrucianCalendar.CycleCursor cursor = calendar.getCursor();
		
		SharedPreferences.Editor prefEd = shPref.edit();
		
		// The first character of the daily period name is matched against the filter. With
		// notification_daily on and no saved filter, the default "ABCDEFG" lets every letter A-G
		// through; with it off, the empty default matches nothing.
		char letter = cursor.getNameOfPeriod(0).charAt(0);

		String defFilter = "";
		if (shPref.getBoolean("notification_daily", true)) defFilter = "ABCDEFG";
		String filterDay = shPref.getString("cycle0_notify_filter", defFilter);
		
		// The first notification stores its time and a repeat count of 0, and later ones only
		// raise the count.
		if (filterDay.indexOf(letter) != -1) {
			
			if (!shPref.contains("last_cycle0_notify")) {
				prefEd.putInt("last_cycle0_notify_repeat", 0);
				prefEd.putLong("last_cycle0_notify", cursor.getTime());
				prefEd.commit();
				sendNotification(context, cursor, 0);
			} else {
				prefEd.putInt("last_cycle0_notify_repeat", shPref.getInt("last_cycle0_notify_repeat", -1) + 1);
				prefEd.commit();
				sendNotification(context, cursor, 0);
			}
			
		}
		
		
		// The period number at the stored reference time is compared with the current one, and a
		// difference means the yearly period (cycle 1) has changed since the reference was seeded.
		// With no stored time the current time is used, so no change is seen.
		RosicrucianCalendar.CycleCursor last_cursor = calendar.getCursor(new Date(shPref.getLong("last_cycle1_time", cursor.getTime())));
		
		if (shPref.getBoolean("notification_yearly", true) && last_cursor.getNumberOfPeriod(1) != cursor.getNumberOfPeriod(1)) {
			
			// A notify time older than the reference time belongs to an earlier change whose
			// repeats have ended.
			if (!shPref.contains("last_cycle1_notify") || shPref.getLong("last_cycle1_notify", 0) < shPref.getLong("last_cycle1_time", 0)) {
				prefEd.putInt("last_cycle1_notify_repeat", 0);
				prefEd.putLong("last_cycle1_notify", cursor.getTime());
				prefEd.commit();
				sendNotification(context, cursor, 1, true);
			} else {
				// floor is one day in milliseconds (86,400,000), so repeats come at most once a
				// day after the last recorded notify time, and they come without sound.
				long floor = 1000 * 60 * 60 * 24;
				long ceil = cursor.getTime();
				long last = shPref.getLong("last_cycle1_notify", ceil);
				
				if (ceil - last > floor) {
					prefEd.putInt("last_cycle1_notify_repeat", shPref.getInt("last_cycle1_notify_repeat", -1) + 1);
					sendNotification(context, cursor, 1, false);
					
					// Once the stored repeat count exceeds 2, the reference time is dropped, and
					// update() at the end of this method reseeds it with now so the change stops
					// being reported.
					int repeat = shPref.getInt("last_cycle1_notify_repeat", 0);
					if (repeat > 2) prefEd.remove("last_cycle1_time");
					
					prefEd.commit();
				}
				
			}
		}
		
		
		// The basic period (cycle 2) uses the same scheme, except that its repeats also play the
		// sound.
		last_cursor = calendar.getCursor(new Date(shPref.getLong("last_cycle2_time", cursor.getTime())));

		if (shPref.getBoolean("notification_basic", true) && last_cursor.getNumberOfPeriod(2) != cursor.getNumberOfPeriod(2)) {
			
			// A notify time older than the reference time belongs to an earlier change whose
			// repeats have ended.
			if (!shPref.contains("last_cycle2_notify") || shPref.getLong("last_cycle2_notify", 0) < shPref.getLong("last_cycle2_time", 0)) {
				prefEd.putInt("last_cycle2_notify_repeat", 0);
				prefEd.putLong("last_cycle2_notify", cursor.getTime());
				prefEd.commit();
				sendNotification(context, cursor, 2);
			} else {
				long floor = 1000 * 60 * 60 * 24;
				long ceil = cursor.getTime();
				long last = shPref.getLong("last_cycle2_notify", ceil);
				
				if (ceil - last > floor) {
					prefEd.putInt("last_cycle2_notify_repeat", shPref.getInt("last_cycle2_notify_repeat", -1) + 1);
					
					int repeat = shPref.getInt("last_cycle2_notify_repeat", 0);
					if (repeat > 2) prefEd.remove("last_cycle2_time");
					
					prefEd.commit();
					sendNotification(context, cursor, 2);
				}
			}
		}
		
		
		// Moon notifications are off unless enabled. Moon data is computed and saved when none is
		// stored or the loaded data is no longer actual; the middle and end of the lunar month are
		// then read back from the preferences.
		if (shPref.getBoolean("notification_moon", false)) {
			if (!shPref.contains("moon_month_middle")) {
				calendar.calculateMoonData(new Date());
				calendar.saveMoon(context);
			} else {
				calendar.loadMoon(context);
				if (!calendar.isMoonDataActual(new Date(cursor.getTime()))) {
					calendar.calculateMoonData(new Date());
					calendar.saveMoon(context);
				}
			}

			long nMoon = shPref.getLong("moon_month_middle", 0);
			long lMoon = shPref.getLong("moon_month_end", 0);

			long aTime = cursor.getTime();
			// half a week around full moon and new moon
			long t0_a = nMoon - 3600 * 1000 * 24 * 7 / 2;
			long t1_a = nMoon + 3600 * 1000 * 24 * 7 / 2;

			long t0_d = lMoon - 3600 * 1000 * 24 * 7 / 2;
			long t1_d = lMoon + 3600 * 1000 * 24 * 7 / 2;

			// At most one moon notification is posted per 24 hours, and within that time nothing
			// is posted or cancelled.
			if (!shPref.contains("last_moon_notify") || cursor.getTime() - shPref.getLong("last_moon_notify", cursor.getTime()) > 86400 * 1000) {
				if (aTime > t0_a && aTime < t1_a) {
					StringBuilder title = new StringBuilder();
					title.append(context.getResources().getString(R.string.FULL_MOON) + " ");
					// Before nMoon the title says POSITIVE and the text runs from the window start
					// to nMoon; after it the title says NEGATIVE and the text runs from nMoon to
					// the window end.
					if (aTime < nMoon) {
						title.append(context.getResources().getString(R.string.POSITIVE));
					} else {
						title.append(context.getResources().getString(R.string.NEGATIVE));
					}
					String moonTitle = title.toString();
					title.delete(0, title.length());
					
					title.append(context.getResources().getString(R.string.begins_at) + " ");
					if (aTime < nMoon) {
						title.append(RosicrucianCalendar.format(1, new Date(t0_a)));
						title.append(", ");
						title.append(context.getResources().getString(R.string.ends_at) + " " + RosicrucianCalendar.format(1, new Date(nMoon)));
						title.append(".");
					} else {
						title.append(RosicrucianCalendar.format(1, new Date(nMoon)));
						title.append(", ");
						title.append(context.getResources().getString(R.string.ends_at) + " " + RosicrucianCalendar.format(1, new Date(t1_a)));
						title.append(".");
					}
					
					NotificationCompat.Builder nf = sendNotification(context, moonTitle, title.toString());
					nf.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.luna_galilei));
					NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Moon notifications share id 0xC, so each new one replaces the last and the
					// branch below can cancel it.
					nm.notify(0xC, nf.build());
					
					prefEd.putLong("last_moon_notify", cursor.getTime());
					prefEd.commit();
				} else if (aTime > t0_d && aTime < t1_d) {
					Date lDate = new Date(lMoon);
					String moonTitle = context.getResources().getString(R.string.NEW_MOON) + " ";
					moonTitle = moonTitle + RosicrucianCalendar.format(1, lDate) + " " + RosicrucianCalendar.format(0, lDate);
					StringBuilder mt = new StringBuilder();
					
					if (aTime < lMoon) {
						mt.append(context.getResources().getString(R.string.new_lunar_month_near));
					} else {
						mt.append(context.getResources().getString(R.string.new_lunar_month_came));
					}
					
					NotificationCompat.Builder nf = sendNotification(context, moonTitle, mt.toString());
					nf.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						R.drawable.luna_galilei));
					NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.notify(0xC, nf.build());
					
					prefEd.putLong("last_moon_notify", cursor.getTime());
					prefEd.commit();
				} else {
					NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(0xC);
				}
			} 
		}
		
		update(context);
		
		MyLog.v("onReceive duration: "+(System.currentTimeMillis() - startTime)+" msec");

		
	}
	
	public static void sendNotification(Context context, RosicrucianCalendar.CycleCursor cursor, int cycle ) {
		sendNotification(context, cursor, cycle, true);
	}
	
	/**
	 * The title is the label for cycle 0, 1 or 2 plus the quoted period name, and any other cycle
	 * gets no label. The text gives the formatted start and end of that period.
	 */
	public static void sendNotification(Context context, RosicrucianCalendar.CycleCursor cursor, int cycle, boolean withSound) {
		
		StringBuilder title = new StringBuilder();
		StringBuilder text = new StringBuilder();
		
		if (cycle == 0) {
			title.append(context.getResources().getString(R.string.daily_period) + " '");
		} else if (cycle == 1) {
			title.append(context.getResources().getString(R.string.yearly_period) + " '");
		} else if (cycle == 2) {
			title.append(context.getResources().getString(R.string.big_period) + " '");
		}
		title.append(cursor.getNameOfPeriod(cycle));
		title.append("'");
		
		String title_text = title.toString();
		title.delete(0, title.length());
		text.append(context.getResources().getString(R.string.begins_at) + " ");
		text.append(RosicrucianCalendar.format(cycle, cursor.getStartOfPeriod(cycle)));
		text.append(", ");
		text.append(context.getResources().getString(R.string.ends_at) + " " + RosicrucianCalendar.format(cycle, cursor.getEndOfPeriod(cycle)));
		text.append(".");
		
		NotificationCompat.Builder nf = sendNotification(context, title_text, text.toString(), withSound);
		nf.setLargeIcon(getLargeIcon(context, cycle, cursor));

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id cycle + 1 (1, 2 or 3) gives each cycle its own slot, so a new notification for a
		// cycle replaces the old one.
		nm.notify(cycle + 1, nf.build());
		
	}
	
	public static NotificationCompat.Builder sendNotification(Context context, String title, String text ) {
		return sendNotification(context, title, text, true);
	}
	
	/**
	 * The builder is returned without being posted, so callers can add a large icon and choose the
	 * id. With sound, the app's raw notification resource plays; both variants use default lights
	 * and vibration and open FullscreenActivity when tapped.
	 */
	public static NotificationCompat.Builder sendNotification(Context context, String title, String text, boolean withSound) {
		NotificationCompat.Builder nf;
		PendingIntent notifyIntent = PendingIntent.getActivity(context, 0, new Intent(context, FullscreenActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		String notificationChannelId = context.getString(R.string.notifications_channel);
		
		if (withSound) {
			nf = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannelId)
			.setSmallIcon(R.drawable.notification_small_icon)
			.setContentTitle(title)
			.setContentText(text)
			.setTicker(title)
			.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
			.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setContentIntent(notifyIntent);
		} else {
			nf = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannelId)
			.setSmallIcon(R.drawable.notification_small_icon)
			.setContentTitle(title)
			.setContentText(text)
			.setTicker(title)
			.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setContentIntent(notifyIntent);
		}
		
		nf.setAutoCancel(true);
		nf.setWhen(System.currentTimeMillis());
		
		// The channel is registered under the same id the builder uses, because Android 8 and
		// later do not show notifications on a channel that was never created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android Oreo+ require NotificationChannel
			NotificationChannel mainChannel = new NotificationChannel(notificationChannelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(mainChannel);
		}

		return nf;
	}
	
	/**
	 * Cycle 0 uses one picture per day letter A-G and falls back to the launcher icon; every other
	 * cycle gets the launcher icon.
	 */
	public static Bitmap getLargeIcon(Context context, int cycle, RosicrucianCalendar.CycleCursor cursor) {
		Bitmap big;
		
		if (cycle == 0) {
			char dayLetter = cursor.getNameOfPeriod(0).charAt(0);
			
			if (dayLetter == 'A') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0a);
			} else if (dayLetter == 'B') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0b);
			} else if (dayLetter == 'C') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0c);
			} else if (dayLetter == 'D') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0d);
			} else if (dayLetter == 'E') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0e);
			} else if (dayLetter == 'F') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0f);
			} else if (dayLetter == 'G') {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.cycle0g);
			} else {
				big = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
			}
		} else {
			big = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}
		
		return big;
	}
	
}
