/*
 * Lists songs as title over artist, either every music track or one album by one artist when built
 * through newAlbumInstance. On a tap it runs the same query again and hands the ids to the
 * playback service.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.pelnotra.prodownload.utils.MusicUtils;

/**
 * The device's songs, or one album's songs on its profile; a tap plays the list from that song.
 */
public class SongFragment extends MediaListFragment {
    private static final String ARG_ALBUM = "album";
    private static final String ARG_ARTIST = "artist";

    /**
     * Both values go into the arguments bundle, so a recreated fragment keeps the same filter.
     */
    public static SongFragment newAlbumInstance(final String album, final String artist) {
        final SongFragment fragment = new SongFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ALBUM, album);
        args.putString(ARG_ARTIST, artist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Cursor makeCursor() {
        final Bundle args = getArguments();
        // No arguments means the plain constructor was used, so every music track is listed.
        if (args != null) {
            return MusicUtils.makeSongCursor(getActivity(), MediaStore.Audio.Media.ALBUM + "=? AND "
                    + MediaStore.Audio.Media.ARTIST + "=?", new String[] {
                    args.getString(ARG_ALBUM), args.getString(ARG_ARTIST)
            });
        }
        return MusicUtils.makeSongCursor(getActivity(), null, null);
    }

    @Override
    protected String[] getColumns() {
        return new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST };
    }

    @Override
    protected String getLayout() {
        return "detailed";
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A fresh cursor from makeCursor, so a subclass's filter, such as FavoriteFragment's ids,
        // also decides what plays; position is the tapped row's index in that list.
        MusicUtils.playAll(getActivity(), MusicUtils.getSongListForCursor(makeCursor()), position, false);
    }

    public void scrollToCurrentSong() {
        // The id column is matched as text against the current id, which is -1 when nothing is
        // current.
        scrollTo(MediaStore.Audio.Media._ID, String.valueOf(MusicUtils.getCurrentAudioId()));
    }
}
