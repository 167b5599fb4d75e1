package com.prilator.lifecycles;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The cycles of one birthday: the day (0) in seven equal periods, the birthday year (1) in six
 * periods of 52 days and a seventh to the next anniversary, and the life (2) in nine periods of
 * seven years and a tenth up to 144 years. It also finds the lunar month for the moon notices.
 */
public class RosicrucianCalendar {
	public static final String DEFAULT_BIRTHDAY = "1981.01.01";
	/**
	 * Period boundaries and format use this zone.
	 */
	public static TimeZone timezone = TimeZone.getDefault();
	/**
	 * Indexed by CycleCursor.weekDay: 0 is Monday.
	 */
	public static String[] DAY_OF_WEEK_STRING = new String[] { "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

	private static final long DAY = 1000L * 60 * 60 * 24;
	private static final long HALF_WEEK = DAY * 7 / 2;

	/**
	 * The birthday at local midnight.
	 */
	public Calendar birthDay;

	private long moonStart;
	private long moonMiddle;
	private long moonEnd;

	/**
	 * Takes a key as the app stores it, "yyyy.MM.dd". The fields are read as numbers, so "010" is
	 * October.
	 */
	public static RosicrucianCalendar getInstance(String key) {
		String[] _d = key.split("\\.");
		return getInstance(Integer.parseInt(_d[2]), Integer.parseInt(_d[1]) - 1,
				Integer.parseInt(_d[0]));
	}

	/**
	 * The month is 0-based.
	 */
	public static RosicrucianCalendar getInstance(int day, int month, int year) {
		RosicrucianCalendar calendar = new RosicrucianCalendar();
		calendar.birthDay = Calendar.getInstance(timezone);
		calendar.birthDay.clear();
		calendar.birthDay.set(year, month, day);
		return calendar;
	}

	public CycleCursor getCursor() {
		return new CycleCursor(System.currentTimeMillis());
	}

	/**
	 * Given a cursor, this gives a copy of it.
	 */
	public CycleCursor getCursor(Date date) {
		return new CycleCursor(date.getTime());
	}

	/**
	 * Cycle 0 gives the time of day, cycle 1 the day and month, and others the full date.
	 */
	public static String format(int cycle, Date date) {
		String pattern;
		if (cycle == 0) {
			pattern = "HH:mm";
		} else if (cycle == 1) {
			pattern = "dd MMM";
		} else {
			pattern = "dd MMM yyyy";
		}
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.UK);
		formatter.setTimeZone(timezone);
		return formatter.format(date);
	}

	private Calendar anniversary(int years) {
		Calendar c = (Calendar) birthDay.clone();
		c.add(Calendar.YEAR, years);
		return c;
	}

	/**
	 * Takes the lunar month whose notices cover date: it ends at the first new moon that is more
	 * than half a week ahead of date minus half a week, and starts at the new moon before.
	 */
	public void calculateMoonData(Date date) {
		long time = date.getTime();
		double k = Math.floor((toJulianDay(time) - 2451550.09766) / 29.530588861) - 1;
		while (moonPhase(k) + HALF_WEEK <= time) {
			k++;
		}
		moonStart = moonPhase(k - 1);
		moonMiddle = moonPhase(k - 0.5);
		moonEnd = moonPhase(k);
	}

	/**
	 * True while the new-moon notices of the month's end can still come: from half a week after
	 * its start up to half a week after its end.
	 */
	public boolean isMoonDataActual(Date date) {
		long time = date.getTime();
		return time >= moonStart + HALF_WEEK && time < moonEnd + HALF_WEEK;
	}

