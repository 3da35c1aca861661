/*
 * Starts the app's screens from an activity: settings, an album profile that carries album and
 * artist, and co with the back stack cleared.
 */
package com.pelnotra.prodownload.utils;

import android.app.Activity;
import android.content.Intent;

import com.pelnotra.prodownload.ui.activities.ProfileActivity;
import com.pelnotra.prodownload.ui.activities.SettingsActivity;
import com.pelnotra.prodownload.ui.activities.co;

public final class NavUtils {

	public static void openSettings(final Activity activity) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

	public static void openAlbumProfile(final Activity activity, final String album, final String artist) {
		final Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra(ProfileActivity.EXTRA_ALBUM, album);
		intent.putExtra(ProfileActivity.EXTRA_ARTIST, artist);
		activity.startActivity(intent);
	}

	/**
	 * Starts the home screen afresh, so a changed layout takes effect.
	 */
	public static void goHome(final Activity activity) {
		final Intent intent = new Intent(activity, co.class);
		// CLEAR_TOP removes activities above an existing co instance, and finish() closes the
		// caller, so the back key does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
