// Stand-in for the device's host part under Robolectric: the media provider (MediaStore,
// authority "media"), which does not exist in a Robolectric sandbox. An in-memory SQLite
// database holds the audio table; the artists and albums lists are SQL views grouped from it.
// The app's projections, selections and sort orders go to SQLite as they come.
// Tests register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", 0);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", 1);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", 2);
	}

	private static final String[] TABLES = { "audio", "artists", "albums" };

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
				+ " title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
				+ " album_key TEXT, duration INTEGER, year INTEGER, is_music INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
				+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
				+ " FROM audio GROUP BY artist_id");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist,"
				+ " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, NULL AS album_art"
				+ " FROM audio GROUP BY album_id");
		return true;
	}

	/** Puts one song on the device (the host's part of a test); returns its id. */
	public static long addSong(Context context, String path, String title, String artist, String album,
			long durationMs, int year) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, path);
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.DURATION, durationMs);
		v.put(MediaStore.Audio.Media.YEAR, year);
		return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(TABLES[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * A song: its keys are its names in lower case; an artist keeps one id, as does an album of an
	 * artist. A song without a title is named by its file.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		String title = v.getAsString("title");
		if (title == null || title.isEmpty()) {
			title = new File(v.getAsString("_data")).getName().replaceFirst("\\.[^.]*$", "");
		}
		String artist = name(v.getAsString("artist"));
		String album = name(v.getAsString("album"));
		v.put("title", title);
		v.put("title_key", title.toLowerCase(Locale.ROOT));
		v.put("artist", artist);
		v.put("artist_key", artist.toLowerCase(Locale.ROOT));
		v.put("artist_id", idFor("artist_id", "artist = ?", artist));
		v.put("album", album);
		v.put("album_key", album.toLowerCase(Locale.ROOT));
		v.put("album_id", idFor("album_id", "album = ? AND artist = ?", album, artist));
		return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, v));
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(TABLES[match(uri)], selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not update the media store");
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String name(String name) {
		return name == null || name.isEmpty() ? MediaStore.UNKNOWN_STRING : name;
	}

	/** The id the column already has for these names, else a new one. */
	private long idFor(String column, String where, String... names) {
		try (Cursor c = db.query("audio", new String[] { column }, where, names, null, null, null)) {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + column + "), 0) + 1 FROM audio", null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}
}
