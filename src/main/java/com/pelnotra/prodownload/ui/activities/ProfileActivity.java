/*
 * Shows the songs of the album named in the intent extras, with the album as the action bar title.
 */
package com.pelnotra.prodownload.ui.activities;

import android.os.Bundle;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.ui.fragments.SongFragment;

/**
 * An album's profile: its songs, a tap plays them from there.
 */
public class ProfileActivity extends BaseMusicActivity {
    public static final String EXTRA_ALBUM = "album";
    public static final String EXTRA_ARTIST = "artist";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String album = getIntent().getStringExtra(EXTRA_ALBUM);
        getSupportActionBar().setTitle(album);
        // On recreation the fragment manager restores the existing fragment, so replacing only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fz, SongFragment.newAlbumInstance(album, getIntent().getStringExtra(EXTRA_ARTIST)))
                    .commit();
        }
    }

    @Override
    public int setContentView() {
        // This layout must contain the fz container the fragment is placed in.
        return R.layout.jp;
    }
}
