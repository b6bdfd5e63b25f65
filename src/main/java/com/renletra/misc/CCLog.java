package com.renletra.misc;

import android.util.Log;

/** Log output of the web kit, on while CCConfig.LOG is true. */
public class CCLog {
	private static final String TAG = "CCLog";

	public static void i(String msg) { i(TAG, msg); }
	public static void d(String msg) { d(TAG, msg); }
	public static void e(String msg) { e(TAG, msg); }

	public static void i(String tag, String msg) {
		if (CCConfig.LOG) Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (CCConfig.LOG) Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (CCConfig.LOG) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (CCConfig.LOG) Log.e(tag, String.valueOf(msg));
	}
}
