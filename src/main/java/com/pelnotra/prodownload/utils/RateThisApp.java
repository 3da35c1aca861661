/*
 * Keeps a launch count and a first-launch time in the private preferences file rate_this_app, and
 * shows a rating dialog once either limit is reached. onStart must run on every launch, since it
 * feeds the counters that showRateDialogIfNeeded reads. The dialog's buttons write back to the
 * same file: they either set opt_out, which stops every later check, or restart both counters.
 */
package com.pelnotra.prodownload.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.pelnotra.prodownload.R;

import java.util.Date;

/**
 * Asks for a rating once the app has been launched often enough or installed long enough.
 */
public class RateThisApp {
	public static final int INSTALL_DAYS = 7;
	public static final int LAUNCH_TIMES = 10;

	private static final String PREF_NAME = "rate_this_app";
	private static final String KEY_INSTALL_DATE = "install_date";
	private static final String KEY_LAUNCH_TIMES = "launch_times";
	private static final String KEY_OPT_OUT = "opt_out";

	/**
	 * Counts a launch and keeps the date of the first one.
	 */
	public static void onStart(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Zero means no date is stored yet, so only the first launch writes it and later launches
		// keep it.
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
			editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
		}
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.commit();
	}

	/**
	 * Shows the dialog when it is due and the user has not rated or refused yet.
	 */
	public static void showRateDialogIfNeeded(final Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref.getBoolean(KEY_OPT_OUT, false)) {
			return;
		}
		// With no stored date the default is now, so the elapsed time is zero and only the launch
		// count can make the dialog due.
		long installDate = pref.getLong(KEY_INSTALL_DATE, new Date().getTime());
		// Seven days is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; the 24L keeps the product in
		// long arithmetic.
		boolean due = pref.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES
				|| new Date().getTime() - installDate >= INSTALL_DAYS * 24L * 60 * 60 * 1000;
		if (due) {
			showRateDialog(context, pref);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences pref) {
		new AlertDialog.Builder(context).setTitle(R.string.rate_title).setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openMarketToRate(context);
						// Opting out after opening the store keeps the dialog from ever showing
						// again.
						pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
					}
				}).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Start counting again from now.
						pref.edit().putLong(KEY_INSTALL_DATE, new Date().getTime()).putInt(KEY_LAUNCH_TIMES, 0).commit();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pref.edit().putBoolean(KEY_OPT_OUT, true).commit();
					}
				}).show();
	}
}
