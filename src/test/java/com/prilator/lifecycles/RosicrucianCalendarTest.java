/*
 * Checks RosicrucianCalendar's period boundaries, names and lunar month directly, with the zone
 * set to UTC and the birthday 1990.05.17 before each test. at builds a cursor at an instant, and
 * utc gives the midnight that starts a date, turning a 1-based month into Calendar's 0-based one.
 * Cursors are moved with setNumberOfPeriod and setTime, and moon data goes through saveMoon into
 * the preferences to be read back.
 */
package com.prilator.lifecycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The rules of the cycles and of the lunar month.
 */
@RunWith(RobolectricTestRunner.class)
public class RosicrucianCalendarTest {
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Midnight that starts Thursday 14 March 2024, UTC.
	 */
	private static final long THURSDAY = 1710374400000L;

	private RosicrucianCalendar calendar;

	@Before
	public void setUp() {
		RosicrucianCalendar.timezone = TimeZone.getTimeZone("UTC");
		calendar = RosicrucianCalendar.getInstance("1990.05.17");
	}

	private RosicrucianCalendar.CycleCursor at(long time) {
		return calendar.getCursor(new Date(time));
	}

	private static long utc(int year, int month, int day) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	@Test
	public void dailyPeriodsSplitTheDayAndTheirLettersTurnWithTheWeekday() {
		// Noon is 3.5 sevenths of the day, between boundaries 3 and 4, so it falls in period 3.
		RosicrucianCalendar.CycleCursor cursor = at(THURSDAY + DAY / 2);
		assertEquals(3, cursor.weekDay);
		assertEquals(3, cursor.getNumberOfPeriod(0));
		assertEquals(THURSDAY + 3 * DAY / 7, cursor.getStartOfPeriod(0).getTime());
		assertEquals(THURSDAY + 4 * DAY / 7, cursor.getEndOfPeriod(0).getTime());
		StringBuilder thursday = new StringBuilder();
		StringBuilder friday = new StringBuilder();
		for (int k = 0; k < 7; k++) {
			cursor = at(THURSDAY);
			cursor.setNumberOfPeriod(0, k);
			thursday.append(cursor.getNameOfPeriod(0));
			cursor = at(THURSDAY + DAY);
			cursor.setNumberOfPeriod(0, k);
			friday.append(cursor.getNameOfPeriod(0));
		}
		// Thursday's weekDay 3 maps each period k to 'A' + (k + 3) % 7, from D for period 0 to C
		// for period 6. Friday's weekDay 4 starts at E.
		assertEquals("DEFGABC", thursday.toString());
		assertEquals("EFGABCD", friday.toString());
		// The day's last millisecond ends its period at the next midnight, boundary 7.
		assertEquals(THURSDAY + DAY, at(THURSDAY + DAY - 1).getEndOfPeriod(0).getTime());
	}

	@Test
	public void setNumberOfPeriodMovesToAStartThatGetNumberOfPeriodAgreesWith() {
		for (int cycle = 0; cycle < 3; cycle++) {
			RosicrucianCalendar.CycleCursor cursor = at(THURSDAY + DAY / 2);
			for (int n = 0; n < cursor.getCountOfPeriods(cycle); n++) {
				cursor.setNumberOfPeriod(cycle, n);
				assertEquals(n, cursor.getNumberOfPeriod(cycle));
				assertEquals(cursor.getTime(), cursor.getStartOfPeriod(cycle).getTime());
				// getCursor of a cursor copies it, since a CycleCursor is a Date, so moving before
				// leaves cursor where it was.
				RosicrucianCalendar.CycleCursor before = calendar.getCursor(cursor);
				before.setTime(cursor.getTime() - 1);
				if (n > 0) {
					// One millisecond before each start is the previous period, which ends exactly
					// there.
					assertEquals(n - 1, before.getNumberOfPeriod(cycle));
					assertEquals(cursor.getTime(), before.getEndOfPeriod(cycle).getTime());
				}
			}
		}
	}

