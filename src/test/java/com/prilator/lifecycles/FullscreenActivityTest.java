/*
 * Launches FullscreenActivity with Robolectric at NOW in UTC and checks its screens through views,
 * dialogs, menu calls and key events. Static activity state (page, vCycle, calendar, cursor) and
 * the preferences carry over between launches, so setUp resets page and the clock, and tests store
 * birthDay, birthDays and version before start. Helpers read the shown page's WebView URL through
 * the pager fragment's tag, and also read the drawer titles and the progress bar. idle runs the
 * main looper after each action so posted work finishes.
 */
package com.prilator.lifecycles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.TimeZone;

/**
 * The main screen's jobs, with the activity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
	/**
	 * Thursday 14 March 2024, 12:30 UTC: daily period 3 (10:17 to 13:42), 64% through.
	 */
	static final long NOW = 1710419400000L;

	private SharedPreferences prefs;
	private ActivityController<FullscreenActivity> controller;
	private FullscreenActivity activity;

	@Before
	public void setUp() {
		// Both the default zone and the calendar's static zone become UTC, so expected strings
		// such as 10:17 hold whichever of them formats a date.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		RosicrucianCalendar.timezone = TimeZone.getDefault();
		SystemClock.setCurrentTimeMillis(NOW);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		// page is static and would otherwise keep the page a previous test left.
		FullscreenActivity.page = 0;
	}

	/**
	 * Stores birthDay (none for a first run) and the current version, so no what's-new dialog
	 * shows, then launches.
	 */
	private void launch(String birthDay) {
		if (birthDay != null) {
			prefs.edit().putString("birthDay", birthDay).commit();
		}
		prefs.edit().putInt("version", 57).commit();
		start();
	}

	private void start() {
		controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AppPager pager() {
		return (AppPager) activity.findViewById(R.id.pager);
	}

	private String url() {
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + pager().getCurrentItem());
		return shadowOf((WebView) shown.getView().findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private String[] sideList() {
		Adapter adapter = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((BehindItem) adapter.getItem(i)).title;
		}
		return rows;
	}

	private int progress() {
		return ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
	}

	@Test
	public void firstRunAsksForTheBirthdayThenShowsTheGuide() {
		launch(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Birthday", shadowOf(dialog).getTitle());
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker);
		// The picker opens at DEFAULT_BIRTHDAY, 1981.01.01, with the month 0-based.
		assertEquals(1981, picker.getYear());
		assertEquals(0, picker.getMonth());
		assertEquals(1, picker.getDayOfMonth());

		// Advances the looper clock by a second, since idle alone runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(99, FullscreenActivity.vCycle);
		assertTrue(url().endsWith("/en/help/0.html"));
	}

	@Test
	public void settingABirthdayStoresItOnceAndOpensTheListWhenOthersExist() {
		launch(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1990.05.17", prefs.getString("birthDay", null));
		assertEquals("1990.05.17", prefs.getString("birthDays", null));
		assertEquals(1990, FullscreenActivity.calendar.birthDay.get(java.util.Calendar.YEAR));
		assertNotNull(shadowOf((android.app.AlarmManager) activity.getSystemService(
				Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// With one birthday in the list no list dialog follows, so the date dialog is still the
		// latest.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		activity.changeBirthday();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(1985, 9, 3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1985.10.03", prefs.getString("birthDay", null));
		// The second date is appended after the first, comma-separated, and with two birthdays the
		// list dialog opens.
		assertEquals("1990.05.17,1985.10.03", prefs.getString("birthDays", null));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.birthdays));
	}

	@Test
	public void birthdayListSelectsDeletesAndAddsDates() {
		// birthDays lists 1985 first, so row 0 is the other date and row 1 the active one.
		prefs.edit().putString("birthDays", "1985.12.03,1990.05.17").commit();
		launch("1990.05.17");
		menu(R.id.switch_birthday);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.birthdays);
		Adapter adapter = list.getAdapter();
		View other = adapter.getView(0, null, list);
		View active = adapter.getView(1, null, list);
		assertEquals("03 Dec 1985", ((TextView) other.findViewById(R.id.birtday_string)).getText());
		assertEquals("17 May 1990", ((TextView) active.findViewById(R.id.birtday_string)).getText());
		assertEquals(View.VISIBLE, other.findViewById(R.id.closeButton).getVisibility());
		// The active birthday's row has no close button.
		assertEquals(View.GONE, active.findViewById(R.id.closeButton).getVisibility());

		// Clicking a row makes it active, which gives the former active row its close button.
		other.performClick();
		assertEquals("1985.12.03", prefs.getString("birthDay", null));
		active = adapter.getView(1, null, list);
		assertEquals(View.VISIBLE, active.findViewById(R.id.closeButton).getVisibility());
		active.findViewById(R.id.closeButton).performClick();
		// Deleting the 1990 row removes it from birthDays and from the adapter.
		assertEquals("1985.12.03", prefs.getString("birthDays", null));
		assertEquals(1, adapter.getCount());

		// The neutral button opens the date dialog to add a birthday.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datePicker));
	}

	@Test
	public void dailyViewShowsTheCurrentPeriod() {
		launch("1990.05.17");
		assertEquals(7, pager().getAdapter().getCount());
		assertEquals(3, pager().getCurrentItem());
		// At NOW the cursor is in daily period 3 on weekday 3, so the page is letter 'G' at pager
		// item 3.
		assertTrue(url().endsWith("/en/cycle_0/G/full_source.html"));
		// The title lists the day's seven letters from period 0, with the current one set apart by
		// spaces.
		assertEquals("Thursday: DEF G ABC", activity.getTitle().toString());
		assertEquals("10:17", text(R.id.statusTextLeft));
		// 12:30 is 2 h 13 min into the 3 h 26 min period, about 64.6%, shown as 64.
		assertEquals("64% of \"G\" ", text(R.id.statusTextCenter));
		assertEquals("13:42", text(R.id.statusTextRight));
		assertEquals(64, progress());
	}

	@Test
	public void yearlyViewShowsTheBirthdayYear() {
		launch("1990.05.17");
		menu(R.id.switch_cycle_1);
		assertEquals(7, pager().getAdapter().getCount());
		// 14 March 2024 is in yearly period index 5, named "6". It runs 52 days from 1 February to
		// 24 March, counting from 17 May 2023.
		assertEquals(5, pager().getCurrentItem());
		assertTrue(url().endsWith("/en/cycle_1/5/full_source.html"));
		assertEquals("1 2 3 4 5 6 7", String.join(" ", sideList()));
		assertEquals("6", activity.getTitle().toString());
		assertEquals("01 Feb", text(R.id.statusTextLeft));
		assertEquals("24 Mar", text(R.id.statusTextRight));
	}

	@Test
	public void lifeViewShowsTheTenPeriods() {
		launch("1990.05.17");
		menu(R.id.switch_cycle_2);
		assertEquals(10, pager().getAdapter().getCount());
		// At age 33 the cursor is in life period index 4: 28 to 35 years, 17 May 2018 to 17 May
		// 2025.
		assertEquals(4, pager().getCurrentItem());
		assertTrue(url().endsWith("/en/cycle_2/4/full_source.html"));
		String[] rows = sideList();
		assertEquals(10, rows.length);
		assertEquals("0 - 7", rows[0]);
		assertEquals("56 - 63", rows[8]);
		// The last row reaches 144 rather than 70.
		assertEquals("63 - 144", rows[9]);
		assertEquals("28 - 35", activity.getTitle().toString());
		assertEquals("17 May 2018", text(R.id.statusTextLeft));
		assertEquals("17 May 2025", text(R.id.statusTextRight));
	}

	@Test
	public void guideAndAboutPagesTurnAndTheLinkOpensAMail() {
		launch("1990.05.17");
		menu(R.id.switch_about);
		// The guide and about view has two pages, so the left arrow is empty on the first and the
		// right arrow on the second.
		assertEquals(2, pager().getAdapter().getCount());
		assertTrue(url().endsWith("/en/help/0.html"));
		assertEquals("Guide", activity.getTitle().toString());
		assertEquals("", text(R.id.statusTextLeft));
		assertEquals(">", text(R.id.statusTextRight));

		activity.findViewById(R.id.statusTextRight).performClick();
		idle();
		assertTrue(url().endsWith("/en/help/1.html"));
		assertEquals("About", activity.getTitle().toString());
		assertEquals("<", text(R.id.statusTextLeft));
		assertEquals("", text(R.id.statusTextRight));
		assertEquals(50, progress());

		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":1");
		WebView page = (WebView) shown.getView().findViewById(R.id.webView);
		// Returning true means the WebView doesn't load the mailto link itself. The activity
		// instead starts a chooser wrapping a SENDTO intent, whose address is URL-encoded and
		// followed by a subject query.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"mailto:contact@mail.example"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:contact%40mail.example?subject="));
	}

	/**
	 * Nothing draws here, so the drawer's slide is stepped as drawing would step it.
	 */
	private static void settle(DrawerLayout drawer) {
		// 50 steps of 20 ms give the drawer one second of animation.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// computeScroll is what drawing would call to advance the drawer's slide.
			drawer.computeScroll();
		}
	}

	@Test
	public void arrowsAndTheSideDrawerMoveThroughPeriods() {
		launch("1990.05.17");
		activity.findViewById(R.id.statusTextRight).performClick();
		idle();
		// The right arrow moves one period forward, to item 4, letter 'A' + (4 + 3) % 7 = 'A'.
		assertEquals(4, pager().getCurrentItem());
		assertEquals("Thursday: DEFG A BC", activity.getTitle().toString());
		activity.findViewById(R.id.statusTextLeft).performClick();
		idle();
		assertEquals(3, pager().getCurrentItem());

		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		menu(android.R.id.home);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));

		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		// Row 5 of the daily side list moves the cursor to weekDay 5, Saturday, and that row is
		// set bold.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		idle();
		assertEquals(5, FullscreenActivity.cursor.weekDay);
		assertTrue(activity.getTitle().toString().startsWith("Saturday: "));
		TextView row = (TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.title);
		assertEquals(Typeface.DEFAULT_BOLD, row.getTypeface());
		settle(drawer);
		// Picking a row closes the drawer again.
		assertFalse(drawer.isDrawerOpen(list));
	}

	private void back() {
		// Both key events are sent, as a real press delivers them.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(up);
		idle();
	}

	@Test
	public void backReturnsToNowThenGoesToTheBackground() {
		launch("1990.05.17");
		activity.findViewById(R.id.statusTextRight).performClick();
		idle();
		// Back first returns a moved pager to the current period instead of leaving.
		back();
		assertEquals(3, pager().getCurrentItem());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		menu(R.id.switch_about);
		// From the guide view, back goes to the daily view at the current letter.
		back();
		assertEquals(0, FullscreenActivity.vCycle);
		assertTrue(url().endsWith("/en/cycle_0/G/full_source.html"));
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// From the daily view at the current period, back moves the task behind others without
		// finishing the activity.
		back();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void notificationSettingsAreStoredOnEachClick() {
		launch("1990.05.17");
		menu(R.id.switch_notifications);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox b = (CheckBox) dialog.findViewById(R.id.bBox);
		// With no stored filter the B box starts checked; one click stores the six other letters
		// at once.
		assertTrue(b.isChecked());
		b.performClick();
		assertEquals("ACDEFG", prefs.getString("cycle0_notify_filter", null));
		dialog.findViewById(R.id.moonBox).performClick();
		assertTrue(prefs.getBoolean("notification_moon", false));
	}

	@Test
	public void whatsNewShowsOncePerVersion() {
		prefs.edit().putString("birthDay", "1990.05.17").commit();
		// No version is stored here, so the what's-new dialog appears and the version is saved.
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's new", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Several birthdays"));
		assertEquals(57, prefs.getInt("version", 0));

		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void chosenViewIsRestoredAndANotificationOpensItsCycle() {
		launch("1990.05.17");
		menu(R.id.switch_cycle_2);
		// The chosen cycle is saved on stop and read back on the next start.
		controller.pause().stop();
		assertEquals(2, prefs.getInt("vCycle", -1));
		start();
		assertEquals(10, pager().getAdapter().getCount());

		controller.pause().stop();
		// A stored yearly-notice time makes the next start open the yearly view, and the key is
		// removed so it acts once.
		prefs.edit().putLong("last_cycle1_notify", NOW).commit();
		start();
		assertEquals(1, FullscreenActivity.vCycle);
		assertEquals(7, pager().getAdapter().getCount());
		assertFalse(prefs.contains("last_cycle1_notify"));
	}
}
