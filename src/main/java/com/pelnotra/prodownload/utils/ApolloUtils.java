/*
 * Static helpers that check the platform version, run an AsyncTask either serially or on the
 * shared pool, and ask the system about the network and the front task.
 */
package com.pelnotra.prodownload.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.pelnotra.prodownload.cache.ImageFetcher;

import java.util.List;

public final class ApolloUtils {

	public static final boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static final boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static final boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Runs the task on the thread pool from Honeycomb on, unless it must run serially.
	 */
	@SuppressLint("NewApi")
	public static <T> void execute(final boolean forceSerial, final AsyncTask<T, ?, ?> task, final T... args) {
		// executeOnExecutor needs API 11, so older systems and forced-serial callers use plain
		// execute.
		if (forceSerial || !hasHoneycomb()) {
			task.execute(args);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}

	public static final boolean isOnline(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives a null info, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * True when the task in front is another app's.
	 */
	public static final boolean isApplicationSentToBackground(final Context context) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single front task is asked for; an empty list or no top activity counts as not
		// in the background.
		final List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			final ComponentName topActivity = tasks.get(0).topActivity;
			return topActivity != null && !topActivity.getPackageName().equals(context.getPackageName());
		}
		return false;
	}

	public static final ImageFetcher getImageFetcher(final Activity activity) {
		// A new fetcher on each call; nothing is shared between callers.
		return new ImageFetcher(activity);
	}
}
