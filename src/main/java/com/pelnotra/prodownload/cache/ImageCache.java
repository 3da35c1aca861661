package com.pelnotra.prodownload.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of the album art the image fetcher loads, keyed by album id.
 */
public final class ImageCache {

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mMemCache;

    private ImageCache() {
        // An eighth of the heap, counted in bytes
        mMemCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static final ImageCache getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    public Bitmap getBitmapFromMemCache(final String key) {
        return mMemCache.get(key);
    }

    public void addBitmapToMemCache(final String key, final Bitmap bitmap) {
        mMemCache.put(key, bitmap);
    }

    public void evictAll() {
        mMemCache.evictAll();
    }
}
