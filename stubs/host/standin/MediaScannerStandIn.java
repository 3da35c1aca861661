// Stand-in for the device's host part under Robolectric: the media scanner. A Robolectric
// shadow of MediaScannerConnection (listed in robolectric.properties as
// shadows=standin.MediaScannerStandIn, replacing Robolectric's own, which never calls back).
// It reads the file's tags with jaudiotagger, writes the row into the media store
// (MediaStoreStandIn, through the content resolver) and calls back later on the main looper.
package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.util.Locale;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

	@RealObject private MediaScannerConnection realConnection;

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			String mimeType = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
			Uri uri = scan(context, path, mimeType);
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
			}
		}
	}

	/** The instance way (new MediaScannerConnection(context, client), connect(), scanFile). */
	@Implementation
	protected void scanFile(String path, String mimeType) {
		Context context = ReflectionHelpers.getField(realConnection, "mContext");
		MediaScannerConnection.MediaScannerConnectionClient client =
				ReflectionHelpers.getField(realConnection, "mClient");
		Uri uri = scan(context, path, mimeType);
		if (client != null) {
			new Handler(Looper.getMainLooper()).post(() -> client.onScanCompleted(path, uri));
		}
	}

	/** Scans one file into the media store; returns its row's uri, or null when it is gone. */
	static Uri scan(Context context, String path, String mimeType) {
		android.content.ContentResolver resolver = context.getContentResolver();
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] byPath = {path};
		File file = new File(path);
		if (!file.isFile()) {
			resolver.delete(media, MediaStore.Audio.Media.DATA + " = ?", byPath);
			return null;
		}

		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, path);
		v.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
		v.put(MediaStore.Audio.Media.SIZE, file.length());
		v.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
		v.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : mimeTypeOf(path));
		String title = null;
		String artist = null;
		String album = null;
		Integer year = null;
		Integer track = null;
		Long duration = null;
		try {
			AudioFile audio = AudioFileIO.read(file);
			Tag tag = audio.getTag();
			if (tag != null) {
				title = tag.getFirst(FieldKey.TITLE);
				artist = tag.getFirst(FieldKey.ARTIST);
				album = tag.getFirst(FieldKey.ALBUM);
				year = leadingNumber(tag.getFirst(FieldKey.YEAR));
				track = leadingNumber(tag.getFirst(FieldKey.TRACK));
			}
			AudioHeader header = audio.getAudioHeader();
			if (header != null) {
				duration = Math.round(header.getPreciseTrackLength() * 1000);
			}
		} catch (Exception e) {
			// unreadable or not audio: keep what the file itself tells
		}
		v.put(MediaStore.Audio.Media.TITLE,
				title == null || title.isEmpty() ? MediaStoreStandIn.baseName(path) : title);
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.YEAR, year);
		v.put(MediaStore.Audio.Media.TRACK, track);
		v.put(MediaStore.Audio.Media.DURATION, duration);

		Long id = null;
		try (Cursor c = resolver.query(media, new String[] {MediaStore.Audio.Media._ID},
				MediaStore.Audio.Media.DATA + " = ?", byPath, null)) {
			if (c != null && c.moveToFirst()) {
				id = c.getLong(0);
			}
		}
		if (id != null) {
			resolver.update(ContentUris.withAppendedId(media, id), v, null, null);
			return ContentUris.withAppendedId(media, id);
		}
		return resolver.insert(media, v);
	}

	private static Integer leadingNumber(String s) {
		if (s == null) {
			return null;
		}
		int end = 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? null : Integer.valueOf(s.substring(0, Math.min(end, 9)));
	}

	private static String mimeTypeOf(String path) {
		String name = path.toLowerCase(Locale.ROOT);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		switch (ext) {
			case "mp3": return "audio/mpeg";
			case "m4a": case "mp4": case "aac": return "audio/mp4";
			case "ogg": case "oga": return "audio/ogg";
			case "flac": return "audio/flac";
			case "wav": return "audio/x-wav";
			case "wma": return "audio/x-ms-wma";
			default: return null;
		}
	}
}
