package com.pelnotra.prodownload.utils;

/**
 * The app's log: every message goes to android.util.Log under one tag.
 */
public class Log {
	private static final String TAG = "prodownload";

	public static void d(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}

	public static void e(String message, Throwable throwable) {
		android.util.Log.e(TAG, String.valueOf(message), throwable);
	}
}
