/*
 * Uses jaudiotagger to read the LYRICS field from the tag of the file at a path; saveLyrics writes
 * that field back into a file. Reading returns null on any failure, and saving only logs it.
 */
package com.pelnotra.prodownload.lyrics;

import android.text.TextUtils;

import com.pelnotra.prodownload.utils.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

/**
 * Reads and writes the lyrics tag of an audio file.
 */
public class OfflineLyricsProvider implements LyricsProvider {

    private final String mPath;

    public OfflineLyricsProvider(final String path) {
        mPath = path;
    }

    /**
     * The artist and song are the file's own, so they are not asked for.
     */
    @Override
    public String getLyrics(final String artist, final String song) {
        // Without a path there is no file to read.
        if (mPath == null) {
            return null;
        }
        try {
            final Tag tag = AudioFileIO.read(new File(mPath)).getTag();
            if (tag != null) {
                final String lyrics = tag.getFirst(FieldKey.LYRICS);
                return TextUtils.isEmpty(lyrics) ? null : lyrics;
            }
        } catch (final Exception e) {
            Log.e("cannot read lyrics of " + mPath, e);
        }
        return null;
    }

    public static void saveLyrics(final String lyrics, final String path) {
        try {
            final AudioFile file = AudioFileIO.read(new File(path));
            // Creates a default tag when the file has none, so lyrics can be saved to untagged
            // files.
            final Tag tag = file.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.LYRICS, lyrics);
            // commit writes the changed tag into the file. A failure is only logged, so callers
            // cannot tell.
            file.commit();
        } catch (final Exception e) {
            Log.e("cannot save lyrics to " + path, e);
        }
    }
}