	public void saveMoon(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"com.prilator.lifecycles_preferences", Context.MODE_PRIVATE).edit();
		editor.putLong("moon_month_start", moonStart);
		editor.putLong("moon_month_middle", moonMiddle);
		editor.putLong("moon_month_end", moonEnd);
		editor.commit();
	}

	public void loadMoon(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		moonStart = prefs.getLong("moon_month_start", 0);
		moonMiddle = prefs.getLong("moon_month_middle", 0);
		moonEnd = prefs.getLong("moon_month_end", 0);
	}

	private static double toJulianDay(long time) {
		return time / (double) DAY + 2440587.5;
	}

	/**
	 * The instant of the moon phase of lunation k counted from the new moon of 6 January 2000: a
	 * whole k is a new moon and k + 0.5 a full moon. The mean lunation is corrected by the main
	 * periodic terms of the sun's and moon's anomalies and the moon's argument of latitude.
	 */
	private static long moonPhase(double k) {
		double t = k / 1236.85;
		double jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t * t;
		double e = 1 - 0.002516 * t - 0.0000074 * t * t;
		double m = Math.toRadians(2.5534 + 29.10535670 * k);
		double mm = Math.toRadians(201.5643 + 385.81693528 * k + 0.0107582 * t * t);
		double f = Math.toRadians(160.7108 + 390.67050284 * k - 0.0016118 * t * t);
		boolean newMoon = k == Math.floor(k);
		jde += (newMoon ? -0.40720 : -0.40614) * Math.sin(mm)
				+ (newMoon ? 0.17241 : 0.17302) * e * Math.sin(m)
				+ (newMoon ? 0.01608 : 0.01614) * Math.sin(2 * mm)
				+ (newMoon ? 0.01039 : 0.01043) * Math.sin(2 * f)
				+ (newMoon ? 0.00739 : 0.00734) * e * Math.sin(mm - m)
				- 0.00514 * e * Math.sin(mm + m)
				+ 0.00208 * e * e * Math.sin(2 * m)
				- 0.00111 * Math.sin(mm - 2 * f);
		return Math.round((jde - 2440587.5) * DAY);
	}

	/**
	 * An instant with its place in each cycle of the calendar's birthday.
	 */
	public class CycleCursor extends Date {
		/**
		 * 0 is Monday and 6 is Sunday.
		 */
		public int weekDay;

		CycleCursor(long time) {
			super(time);
			setTime(time);
		}

		@Override
		public void setTime(long time) {
			super.setTime(time);
			Calendar c = Calendar.getInstance(timezone);
			c.setTimeInMillis(time);
			weekDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		}

		public int getCountOfPeriods(int cycle) {
			return cycle == 2 ? 10 : 7;
		}

		/**
		 * The start of period k of this cursor's day, birthday year or life. k equal to the count
		 * of periods gives the end of the last one.
		 */
		private long boundary(int cycle, int k) {
			if (cycle == 0) {
				Calendar c = Calendar.getInstance(timezone);
				c.setTimeInMillis(getTime());
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				long start = c.getTimeInMillis();
				c.add(Calendar.DAY_OF_MONTH, 1);
				return start + k * (c.getTimeInMillis() - start) / 7;
			} else if (cycle == 1) {
				Calendar c = Calendar.getInstance(timezone);
				c.setTimeInMillis(getTime());
				int years = c.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
				if (anniversary(years).getTimeInMillis() > getTime()) {
					years--;
				}
				if (k == 7) {
					return anniversary(years + 1).getTimeInMillis();
				}
				c = anniversary(years);
				c.add(Calendar.DAY_OF_MONTH, 52 * k);
				return c.getTimeInMillis();
			}
			return anniversary(k == 10 ? 144 : 7 * k).getTimeInMillis();
		}

		/**
		 * A cursor before the first period is in it, and one after the last is in the last.
		 */
		public int getNumberOfPeriod(int cycle) {
			int n = getCountOfPeriods(cycle) - 1;
			while (n > 0 && boundary(cycle, n) > getTime()) {
				n--;
			}
			return n;
		}

		/**
		 * Moves the cursor to the start of period number of the same day, birthday year or life.
		 */
		public void setNumberOfPeriod(int cycle, int number) {
			setTime(boundary(cycle, number));
		}

		public Date getStartOfPeriod(int cycle) {
			return new Date(boundary(cycle, getNumberOfPeriod(cycle)));
		}

		public Date getEndOfPeriod(int cycle) {
			return new Date(boundary(cycle, getNumberOfPeriod(cycle) + 1));
		}

		/**
		 * Daily periods are letters that turn with the weekday, yearly ones are numbered from 1,
		 * and life periods name their ages.
		 */
		public String getNameOfPeriod(int cycle) {
			int n = getNumberOfPeriod(cycle);
			if (cycle == 0) {
				return String.valueOf((char) ('A' + (n + weekDay) % 7));
			} else if (cycle == 1) {
				return String.valueOf(n + 1);
			}
			return 7 * n + " - " + (n == 9 ? 144 : 7 * (n + 1));
		}
	}
}
