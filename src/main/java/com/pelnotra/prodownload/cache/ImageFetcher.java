/*
 * Shows the playing track's album art in an ImageView. The memory cache is checked first;
 * otherwise a default image is set, and an AsyncTask opens the media store's album art for the
 * album id and decodes it. The decoded bitmap goes into ImageCache under the album id string, the
 * same key MusicService reads for its notification.
 */
package com.pelnotra.prodownload.cache;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.Utils;

import java.io.InputStream;

/**
 * Loads the current track's album art from the media store, off the main thread, through the
 * memory cache.
 */
public class ImageFetcher {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private final Context mContext;

    public ImageFetcher(final Context context) {
        // The application context, so the fetcher keeps no activity alive.
        mContext = context.getApplicationContext();
    }

    public void loadCurrentArtwork(final ImageView imageView) {
        final long albumId = MusicUtils.getCurrentAlbumId();
        final String key = String.valueOf(albumId);
        final Bitmap cached = ImageCache.getInstance(mContext).getBitmapFromMemCache(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(R.drawable.default_artwork);
        // A negative id has no art to look up, so the default image stays.
        if (albumId < 0) {
            return;
        }
        Utils.executeAsyncTask(new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final Void... params) {
                try {
                    final InputStream in = mContext.getContentResolver().openInputStream(
                            ContentUris.withAppendedId(ALBUM_ART_URI, albumId));
                    try {
                        // Any failure to open or decode ends in the catch below and yields null.
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (final Exception e) {
                    // No art for this album
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                // Runs on the main thread. A null bitmap leaves the default image and caches
                // nothing, so the next call tries again.
                if (bitmap != null) {
                    ImageCache.getInstance(mContext).addBitmapToMemCache(key, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
