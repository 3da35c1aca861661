/*
 * Shows the downloaded-song library in a list that loads 20 songs per page. A LibraryAdapter holds
 * the songs and an EndlessAdapter wraps it to add a loading row, and the ListView is given the
 * wrapper. Pages come from the shared DownloadController, which tells this fragment about changes
 * through Observer.update until onDestroy unregisters it. Tapping a row hands its position to
 * MusicUtils to play the downloaded songs.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.adapters.EndlessAdapter;
import com.pelnotra.prodownload.adapters.LibraryAdapter;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.controller.DownloadController;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.Observable;
import com.pelnotra.prodownload.utils.Observer;

import java.util.ArrayList;

public class LibraryFragment extends SherlockFragment implements Observer, AdapterView.OnItemClickListener {

    private ViewGroup mRootView;

    /**
     * Taken from ControllerFactory when the fragment is constructed, before onCreate runs.
     */
    private DownloadController mDownloadController = ControllerFactory.getDownloadController();

    private ListView mListView;

    private LibraryAdapter mAdapter;

    private EndlessAdapter mEndlessAdapter;

    private LinearLayout mAdsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        mAdapter = new LibraryAdapter(getActivity());
        // Each onLoad asks for 20 songs starting at the current count, so with 20 shown it fetches
        // offset 20. loadComplete(true) keeps the loading row: 40 of 45 gives true, and after the
        // next page 45 of 45 gives false.
        mEndlessAdapter = new EndlessAdapter(context, mAdapter, new EndlessAdapter.EndlessListener() {
            @Override
            public void onLoad() {
                // Load the next page of 20 songs
                ArrayList<SongEntity> songs = mDownloadController.getLibraryList(mAdapter.getCount(), 20);
                mAdapter.addSongs(songs);
                mEndlessAdapter.loadComplete(mAdapter.getCount() < mDownloadController.getLibraryCount());
            }
        });
        // Registered here and removed in onDestroy, so updates reach only a live fragment.
        mDownloadController.addObserver(this);
        updateSongList();
        // The loading row is shown when the store holds more than the first page.
        mEndlessAdapter.loadComplete(mAdapter.getCount() < mDownloadController.getLibraryCount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.kb, null);
        initListView();
        return mRootView;
    }

    private void initListView() {
        // The ListView gets the wrapper and not LibraryAdapter, so the loading row follows the
        // songs.
        mListView = (ListView) mRootView.findViewById(R.id.hs);
        mListView.setAdapter(mEndlessAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position is passed on as the starting index, with false as the last argument.
        MusicUtils.playAllDownloadedSongs(getSherlockActivity(), position, false);
    }

    @Override
    public void update(Observable observable, DataEvent event) {
        switch (event.getCommand()) {
            // Reloads without shrinking what is shown, then works out again whether more songs
            // remain.
            case UPDATE_LIBRARY:
                updateSongList();
                mEndlessAdapter.loadComplete(mAdapter.getCount() < mDownloadController.getLibraryCount());
                break;
            case UPDATE_ANDROID_LIBRARY:
                // A scan changed the media store: the device-music pages query it again. A page
                // of a home screen that has gone has no activity left to ask.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent("com.pelnotra.prodownload.refresh"));
                }
                break;
        }

    }

    private void updateSongList() {
        // Reload at least one page, or as many songs as are already shown
        int size = Math.max(mAdapter.getCount(), 20);
        ArrayList<SongEntity> songs = mDownloadController.getLibraryList(0, size);
        mAdapter.setSongs(songs);
        // The ListView watches the wrapper, so the change is announced there.
        mEndlessAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller outlives this page: a page that has gone is told nothing more.
        mDownloadController.deleteObserver(this);
    }
}
