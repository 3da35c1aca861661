// Stand-in for the device's host part under Robolectric: the media provider (MediaStore,
// authority "media"), which does not exist in a Robolectric sandbox. An in-memory SQLite
// database holds the audio table; the artists and albums lists are SQL views grouped from it.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {

	private static final int MEDIA = 1;
	private static final int MEDIA_ID = 2;
	private static final int ARTISTS = 3;
	private static final int ARTIST_ID = 4;
	private static final int ARTIST_ALBUMS = 5;
	private static final int ALBUMS = 6;
	private static final int ALBUM_ID = 7;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// "*" is the volume name ("external", "external_primary", ...)
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", MEDIA);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", MEDIA_ID);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists/#", ARTIST_ID);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums/#", ALBUM_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null); // in memory, one per provider instance (i.e. per test)
		db.execSQL("CREATE TABLE audio ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
				+ " date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
				+ " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
				+ " album TEXT, album_id INTEGER, album_key TEXT, duration INTEGER, year INTEGER,"
				+ " track INTEGER, is_music INTEGER NOT NULL DEFAULT 1)");
		// id registries, so an artist / album keeps its id while it has songs
		db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " artist TEXT NOT NULL UNIQUE)");
		db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " album TEXT NOT NULL, artist TEXT NOT NULL, UNIQUE (album, artist))");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
				+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
				+ " FROM audio WHERE is_music != 0 GROUP BY artist_id");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key,"
				+ " artist_id, artist, artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear,"
				+ " MAX(year) AS maxyear, NULL AS album_art"
				+ " FROM audio WHERE is_music != 0 GROUP BY album_id");
		return true;
	}

	/** Inserts one song (the host's "song on the device") through the content resolver; returns its _id. */
	public static long addSong(Context context, String path, String title, String artist,
			String album, long durationMs, int year) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, path);
		v.put(MediaStore.Audio.Media.TITLE, title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.DURATION, durationMs);
		if (year > 0) {
			v.put(MediaStore.Audio.Media.YEAR, year);
		}
		Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		if (uri == null) {
			throw new IllegalStateException("no provider for authority \"media\": register "
					+ "MediaStoreStandIn with Robolectric.setupContentProvider first");
		}
		return ContentUris.parseId(uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case MEDIA: return MediaStore.Audio.Media.CONTENT_TYPE;
			case MEDIA_ID: return MediaStore.Audio.Media.ENTRY_CONTENT_TYPE;
			case ARTISTS: return MediaStore.Audio.Artists.CONTENT_TYPE;
			case ARTIST_ID: return MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE;
			case ARTIST_ALBUMS:
			case ALBUMS: return MediaStore.Audio.Albums.CONTENT_TYPE;
			case ALBUM_ID: return MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE;
			default: return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table;
		String where = selection;
		String[] args = selectionArgs;
		switch (MATCHER.match(uri)) {
			case MEDIA: table = "audio"; break;
			case MEDIA_ID: table = "audio"; where = byId(selection); args = withId(uri, args); break;
			case ARTISTS: table = "artists"; break;
			case ARTIST_ID: table = "artists"; where = byId(selection); args = withId(uri, args); break;
			case ALBUMS: table = "albums"; break;
			case ALBUM_ID: table = "albums"; where = byId(selection); args = withId(uri, args); break;
			case ARTIST_ALBUMS:
				table = "albums";
				where = and("artist_id = ?", selection);
				args = prepend(uri.getPathSegments().get(3), args);
				break;
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, where, args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != MEDIA) {
			throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		ContentValues v = new ContentValues(values);
		v.remove(MediaStore.Audio.Media._ID);
		String path = v.getAsString(MediaStore.Audio.Media.DATA);
		if (path != null && !v.containsKey(MediaStore.Audio.Media.DISPLAY_NAME)) {
			v.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(path).getName());
		}
		if (!v.containsKey(MediaStore.Audio.Media.DATE_ADDED)) {
			v.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		}
		derive(v, null, null, null, path);
		long id = db.insertOrThrow("audio", null, v);
		Uri row = ContentUris.withAppendedId(uri, id);
		notifyChanged(row);
		return row;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String where = selection;
		String[] args = selectionArgs;
		switch (MATCHER.match(uri)) {
			case MEDIA: break;
			case MEDIA_ID: where = byId(selection); args = withId(uri, args); break;
			default: throw new UnsupportedOperationException("Cannot update " + uri);
		}
		int count = 0;
		// row by row: the keys and artist/album ids follow the merged title/artist/album
		try (Cursor c = db.query("audio", new String[] {"_id", "title", "artist", "album", "_data"},
				where, args, null, null, null)) {
			while (c.moveToNext()) {
				ContentValues v = new ContentValues(values);
				v.remove(MediaStore.Audio.Media._ID);
				if (v.containsKey("title") || v.containsKey("artist") || v.containsKey("album")) {
					derive(v, c.getString(1), c.getString(2), c.getString(3), c.getString(4));
				}
				count += db.update("audio", v, "_id = ?", new String[] {Long.toString(c.getLong(0))});
			}
		}
		if (count > 0) {
			notifyChanged(uri);
		}
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (MATCHER.match(uri)) {
			case MEDIA: count = db.delete("audio", selection, selectionArgs); break;
			case MEDIA_ID:
				count = db.delete("audio", byId(selection), withId(uri, selectionArgs));
				break;
			default: throw new UnsupportedOperationException("Cannot delete " + uri);
		}
		if (count > 0) {
			notifyChanged(uri);
		}
		return count;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	/**
	 * Fills title (file name without extension when none), artist/album ("<unknown>" when none),
	 * the *_key columns (lower case) and artist_id/album_id, from v merged over the old row.
	 */
	private void derive(ContentValues v, String oldTitle, String oldArtist, String oldAlbum,
			String oldPath) {
		String path = v.containsKey("_data") ? v.getAsString("_data") : oldPath;
		String title = v.containsKey("title") ? v.getAsString("title") : oldTitle;
		String artist = v.containsKey("artist") ? v.getAsString("artist") : oldArtist;
		String album = v.containsKey("album") ? v.getAsString("album") : oldAlbum;
		if (isEmpty(title)) {
			title = path == null ? MediaStore.UNKNOWN_STRING : baseName(path);
		}
		if (isEmpty(artist)) {
			artist = MediaStore.UNKNOWN_STRING;
		}
		if (isEmpty(album)) {
			album = MediaStore.UNKNOWN_STRING;
		}
		v.put("title", title);
		v.put("title_key", key(title));
		v.put("artist", artist);
		v.put("artist_key", key(artist));
		v.put("artist_id", idFor("artist_ids", new String[] {"artist"}, new String[] {artist}));
		v.put("album", album);
		v.put("album_key", key(album));
		v.put("album_id",
				idFor("album_ids", new String[] {"album", "artist"}, new String[] {album, artist}));
	}

	/** The id in a registry table for these names, adding a row when they are new. */
	private long idFor(String table, String[] columns, String[] names) {
		StringBuilder where = new StringBuilder();
		ContentValues v = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			where.append(i == 0 ? "" : " AND ").append(columns[i]).append(" = ?");
			v.put(columns[i], names[i]);
		}
		try (Cursor c = db.query(table, new String[] {"_id"}, where.toString(), names,
				null, null, null)) {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		return db.insertOrThrow(table, null, v);
	}

	private void notifyChanged(Uri uri) {
		// Robolectric only notifies observers on the uri itself or on its ancestors, so the
		// grouped lists (artists, albums) get their own notification.
		android.content.ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		String volume = uri.getPathSegments().get(0);
		resolver.notifyChange(MediaStore.Audio.Artists.getContentUri(volume), null);
		resolver.notifyChange(MediaStore.Audio.Albums.getContentUri(volume), null);
	}

	static String baseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String byId(String selection) {
		return and("_id = ?", selection);
	}

	private static String[] withId(Uri uri, String[] args) {
		return prepend(Long.toString(ContentUris.parseId(uri)), args);
	}

	private static String and(String first, String selection) {
		return isEmpty(selection) ? first : first + " AND (" + selection + ")";
	}

	private static String[] prepend(String first, String[] args) {
		List<String> all = new ArrayList<>();
		all.add(first);
		if (args != null) {
			all.addAll(java.util.Arrays.asList(args));
		}
		return all.toArray(new String[0]);
	}
}
