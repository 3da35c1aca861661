package com.pelnotra.prodownload.utils;

import android.os.SystemClock;

import com.pelnotra.prodownload.BuildConfig;

/**
 * Build settings, ad ids and the counters that space out the ads.
 */
public class AppConfig {
	public static final String STARTAPP_DEV = "YOUR_STARTAPP_DEVELOPER_ID";
	public static final String STARTAPP_APP = "YOUR_STARTAPP_APP_ID";

	private static final AppConfig INSTANCE = new AppConfig();

	private static long sLastLaunchedTime = SystemClock.elapsedRealtime();
	private static int sSearchedCount = 0;
	private static int sDownloadCount = 0;

	public static AppConfig getInstance() {
		return INSTANCE;
	}

	public boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	/**
	 * True once the given time has passed since the last call that returned true (or since
	 * start), which then starts the next period.
	 */
	public static boolean checkFromLaunchedTime(long millis) {
		long now = SystemClock.elapsedRealtime();
		if (now - sLastLaunchedTime >= millis) {
			sLastLaunchedTime = now;
			return true;
		}
		return false;
	}

	/**
	 * True on every n-th search.
	 */
	public static boolean checkFromSearchedTime(int n) {
		return ++sSearchedCount % n == 0;
	}

	/**
	 * True on every n-th download.
	 */
	public static boolean checkFromDownloadTime(int n) {
		return ++sDownloadCount % n == 0;
	}
}
