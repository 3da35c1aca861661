/*
 * Supplies MediaListFragment with an album cursor, the columns to show and the layout name. The
 * projection's column order ties makeCursor to onItemClick.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.NavUtils;
import com.pelnotra.prodownload.utils.PreferenceUtils;

/**
 * The device's albums, in the stored sort order and layout; a tap opens the album's profile.
 */
public class AlbumFragment extends MediaListFragment {

    @Override
    protected Cursor makeCursor() {
        // ALBUM and ARTIST must stay at indexes 1 and 2, because onItemClick reads them by number.
        return getActivity().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST
                }, null, null, PreferenceUtils.getInstace(getActivity()).getAlbumSortOrder());
    }

    @Override
    protected String[] getColumns() {
        return new String[] { MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST };
    }

    @Override
    protected String getLayout() {
        return PreferenceUtils.getInstace(getActivity()).getAlbumLayout();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Cursor cursor = mAdapter.getCursor();
        // Moves the adapter's cursor to the tapped row before reading it.
        cursor.moveToPosition(position);
        NavUtils.openAlbumProfile(getActivity(), cursor.getString(1), cursor.getString(2));
    }

    public void scrollToCurrentAlbum() {
        // Finds the row by the playing track's album name from MusicUtils, not by album id.
        scrollTo(MediaStore.Audio.Albums.ALBUM, MusicUtils.getAlbumName());
    }
}
