package com.prilator.lifecycles.util;

import android.util.Log;

/**
 * The app's log, under its own tag.
 */
public class MyLog {
	private static final String TAG = "com.prilator.lifecycles";

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void e(String message, Throwable error) {
		Log.e(TAG, message, error);
	}
}
