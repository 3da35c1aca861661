/*
 * Wraps a private preference file named "music_pages" with typed getters and setters, each setter
 * committing at once. Favourites are kept as one comma-separated string of MediaStore ids, which
 * getFavorites parses and toggleFavorite rebuilds in full on each change. getInstace makes a new
 * wrapper per call, so the class itself holds no state.
 */
package com.pelnotra.prodownload.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

/**
 * Remembers the start page, the sort order and layout of the device music pages, and the
 * favourite songs.
 */
public final class PreferenceUtils {
	private static final String START_PAGE = "start_page";
	private static final String ARTIST_SORT_ORDER = "artist_sort_order";
	private static final String ALBUM_SORT_ORDER = "album_sort_order";
	private static final String SONG_SORT_ORDER = "song_sort_order";
	private static final String RECENT_LAYOUT = "recent_layout";
	private static final String ARTIST_LAYOUT = "artist_layout";
	private static final String ALBUM_LAYOUT = "album_layout";
	private static final String FAVORITES = "favorites";

	private final SharedPreferences mPreferences;

	private PreferenceUtils(final Context context) {
		// MODE_PRIVATE keeps the file to this app.
		mPreferences = context.getSharedPreferences("music_pages", Context.MODE_PRIVATE);
	}

	/**
	 * A view of the application's preferences; the platform keeps the one copy of them.
	 */
	public static final PreferenceUtils getInstace(final Context context) {
		// Cheap enough to call often, since no field is cached here.
		return new PreferenceUtils(context);
	}

	public int getStartPage() {
		// Page 0 when none was stored.
		return mPreferences.getInt(START_PAGE, 0);
	}

	public void setStartPage(final int value) {
		// commit writes synchronously and returns whether it succeeded; the result is dropped
		// here.
		mPreferences.edit().putInt(START_PAGE, value).commit();
	}

	public String getArtistSortOrder() {
		// The default is the artist key column, which ArtistFragment uses as its ORDER BY.
		return mPreferences.getString(ARTIST_SORT_ORDER, MediaStore.Audio.Artists.ARTIST_KEY);
	}

	public void setArtistSortOrder(final String value) {
		mPreferences.edit().putString(ARTIST_SORT_ORDER, value).commit();
	}

	public String getAlbumSortOrder() {
		return mPreferences.getString(ALBUM_SORT_ORDER, MediaStore.Audio.Albums.ALBUM_KEY);
	}

	public void setAlbumSortOrder(final String value) {
		mPreferences.edit().putString(ALBUM_SORT_ORDER, value).commit();
	}

	public String getSongSortOrder() {
		// makeSongCursor uses this order too, so the song, favourite and play-all lists share it.
		return mPreferences.getString(SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY);
	}

	public void setSongSortOrder(final String value) {
		mPreferences.edit().putString(SONG_SORT_ORDER, value).commit();
	}

	public void setRecentLayout(final String value) {
		mPreferences.edit().putString(RECENT_LAYOUT, value).commit();
	}

	/**
	 * "simple", "detailed" or "grid".
	 */
	public String getArtistLayout() {
		return mPreferences.getString(ARTIST_LAYOUT, "simple");
	}

	public void setArtistLayout(final String value) {
		mPreferences.edit().putString(ARTIST_LAYOUT, value).commit();
	}

	public String getAlbumLayout() {
		return mPreferences.getString(ALBUM_LAYOUT, "simple");
	}

	public void setAlbumLayout(final String value) {
		mPreferences.edit().putString(ALBUM_LAYOUT, value).commit();
	}

	/**
	 * MediaStore ids of the favourite songs, oldest first.
	 */
	public long[] getFavorites() {
		// An empty string, which is also the default, means no favourites.
		String value = mPreferences.getString(FAVORITES, "");
		if (value.length() == 0) {
			return new long[0];
		}
		// "12,40,7" splits into three ids; toggleFavorite writes no spaces or empty pieces, so
		// each piece parses as a long.
		String[] ids = value.split(",");
		long[] favorites = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			favorites[i] = Long.parseLong(ids[i]);
		}
		return favorites;
	}

	public boolean isFavorite(final long id) {
		// Parses the whole stored list on each call.
		for (long favorite : getFavorites()) {
			if (favorite == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the song to the favourites, or removes it when it is one already.
	 */
	public void toggleFavorite(final long id) {
		StringBuilder value = new StringBuilder();
		boolean found = false;
		// Every copy equal to id is dropped, and the rest are kept in order.
		for (long favorite : getFavorites()) {
			if (favorite == id) {
				found = true;
				continue;
			}
			value.append(value.length() > 0 ? "," : "").append(favorite);
		}
		if (!found) {
			// When the id was not found it goes at the end, so "12,40" with 7 becomes "12,40,7",
			// while toggling 40 gives "12".
			value.append(value.length() > 0 ? "," : "").append(id);
		}
		mPreferences.edit().putString(FAVORITES, value.toString()).commit();
	}
}
