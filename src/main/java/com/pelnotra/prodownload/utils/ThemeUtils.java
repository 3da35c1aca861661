package com.pelnotra.prodownload.utils;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelnotra.prodownload.R;

/**
 * Applies the app's look to the action bar and its menu.
 */
public class ThemeUtils {

	private final Context mContext;

	public ThemeUtils(final Context context) {
		mContext = context;
	}

	/**
	 * The app has one theme, whose overflow button stays as the platform draws it.
	 */
	public void setOverflowStyle(final Activity activity) {
	}

	public void themeActionBar(final ActionBar actionBar, final String title) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/**
	 * The favourite item's icon shows whether the current track is a favourite.
	 */
	public void setFavoriteIcon(final Menu menu) {
		final MenuItem favorite = menu.findItem(R.id.menu_favorite);
		if (favorite != null) {
			favorite.setIcon(MusicUtils.isFavorite() ? R.drawable.ic_action_favorite_selected
					: R.drawable.ic_action_favorite);
		}
	}
}
