/*
 * Reuses the song page but limits its query to the stored favourite ids, so a tap plays the
 * favourites as listed.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.PreferenceUtils;

/**
 * The favourite songs; a tap plays them from that song.
 */
public class FavoriteFragment extends SongFragment {

    @Override
    protected Cursor makeCursor() {
        final long[] favorites = PreferenceUtils.getInstace(getActivity()).getFavorites();
        // One placeholder per id: favourites {12, 40} give "_id IN (?,?)" with args "12" and "40",
        // and rows come back in the song sort order rather than the order of favouriting.
        final StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        final String[] args = new String[favorites.length];
        for (int i = 0; i < favorites.length; i++) {
            selection.append(i > 0 ? ",?" : "?");
            args[i] = String.valueOf(favorites[i]);
        }
        return MusicUtils.makeSongCursor(getActivity(), selection.append(")").toString(), args);
    }

    public void updateFovarites() {
        // refresh only swaps the cursor once the view has built the adapter.
        refresh();
    }
}
