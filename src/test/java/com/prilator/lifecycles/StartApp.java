package com.prilator.lifecycles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

/**
 * Starts the app with Robolectric as its host, as the launcher does, and prints what the screen
 * shows; the screen is also written to target/screen.png. Not a test (surefire's default includes
 * skip it): run it with
 * mvn -q test -Dtest=StartApp [-Dbirthday=yyyy.MM.dd]
 * Without a birthday the app starts as on its first run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host's clock shows the real time.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		Context context = RuntimeEnvironment.getApplication();
		String birthday = System.getProperty("birthday", "");
		if (!birthday.isEmpty()) {
			context.getSharedPreferences("com.prilator.lifecycles_preferences", Context.MODE_PRIVATE)
					.edit().putString("birthDay", birthday).commit();
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends FullscreenActivity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(FullscreenActivity.class);
		FullscreenActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		System.out.println("Title:  " + activity.getTitle());
		System.out.println("Status: " + text(activity, R.id.statusTextLeft) + " | "
				+ text(activity, R.id.statusTextCenter) + " | " + text(activity, R.id.statusTextRight)
				+ " | progress " + ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		StringBuilder rows = new StringBuilder();
		Adapter side = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		for (int i = 0; i < side.getCount(); i++) {
			rows.append(i == 0 ? "" : ", ").append(((BehindItem) side.getItem(i)).title);
		}
		System.out.println("Side list: " + rows);
		int item = ((AppPager) activity.findViewById(R.id.pager)).getCurrentItem();
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + item);
		System.out.println("Page:   " + shadowOf((WebView) shown.getView().findViewById(R.id.webView))
				.getLastLoadedUrl());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			}
		}

		// Texts set while the first layout measured the pager wait for a later pass: lay out the
		// whole screen again before drawing it.
		View screen = activity.getWindow().getDecorView();
		forceLayout(screen);
		screen.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	private static void forceLayout(View view) {
		view.forceLayout();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				forceLayout(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static String text(FullscreenActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
