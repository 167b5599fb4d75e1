/*
 * Main screen: it reads a birthday stored as a dotted year.month.day string in shared preferences,
 * builds a RosicrucianCalendar from it, and shows the periods of the viewed cycle through a pager,
 * a side drawer, the title and a status bar of start, end and percentage text. The calendar,
 * current cursor, viewed cycle, page and period names sit in public static fields. refresh uses
 * these fields and rebuilds the drawer list, the period names and the pager when the cycle or
 * weekday changes. onResume restores the viewed cycle, or takes the cycle of a pending
 * notification flag, and onPause saves it. Dialogs add, pick or delete birthdays and choose which
 * cycle-0 periods notify, and each change ends with Alarmer.update.
 */
package com.prilator.lifecycles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilator.lifecycles.RosicrucianCalendar.CycleCursor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class FullscreenActivity extends AppCompatActivity {
	/**
	 * Created when the class loads, so it is bound to that thread's looper; toasts, delayed
	 * dialogs and view-cycle switches are all posted through it.
	 */
	public static final Handler handler = new Handler();
	/**
	 * Set in onCreate and cleared in onDestroy; onOptionsItemSelected calls through this field
	 * rather than this.
	 */
	protected static FullscreenActivity context = null;
	protected static AppPager pager = null;
	protected static AppPagerAdapter pagerAdapter = null;
	/**
	 * Viewed cycle: 0, 1, 2 and 10 are calendar cycles handled by createStatus, and 99 shows the
	 * guide/about pages. onPause saves it and onResume restores it, turning 10 back into 0.
	 */
	public static int vCycle = 0;
	public static RosicrucianCalendar calendar;
	public static CycleCursor cursor;
	/**
	 * Index 0 holds the guide title and index 1 the about title, read from resources in onCreate.
	 */
	public static final String[] pages = new String[2];
	/**
	 * Page index used while vCycle is 99; createStatus clamps it into 0..pages.length-1 before
	 * reading pages.
	 */
	public static int page = 0;
	/**
	 * One color per period of cycle 0, loaded in onCreate in period order a..g.
	 */
	public static int[] colors = new int[7];
	/**
	 * Filled by refresh for cycle 0 with the seven period names of the cursor's week, mapping each
	 * name to its index 0..6; two equal names would leave only the later index in the map.
	 */
	public static final HashMap<String, Integer> periodToNumber = new HashMap<String, Integer>();
	public static final String[] numberToPeriod = new String[7];

	protected DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;

	private TextView statusTextLeft;
	private TextView statusTextCenter;
	private TextView statusTextRight;
	ProgressBar status;
	/**
	 * Cache keys for refresh: the weekday the cycle-0 names were last built for, and the cycle
	 * last shown; -1 forces a rebuild.
	 */
	private int _lastRefreshDay = -1;
	private int _lastCycle = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.main_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest.Builder builder = new AdRequest.Builder();

		SharedPreferences settings = getSharedPreferences(
				"com.prilator.lifecycles_preferences", Context.MODE_PRIVATE);
		if (settings.contains("birthDay")) {
			String bd = settings.getString("birthDay",
					RosicrucianCalendar.DEFAULT_BIRTHDAY);
			// split takes a regex, so the dot is escaped; the fields are year, one-based month and
			// day.
			String[] _d = bd.split("\\.");
			// GMT midnight with all lower fields zeroed, so the Date sent with the ad request
			// carries only the day.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.YEAR, Integer.parseInt(_d[0]));
			c.set(Calendar.MONTH, Integer.parseInt(_d[1])-1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(_d[2]));
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Only set when a birthday is stored; otherwise the request carries none.
			builder.setBirthday(c.getTime());
		}

		// Request an ad for the banner.
		adView.loadAd(builder.build());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The overrides only call super; the toggle links the home button to the drawer and is
		// also driven from onPostCreate, onConfigurationChanged and onOptionsItemSelected.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new BehindAdapter(this));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		statusTextLeft = (TextView) findViewById(R.id.statusTextLeft);
		statusTextRight = (TextView) findViewById(R.id.statusTextRight);
		statusTextCenter = (TextView) findViewById(R.id.statusTextCenter);

		// Tapping the right status text moves the pager one page forward and the left one a page
		// back; the left tap is ignored on page 0.
		statusTextRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() < pagerAdapter.getCount()) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				}
			}
		});
		statusTextLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() > 0) {
					pager.setCurrentItem(pager.getCurrentItem() - 1);
				}
			}
		});

		Resources res = getResources();
		pages[1] = res.getString(R.string.about_title);
		pages[0] = res.getString(R.string.guide_title);

		colors[0] = ContextCompat.getColor(this, R.color.cycle_0_period_a);
		colors[1] = ContextCompat.getColor(this, R.color.cycle_0_period_b);
		colors[2] = ContextCompat.getColor(this, R.color.cycle_0_period_c);
		colors[3] = ContextCompat.getColor(this, R.color.cycle_0_period_d);
		colors[4] = ContextCompat.getColor(this, R.color.cycle_0_period_e);
		colors[5] = ContextCompat.getColor(this, R.color.cycle_0_period_f);
		colors[6] = ContextCompat.getColor(this, R.color.cycle_0_period_g);

		// Runs last, after the status views, page titles and colors are in place.
		initApplication();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		context = null;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Aligns the drawer indicator with the drawer state restored after onCreate.
		mDrawerToggle.syncState();
	}

	/**
	 * With no stored birthday it posts the birthday dialog and, one second after that, switches
	 * the view to the about pages (99); with a birthday it only reschedules alarms.
	 */
	private void _check() {
		SharedPreferences prefs = getSharedPreferences(
				"com.prilator.lifecycles_preferences", MODE_PRIVATE);
		if (prefs.contains("birthDay") == false) {
			handler.post(new Runnable() {
				public void run() {
					changeBirthday();
					handler.postDelayed(new Runnable() {
						public void run() {
							setViewCycle(99);
						}
					}, 1000);
				}
			});
		} else {
			Alarmer.update(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// _check runs first, so a missing birthday opens the dialog before the saved cycle is read
		// and shown.
		_check();
		SharedPreferences prefs = getSharedPreferences(
				"com.prilator.lifecycles_preferences", MODE_PRIVATE);
		vCycle = prefs.getInt("vCycle", 0);

		// Each pending notification flag is removed with its time, alarms are rescheduled and that
		// notification's cycle becomes the viewed one. The checks run 0, 1, 2, so when several
		// flags are set the highest cycle wins.
		if (prefs.contains("last_cycle0_notify")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("last_cycle0_notify");
			editor.remove("last_cycle0_time");
			editor.commit();
			Alarmer.update(this);
			vCycle = 0;
		}

		if (prefs.contains("last_cycle1_notify")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("last_cycle1_notify");
			editor.remove("last_cycle1_time");
			editor.commit();
			Alarmer.update(this);
			vCycle = 1;
		}

		if (prefs.contains("last_cycle2_notify")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("last_cycle2_notify");
			editor.remove("last_cycle2_time");
			editor.commit();
			Alarmer.update(this);
			vCycle = 2;
		}

		// Cycle 10 is never restored on resume; the view falls back to cycle 0.
		if (vCycle == 10) {
			vCycle = 0;
		}
		// setViewCycle posts its refresh, so the pager updates after onResume returns.
		setViewCycle(vCycle);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int version = pInfo.versionCode;
			int prev = prefs.getInt("version", 0);
			// The what's-new dialog shows only when the installed version code equals this value
			// and differs from the stored one. The stored code is then overwritten, so the dialog
			// does not show again on the next resume.
			if (version == 57 && prev != version) {
				StringBuilder messageBuffer = new StringBuilder();
				messageBuffer
						.append(getResources().getString(
								R.string.new_version_features_text1)).append(
								"\r\n");

				// The middle text depends on the SDK: JELLY_BEAN_MR1 up to but not including
				// LOLLIPOP gets text2_2 and every other level text2_1. ICE_CREAM_SANDWICH and
				// newer also get text2_3.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					messageBuffer.append(getResources().getString(
							R.string.new_version_features_text2_2));
				} else {
					messageBuffer.append(getResources().getString(
							R.string.new_version_features_text2_1));
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					messageBuffer.append("\r\n");
					messageBuffer.append(getResources().getString(R.string.new_version_features_text2_3));
				}
				messageBuffer
						.append("\r\n")
						.append(getResources().getString(
								R.string.new_version_features_text3));
				showMessage(getResources().getString(R.string.new_version_features_title),
						messageBuffer.toString(), null);
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("version", version);
			editor.commit();
		} catch (Exception ex) {
			Log.e("com.prilator.lifecycles", "error while check version", ex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences prefs = getSharedPreferences(
				"com.prilator.lifecycles_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Saves whichever cycle is shown, including 99 and 10.
		editor.putInt("vCycle", vCycle);
		editor.commit();
	}

	/**
	 * Shows a long toast on the handler's thread; a null context does nothing, and an exception
	 * while making or showing the toast is swallowed.
	 */
	public static void notifyUser(final Context context, final String message) {
		if (context == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {

				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing, unless onKeyDown has
		// already consumed the key.
		moveTaskToBack(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilds state from the stored birthday: a new calendar, a cursor from calendar.getCursor(),
	 * then refresh(true). At that point pager and pagerAdapter are null, so refresh rebuilds the
	 * period names and the drawer list but skips every pager call. A fresh adapter is attached
	 * afterwards.
	 */
	public void initApplication() {
		initCalendar();
		cursor = calendar.getCursor();
		pager = null;
		pagerAdapter = null;
		refresh(true);
		status = (ProgressBar)findViewById(R.id.progressBar);
		pager = (AppPager) findViewById(R.id.pager);
		pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) { }
			@Override
			public void onPageScrolled(int arg0, float arg1, int x) { }
			@Override
			public void onPageSelected(int position) { }
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back returns to the calendar's fresh cursor when the about pages are shown, or when
			// the viewed period of vCycle does not strictly contain that cursor. For example,
			// after browsing to a later period its start is after _c, so back jumps to the current
			// period; a second back, now inside it, reaches onBackPressed.
			CycleCursor _c = calendar.getCursor();
			// 99 is the about view; otherwise go back to the current period
			if (vCycle == 99
					|| cursor.getStartOfPeriod(vCycle).before(_c) == false
					|| cursor.getEndOfPeriod(vCycle).after(_c) == false) {
				if (vCycle == 99) {
					vCycle = 0;
				}
				cursor = _c;
				refresh(true);
				return true;
			}
			break;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cycle and about items switch the view through setViewCycle, birthday and notification
		// items open their dialogs, and home goes to the drawer toggle; if the toggle does not
		// consume home, it falls through to super.
		switch (item.getItemId()) {
		case R.id.switch_cycle_0:
			context.setViewCycle(0);
			return true;
		case R.id.switch_cycle_1:
			context.setViewCycle(1);
			return true;
		case R.id.switch_cycle_2:
			context.setViewCycle(2);
			return true;
		case R.id.switch_birthday:
			context.selectBirthday();
			return true;
		case R.id.switch_about:
			context.setViewCycle(99);
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			return true;
		case R.id.switch_notifications:
			context.setupNotifications();
			return true;
		case android.R.id.home:
			if (context.mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every link loaded in the about web view is intercepted. Instead of navigating, it opens a
	 * chooser for a mailto intent with preset recipient, subject and body, and returns true so the
	 * web view stays on its page.
	 */
	final WebViewClient aboutWebClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse("mailto:"
					+ Uri.encode("contact@mail.example") + "?subject="
					+ Uri.encode("Life Cycles question") + "&body="
					+ Uri.encode("Good time of day,\n")));

			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The stored year.month.day string is passed to getInstance as day, zero-based month, year;
	 * DEFAULT_BIRTHDAY is parsed the same way, so it must use the same dotted order.
	 */
	private void initCalendar() {
		SharedPreferences prefs = getSharedPreferences(
				"com.prilator.lifecycles_preferences", MODE_PRIVATE);
		String bd = prefs.getString("birthDay",
				RosicrucianCalendar.DEFAULT_BIRTHDAY);
		String[] _d = bd.split("\\.");
		calendar = RosicrucianCalendar.getInstance(Integer.parseInt(_d[2]),
				Integer.parseInt(_d[1]) - 1, Integer.parseInt(_d[0]));
	}
	/**
	 * Fills the status texts and title for vCycle from the given cursor; the weekday for cycle 0
	 * and cycle 10 comes from cursor.weekDay.
	 */
	void createStatus(RosicrucianCalendar.CycleCursor cursor) {
		if(vCycle == 0) {
			int _p = cursor.getNumberOfPeriod(vCycle);
			StringBuilder sb = new StringBuilder();
			statusTextLeft.setText(RosicrucianCalendar.format(0, cursor.getStartOfPeriod(0)));
			statusTextRight.setText(RosicrucianCalendar.format(0, cursor.getEndOfPeriod(0)));

			String[] weekDays = getResources().getStringArray(R.array.weekday_title);
			// This reads the static cursor's weekday, not the parameter's.
			sb.append(weekDays[FullscreenActivity.cursor.weekDay]);
			sb.append(": ");
			// Lists the seven period names after the weekday name with the current one padded by
			// spaces; with _p = 2 and names A..G the title reads 'Mon: AB C DEFG'.
			for(int k=0; k <7; k++) {
				if(k == _p) {
					sb.append(" ");
					sb.append(numberToPeriod[k]);
					sb.append(" ");
				} else {
					sb.append(numberToPeriod[k]);
				}
			}
			setTitle(sb.toString());
		} else if(vCycle == 1 || vCycle == 2 || vCycle == 10) {
			Date _start = cursor.getStartOfPeriod(vCycle);
			Date _end = cursor.getEndOfPeriod(vCycle);
			statusTextLeft.setText(RosicrucianCalendar.format(vCycle, _start));
			statusTextRight.setText(RosicrucianCalendar.format(vCycle, _end));
			// Cycle 10 titles use format code 11 for start and end. When both format alike, one
			// weekday follows; otherwise both dates and a pair of weekdays follow.
			if(vCycle == 10) {
				StringBuilder sb = new StringBuilder();
				sb.append(cursor.getNameOfPeriod(vCycle));
				sb.append(".  ");
				String _start_f = RosicrucianCalendar.format(11, _start);
				String _end_f = RosicrucianCalendar.format(11, _end);
				if(_start_f.equals(_end_f)) {
					sb.append(_start_f);
					sb.append(RosicrucianCalendar.DAY_OF_WEEK_STRING[cursor.weekDay]);
				} else {
					sb.append(_start_f);
					sb.append("/");
					sb.append(_end_f);
					sb.append("  ");
					String cursor_f = RosicrucianCalendar.format(11, cursor);
					int dayOfWeek = cursor.weekDay;
					// When the cursor formats like the start, the pair is the cursor's weekday and
					// the next one; otherwise it is the previous weekday and the cursor's. Indices
					// wrap around the array: with 7 entries, 6 + 1 becomes 0 and 0 - 1 becomes 6.
					if(cursor_f.equals(_start_f)) {
						sb.append(RosicrucianCalendar.DAY_OF_WEEK_STRING[dayOfWeek]);
						sb.append("/");
						dayOfWeek++;
						if(dayOfWeek >= RosicrucianCalendar.DAY_OF_WEEK_STRING.length) {
							dayOfWeek = 0;
						}
						sb.append(RosicrucianCalendar.DAY_OF_WEEK_STRING[dayOfWeek]);
					} else {
						dayOfWeek--;
						if(dayOfWeek < 0) {
							dayOfWeek = RosicrucianCalendar.DAY_OF_WEEK_STRING.length-1;
						}
						sb.append(RosicrucianCalendar.DAY_OF_WEEK_STRING[dayOfWeek]);
						sb.append("/");
						sb.append(RosicrucianCalendar.DAY_OF_WEEK_STRING[cursor.weekDay]);
					}
				}
				setTitle(sb.toString());
			} else {
				String name = cursor.getNameOfPeriod(vCycle);
				setTitle(name);
			}
		} else if(vCycle == 99) {
			// Arrows show only where a neighbouring page exists, and out-of-range pages are
			// clamped before pages[page] is read.
			if (page > 0) {
				statusTextLeft.setText("<");
				if(page >= pages.length)
					page = pages.length - 1;
			} else {
				statusTextLeft.setText("");
			}
			if (page < pages.length - 1) {
				statusTextRight.setText(">");
				if(page < 0)
					page = 0;
			} else {
				statusTextRight.setText("");
			}
			if (pages[page] != null) {
				statusTextCenter.setText(pages[page]);
				setTitle(pages[page]);
			}
				// page*100/pages.length uses integer division: with two pages, page 0 gives 0 and
				// page 1 gives 50.
				status.setProgress(page*100/pages.length);
		}
	}

	/**
	 * Shows the share of the viewed period that has passed at the device's current time, clamped
	 * to 0..100. since is a double, so the division is fractional: a 7-day period that started 3.5
	 * days ago gives 0.5 * 100 = 50.
	 */
	void updateStatus(RosicrucianCalendar.CycleCursor cursor) {
		if(vCycle == 99)
			return;
		long d = cursor.getEndOfPeriod(vCycle).getTime()
				- cursor.getStartOfPeriod(vCycle).getTime();
		double since = System.currentTimeMillis()
				- cursor.getStartOfPeriod(vCycle).getTime();
		int p = (int) (since / d * 100);
		if (p > 100) {
			p = 100;
		}
		if (p < 0) {
			p = 0;
		}
		statusTextCenter.setText(p + "% of \""
				+ cursor.getNameOfPeriod(vCycle) + "\" ");
		status.setProgress(p);
	}

	public void refresh(boolean force) {
		// _p is the pager position to show: the cursor's period number in the viewed cycle, or the
		// page index for the about view.
		int _p = 0;
		if (vCycle != 99) {
			_p  = cursor.getNumberOfPeriod(vCycle);
		} else {
			_p = page;
		}
		// A forced refresh or a cycle change clears both cache keys, so the rebuild branches below
		// run.
		if (force || _lastCycle != vCycle) {
			_lastRefreshDay = -1;
			_lastCycle = -1;
		}
		// For cycle 0, names are rebuilt only when the cursor's weekday differs from the last
		// build; otherwise the pager just moves to the current period.
		if (vCycle == 0) {
			int dayOfWeek = cursor.weekDay;
			if (_lastRefreshDay == dayOfWeek) {
				pager.setCurrentItem(_p, true);
				return;
			}
			// Steps a cursor from calendar.getCursor(cursor) through periods 0..6 of cycle 0 to
			// collect every name in order.
			CycleCursor c = calendar.getCursor(cursor);
			for (int k = 0; k < 7; k++) {
				c.setNumberOfPeriod(0, k);
				String title = c.getNameOfPeriod(0);
				periodToNumber.put(title, k);
				numberToPeriod[k] = title;
			}
			if (pagerAdapter != null) {
				pagerAdapter.count = 7;
			}
			_lastRefreshDay = dayOfWeek;
		        BehindAdapter.self.init();
			if (pagerAdapter != null) {
				refreshAdapter();
				pager.setCurrentItem(_p, true);
			}
		} else {
			// Other cycles rebuild the drawer and adapter only when the cycle changed; the pager
			// always moves to position _p.
			if (_lastCycle != vCycle) {
                BehindAdapter.self.init();
				if (pagerAdapter != null) {
					refreshAdapter();
				}
			}
			if (pagerAdapter != null) {
				pager.setCurrentItem(_p, true);
			}
		}
		// Recorded last, so the next call can tell whether the cycle changed.
		_lastCycle = vCycle;
	}

	/**
	 * vCycle changes at once, but the cursor reset and refresh(false) are posted to the handler
	 * and run after the current callback. refresh rebuilds only if the cycle differs from the one
	 * last shown; otherwise it only moves the pager.
	 */
	public void setViewCycle(int cycle) {
		vCycle = cycle;
		handler.post(new Runnable() {
			public void run() {
				cursor = calendar.getCursor();
				refresh(false);
			}
		});
	}

	public void showMessage(String title, String message, DialogInterface.OnClickListener ocl) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		AlertDialog dlg = alert.setTitle(title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("OK", ocl).create();
		dlg.show();
	}

	public void changeBirthday() {
		LayoutInflater inflater = getLayoutInflater();
		View infoView = inflater.inflate(R.layout.birthday, null);
		final DatePicker dayPicker = (DatePicker) infoView
				.findViewById(R.id.datePicker);
		// The dialog cannot be cancelled, so it closes only with OK; the picker starts at a fixed
		// default date.
		dayPicker.updateDate(1981, 0, 1);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false)
				.setIcon(android.R.drawable.ic_menu_my_calendar)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Builds the stored yyyy.MM.dd form with zero padding; getMonth is
								// zero-based, hence +1. For example, 5 March 1990 gives
								// 1990.03.05.
								StringBuilder sb = new StringBuilder(10);
								sb.append(dayPicker.getYear()).append(".");
								if (dayPicker.getMonth() + 1 < 10) {
									sb.append("0");
								}
								sb.append(dayPicker.getMonth() + 1).append(".");
								if (dayPicker.getDayOfMonth() < 10) {
									sb.append("0");
								}
								sb.append(dayPicker.getDayOfMonth());
								boolean select = false;
								SharedPreferences prefs = getSharedPreferences(
										"com.prilator.lifecycles_preferences",
										MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								String bd = sb.toString();
								editor.putString("birthDay", bd);
								// birthDays is a comma list; an empty value splits into one empty
								// string that matches no date.
								String bds = prefs.getString("birthDays", "");
								String[] vals = bds.split(",");
								for (String s : vals) {
									if (s.equals(bd)) {
										select = true;
										break;
									}
								}
								// An empty list becomes just this date, and select stays false. A
								// date already in the list, or a newly appended one, leaves select
								// true, so the birthday list dialog reopens in those cases.
								if (bds.length() == 0) {
									bds = sb.toString();
								} else if (!select) {
									select = true;
									bds = bds + "," + sb.toString();
								}
								editor.putString("birthDays", bds);
								editor.commit();
								// The calendar is rebuilt from the new birthday before alarms are
								// rescheduled.
								initApplication();
								Alarmer.update(FullscreenActivity.this);
								if (select) {
									selectBirthday();
								}
							}
						});
		AlertDialog dlg = alert.setTitle(R.string.birthday_title)
				.setView(infoView).create();
		dlg.show();
	}

	/**
	 * Created in selectBirthday with UK locale and the calendar's timezone; one parses the stored
	 * form, the other prints it as e.g. 05 Mar 1990.
	 */
	protected SimpleDateFormat birthdayFormatterView = null;
	protected SimpleDateFormat birthdayFormatter = null;
	/**
	 * Rows are tagged with their TextView, and that TextView with {list, date}. A tap makes the
	 * row's date the active birthday, rebuilds state, reschedules alarms and redraws the list so
	 * the highlight moves.
	 */
	View.OnClickListener selectDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = getSharedPreferences(
					"com.prilator.lifecycles_preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("birthDay", (String) ((Object[]) ((TextView) v.getTag())
					.getTag())[1]);
			editor.commit();
			initApplication();
			Alarmer.update(FullscreenActivity.this);
			((ArrayAdapter<?>) ((ListView) ((Object[]) ((TextView) v.getTag())
					.getTag())[0]).getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * The close button's tag is {list, TextView}, and the date comes from the TextView's tag.
	 * Every equal entry is dropped from birthDays and the trailing comma is removed: a,b,c without
	 * b becomes a,c, and then a,c.
	 */
	View.OnClickListener deleteDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String date = (String) ((Object[]) ((TextView) ((Object[]) v.getTag())[1])
					.getTag())[1];
			SharedPreferences prefs = getSharedPreferences(
					"com.prilator.lifecycles_preferences", MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			String[] s_ = prefs.getString("birthDays", null).split(",");
			StringBuilder sb = new StringBuilder();
			for (String d : s_) {
				if (!d.equals(date)) {
					sb.append(d);
					sb.append(",");
				}
			}
			sb.deleteCharAt(sb.length() - 1);
			e.putString("birthDays", sb.toString());
			e.commit();
			ArrayAdapter<String> a = (ArrayAdapter<String>) ((ListView) ((Object[]) v
					.getTag())[0]).getAdapter();
			a.remove(date);
		}
	};

	/**
	 * Lists all stored birthdays in a dialog; NEW opens changeBirthday and CLOSE only dismisses.
	 */
	public void selectBirthday() {
		birthdayFormatterView = new SimpleDateFormat("dd MMM yyyy",
                Locale.UK);
		birthdayFormatter = new SimpleDateFormat("yyyy.MM.dd",
                Locale.UK);
		birthdayFormatter.setTimeZone(RosicrucianCalendar.timezone);
		birthdayFormatterView.setTimeZone(RosicrucianCalendar.timezone);
		LayoutInflater inflater = getLayoutInflater();
		View infoView = inflater.inflate(R.layout.birthdays, null);
		final ListView birthdays_list = (ListView) infoView
				.findViewById(R.id.birthdays);
		final LayoutInflater _inflater = inflater;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				StringBuilder sb = new StringBuilder();
            	// Builds the active birthday from calendar.birthDay to compare with each row's
            	// stored string.
            	sb.append(calendar.birthDay.get(Calendar.YEAR)).append(".")
            		.append(calendar.birthDay.get(Calendar.MONTH) > 9 ? "" : "0")
            		.append(calendar.birthDay.get(Calendar.MONTH)+1).append(".")
            		.append(calendar.birthDay.get(Calendar.DAY_OF_MONTH) > 9 ? "" : "0")
            		.append(calendar.birthDay.get(Calendar.DAY_OF_MONTH));
            	
				// Listeners and the row tag are set only when a row is first inflated; a recycled
				// convertView keeps them.
				if (convertView == null) {
					convertView = _inflater.inflate(R.layout.birthday_string,
							null);
					TextView tv = (TextView) convertView
							.findViewById(R.id.birtday_string);
					ImageButton dd = (ImageButton) convertView
							.findViewById(R.id.closeButton);
					dd.setTag(new Object[] { birthdays_list, tv });
					convertView.setTag(tv);
					convertView.setOnClickListener(selectDateClickListener);
					dd.setOnClickListener(deleteDateClickListener);
				}
                String e = getItem(position);
				// The row equal to the active birthday is drawn white on black with its delete
				// button hidden; other rows are black on clear with the button shown.
				if (e.equals(sb.toString())) {
					convertView.setBackgroundColor(0xff000000);
					((TextView)convertView.getTag()).setTextColor(0xffffffff);
					convertView.findViewById(R.id.closeButton).setVisibility(View.GONE);
				} else {
					convertView.setBackgroundColor(0x00000000);
					((TextView)convertView.getTag()).setTextColor(0xff000000);
					convertView.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
				}
				// A string that does not parse as yyyy.MM.dd is shown as it is.
				try {
					((TextView)convertView.getTag()).setText(birthdayFormatterView.format(birthdayFormatter.parse(e)));
				} catch (Exception ex) {
					((TextView)convertView.getTag()).setText(e);
				}
				((TextView) convertView.getTag()).setTag(new Object[] {
						birthdays_list, e });
				return convertView;
			}
		};
		birthdays_list.setAdapter(adapter);
		SharedPreferences prefs = getSharedPreferences(
				"com.prilator.lifecycles_preferences", MODE_PRIVATE);
		// Falls back to the single birthDay value when the list has never been written.
		String[] vals = prefs.getString("birthDays",
				prefs.getString("birthDay", null)).split(",");
		for (String v : vals) {
			adapter.add(v);
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_menu_my_calendar)
				.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setNeutralButton("NEW", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeBirthday();
					}
				});
		AlertDialog dlg = alert.setTitle(R.string.birthday_title)
				.setView(infoView).create();
		dlg.show();
	}

	/**
	 * Seven check boxes map to the letters A..G in the cycle0_notify_filter string. With no stored
	 * filter, all letters are used when notification_daily is true or missing, and none when it is
	 * false.
	 */
	public void setupNotifications() {
		SharedPreferences prefs = getSharedPreferences(
				"com.prilator.lifecycles_preferences", MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		LayoutInflater inflater = getLayoutInflater();
		View infoView = inflater.inflate(R.layout.notifications, null);
		final CheckBox moonBox = (CheckBox)infoView.findViewById(R.id.moonBox);
		moonBox.setChecked(prefs.getBoolean("notification_moon", false));
		String f = prefs.getString("cycle0_notify_filter",
				prefs.getBoolean("notification_daily", true) ? "ABCDEFG" : "");
		final CheckBox aBox = (CheckBox) infoView.findViewById(R.id.aBox);
		final CheckBox bBox = (CheckBox) infoView.findViewById(R.id.bBox);
		final CheckBox cBox = (CheckBox) infoView.findViewById(R.id.cBox);
		final CheckBox dBox = (CheckBox) infoView.findViewById(R.id.dBox);
		final CheckBox eBox = (CheckBox) infoView.findViewById(R.id.eBox);
		final CheckBox fBox = (CheckBox) infoView.findViewById(R.id.fBox);
		final CheckBox gBox = (CheckBox) infoView.findViewById(R.id.gBox);
		aBox.setChecked(f.indexOf('A') != -1);
		bBox.setChecked(f.indexOf('B') != -1);
		cBox.setChecked(f.indexOf('C') != -1);
		dBox.setChecked(f.indexOf('D') != -1);
		eBox.setChecked(f.indexOf('E') != -1);
		fBox.setChecked(f.indexOf('F') != -1);
		gBox.setChecked(f.indexOf('G') != -1);
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any tap rewrites the whole filter in fixed A..G order from the current box
				// states, e.g. only B and E checked gives "BE".
				StringBuilder sb = new StringBuilder(7);
				if (aBox.isChecked()) {
					sb.append('A');
				}
				if (bBox.isChecked()) {
					sb.append('B');
				}
				if (cBox.isChecked()) {
					sb.append('C');
				}
				if (dBox.isChecked()) {
					sb.append('D');
				}
				if (eBox.isChecked()) {
					sb.append('E');
				}
				if (fBox.isChecked()) {
					sb.append('F');
				}
				if (gBox.isChecked()) {
					sb.append('G');
				}
				editor.putString("cycle0_notify_filter", sb.toString());
				editor.commit();
			}
		};
		aBox.setOnClickListener(ocl);
		bBox.setOnClickListener(ocl);
		cBox.setOnClickListener(ocl);
		dBox.setOnClickListener(ocl);
		eBox.setOnClickListener(ocl);
		fBox.setOnClickListener(ocl);
		gBox.setOnClickListener(ocl);
		moonBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changing the moon box also clears moon_month_middle and commits through the
				// editor shared with the day boxes.
				editor.remove("moon_month_middle");
				editor.putBoolean("notification_moon", moonBox.isChecked());
				editor.commit();
			}
		});
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_lock_idle_alarm).setPositiveButton (
						"CLOSE", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
		AlertDialog dlg = alert.setTitle(R.string.notifications).setView(infoView).create();
		dlg.show();
	}

	/**
	 * Replaces the adapter outright, so the pager rebuilds all pages from the current static
	 * state.
	 */
	private void refreshAdapter() {
		pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
								long id) {
			// In cycle 0 a drawer row is a weekday. The cursor moves whole days from the week's
			// first period start, or back from the last period's end, with 3 seconds of margin
			// inside the target day. For example, weekday 2 and row 5 give start + 3 days + 3000
			// ms; the largest offset, 6 days, is 518400000 ms and fits in an int.
			if (vCycle == 0) {
				CycleCursor c = calendar.getCursor(cursor);
				int dayOfWeek = c.weekDay;
				if(position > dayOfWeek) {
					c.setNumberOfPeriod(0, 0);
					c.setTime(c.getStartOfPeriod(0).getTime() + (position - dayOfWeek) * 1000 * 60 * 60 * 24 + 3000);
				} else if(position < dayOfWeek) {
					c.setNumberOfPeriod(0, 6);
					c.setTime(c.getEndOfPeriod(0).getTime() - (dayOfWeek - position) * 1000 * 60 * 60 * 24 - 3000);
				} else {
					return;
				}
				cursor = c;
				refresh(true);
			} else {
				// In other cycles the drawer position is the pager page.
				pager.setCurrentItem(position, true);
			}

			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}
}
