/*
 * Feeds the shared list page with artist rows from the media store, ordered and laid out by the
 * stored artist preferences, and can jump to the artist the playback service reports.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.PreferenceUtils;

/**
 * The device's artists, in the stored sort order and layout.
 */
public class ArtistFragment extends MediaListFragment {

    @Override
    protected Cursor makeCursor() {
        // _ID is in the projection because the cursor adapter needs it, and the stored sort order
        // goes straight in as the ORDER BY clause.
        return getActivity().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
                }, null, null, PreferenceUtils.getInstace(getActivity()).getArtistSortOrder());
    }

    @Override
    protected String[] getColumns() {
        return new String[] { MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS };
    }

    @Override
    protected String getLayout() {
        return PreferenceUtils.getInstace(getActivity()).getArtistLayout();
    }

    public void scrollToCurrentArtist() {
        // With no service bound the name is null and scrollTo does nothing.
        scrollTo(MediaStore.Audio.Artists.ARTIST, MusicUtils.getArtistName());
    }
}
