/*
 * Shows lyrics for the current track, with a progress bar while they load. fetchLyrics starts a
 * FetchLyrics task, which first tries the offline provider for the track's file unless forced. It
 * falls back to the main online provider when the device is online. Any non-empty result is shown
 * and then written to the track's file by a second background task. An empty result shows one of
 * two messages, chosen by whether an online lookup was tried.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.lyrics.LyricsProvider;
import com.pelnotra.prodownload.lyrics.LyricsProviderFactory;
import com.pelnotra.prodownload.lyrics.OfflineLyricsProvider;
import com.pelnotra.prodownload.utils.ApolloUtils;
import com.pelnotra.prodownload.utils.MusicUtils;

@SuppressLint("NewApi")
public class LyricsFragment extends SherlockFragment {
    private ProgressBar mProgressBar;
    private TextView mLyrics;
    /**
     * Cleared on the UI thread in onPreExecute, set in doInBackground, and read in onPostExecute.
     */
    private boolean mTryOnline = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.jw, null);
        mLyrics = (TextView) rootView.findViewById(R.id.gg);
        // setTextIsSelectable exists only from Honeycomb, hence the check.
        if (ApolloUtils.hasHoneycomb())
            mLyrics.setTextIsSelectable(true);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.eg);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * @param force skip the offline lyrics and fetch them online
     */
    public void fetchLyrics(boolean force) {
        // The task writes to this fragment's views, so it runs only while the fragment is added.
        if (isAdded()) {
            ApolloUtils.execute(false, new FetchLyrics(), force);
        }
    }

    private void saveLyrics(final String lyrics) {
        // File writing runs off the UI thread; the task takes no parameters, so null is passed.
        ApolloUtils.execute(false, new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String path = MusicUtils.getFilePath();
                // With no current file path, nothing is saved.
                if (path != null) {
                    OfflineLyricsProvider.saveLyrics(lyrics, path);
                }
                return null;
            }

        }, null);
    }

    private final class FetchLyrics extends AsyncTask<Boolean, Void, String> {
        /**
         * Artist and track are read when the task is built, so the messages name the song that was
         * current then.
         */
        private final String mArtist = MusicUtils.getArtistName();
        private final String mSong = MusicUtils.getTrackName();

        public FetchLyrics() {
            super();
        }

        @Override
        protected void onPreExecute() {
            mTryOnline = false;
            mLyrics.setText(null);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Boolean... force) {
            String lyrics = null;
            // force[0] true skips the offline lookup; the offline provider is keyed by file path
            // alone.
            if (!force[0]) {
                lyrics = LyricsProviderFactory.getOfflineProvider(MusicUtils.getFilePath()).getLyrics(null, null);
            }

            // The online lookup runs only after offline gave null and the device is online.
            if (lyrics == null && ApolloUtils.isOnline(mLyrics.getContext())) {
                mTryOnline = true;
                LyricsProvider provider = LyricsProviderFactory.getMainOnlineProvider();
                lyrics = provider.getLyrics(mArtist, mSong);
            }

            return lyrics;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty result, or a detached fragment, gives a message: "no lyrics" after
            // an online try, otherwise a prompt to fetch.
            if (TextUtils.isEmpty(result) || !isAdded()) {
                if (mTryOnline)
                    mLyrics.setText(mLyrics.getContext().getString(R.string.no_lyrics, mSong));
                else
                    mLyrics.setText(mLyrics.getContext().getString(R.string.try_fetch_lyrics, mSong));
            } else {
                mLyrics.setText(result);
                // Lyrics found offline are written back as well.
                saveLyrics(result);
            }

            // The progress bar hides in both branches.
            mProgressBar.setVisibility(View.GONE);
        }
    }

}