	@Test
	public void yearlyPeriodsAre52DaysAndTheSeventhRunsToTheNextBirthday() {
		RosicrucianCalendar.CycleCursor cursor = at(utc(2024, 3, 14));
		// The 2024 anniversary is after 14 March, so the year counts from 17 May 2023; 52 × 5 =
		// 260 days later is 1 February 2024.
		assertEquals(5, cursor.getNumberOfPeriod(1));
		assertEquals("6", cursor.getNameOfPeriod(1));
		assertEquals(utc(2024, 2, 1), cursor.getStartOfPeriod(1).getTime());
		assertEquals(utc(2024, 2, 1) + 52 * DAY, cursor.getEndOfPeriod(1).getTime());
		cursor.setNumberOfPeriod(1, 0);
		assertEquals(utc(2023, 5, 17), cursor.getTime());
		cursor.setNumberOfPeriod(1, 6);
		// 52 × 6 = 312 days after 17 May 2023 is 24 March 2024, and the seventh period then runs
		// 54 days to the next anniversary.
		assertEquals(utc(2024, 3, 24), cursor.getTime());
		assertEquals(utc(2024, 5, 17), cursor.getEndOfPeriod(1).getTime());
		// On the anniversary itself the anniversary isn't after the time, so the new year starts
		// at period 0.
		assertEquals(0, at(utc(2024, 5, 17)).getNumberOfPeriod(1));
	}

	@Test
	public void lifeHasTenPeriodsClampedAtBothEnds() {
		RosicrucianCalendar.CycleCursor cursor = at(utc(2024, 3, 14));
		assertEquals(10, cursor.getCountOfPeriods(2));
		assertEquals("28 - 35", cursor.getNameOfPeriod(2));
		assertEquals(utc(2018, 5, 17), cursor.getStartOfPeriod(2).getTime());
		// Before birth the cursor stays in period 0, whose start is the birthday.
		cursor = at(utc(1980, 1, 1));
		assertEquals(0, cursor.getNumberOfPeriod(2));
		assertEquals("0 - 7", cursor.getNameOfPeriod(2));
		assertEquals(utc(1990, 5, 17), cursor.getStartOfPeriod(2).getTime());
		cursor = at(utc(2140, 1, 1));
		assertEquals(9, cursor.getNumberOfPeriod(2));
		assertEquals("63 - 144", cursor.getNameOfPeriod(2));
		assertEquals(utc(2053, 5, 17), cursor.getStartOfPeriod(2).getTime());
		// Period 9 starts at 63 years and ends at 144 (2134), and later times stay in it.
		assertEquals(utc(2134, 5, 17), cursor.getEndOfPeriod(2).getTime());
		assertEquals(9, at(utc(2200, 1, 1)).getNumberOfPeriod(2));
	}

	@Test
	public void moonPhasesMatchPublishedInstants() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		// New moon 8 April 2024 18:21 UTC.
		calendar.calculateMoonData(new Date(1712550000000L));
		calendar.saveMoon(RuntimeEnvironment.getApplication());
		assertEquals(1712600460000L, prefs.getLong("moon_month_end", 0), 2 * 3600 * 1000);
		// Full moon 14 March 2025 06:55 UTC.
		calendar.calculateMoonData(new Date(1741935300000L));
		calendar.saveMoon(RuntimeEnvironment.getApplication());
		assertEquals(1741935300000L, prefs.getLong("moon_month_middle", 0), 2 * 3600 * 1000);

		RosicrucianCalendar loaded = RosicrucianCalendar.getInstance("1990.05.17");
		loaded.loadMoon(RuntimeEnvironment.getApplication());
		// The window opens at the month's start plus half a week, inclusive, and closes at its end
		// plus half a week, exclusive.
		long start = prefs.getLong("moon_month_start", 0) + DAY * 7 / 2;
		long end = prefs.getLong("moon_month_end", 0) + DAY * 7 / 2;
		assertFalse(loaded.isMoonDataActual(new Date(start - 1)));
		assertTrue(loaded.isMoonDataActual(new Date(start)));
		assertTrue(loaded.isMoonDataActual(new Date(end - 1)));
		assertFalse(loaded.isMoonDataActual(new Date(end)));
	}

	@Test
	public void keysAndFormats() {
		// Fields are parsed as numbers, so "010" gives month 10, which is 9 when 0-based.
		assertEquals(9, RosicrucianCalendar.getInstance("1985.010.03").birthDay.get(Calendar.MONTH));
		Date date = new Date(utc(2025, 1, 29) + (12 * 60 + 36) * 60 * 1000L);
		assertEquals("12:36", RosicrucianCalendar.format(0, date));
		assertEquals("29 Jan", RosicrucianCalendar.format(1, date));
		assertEquals("29 Jan 2025", RosicrucianCalendar.format(2, date));
	}
}
