// Stand-in for the device's host part under Robolectric: the media scanner. A Robolectric shadow
// of MediaScannerConnection (listed in robolectric.properties as shadows=standin.MediaScannerStandIn,
// replacing Robolectric's own, which never calls back). It reads the file's tags with jaudiotagger,
// enters the file into the media store (MediaStoreStandIn, through the content resolver), or takes
// a file that is gone out of it, and calls back later on the main looper.
package standin;

import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			Uri uri = scan(context.getContentResolver(), path);
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
			}
		}
	}

	/** The file's row in the media store, or null when the file is gone. */
	private static Uri scan(ContentResolver resolver, String path) {
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] byPath = { path };
		File file = new File(path);
		if (!file.isFile()) {
			resolver.delete(media, MediaStore.Audio.Media.DATA + " = ?", byPath);
			return null;
		}
		try (Cursor c = resolver.query(media, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + " = ?", byPath, null)) {
			if (c.moveToFirst()) {
				return ContentUris.withAppendedId(media, c.getLong(0));
			}
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, path);
		try {
			AudioFile audio = AudioFileIO.read(file);
			Tag tag = audio.getTag();
			if (tag != null) {
				v.put(MediaStore.Audio.Media.TITLE, tag.getFirst(FieldKey.TITLE));
				v.put(MediaStore.Audio.Media.ARTIST, tag.getFirst(FieldKey.ARTIST));
				v.put(MediaStore.Audio.Media.ALBUM, tag.getFirst(FieldKey.ALBUM));
				v.put(MediaStore.Audio.Media.YEAR, tag.getFirst(FieldKey.YEAR));
			}
			v.put(MediaStore.Audio.Media.DURATION, audio.getAudioHeader().getTrackLength() * 1000L);
		} catch (Exception e) {
			// Not audio that the tag reader knows: the file's name names it
		}
		return resolver.insert(media, v);
	}
}
