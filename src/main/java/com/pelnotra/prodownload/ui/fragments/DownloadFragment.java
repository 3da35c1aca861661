/*
 * Shows the saved downloads in a paged list and keeps that list in step with the download
 * controller. DownloadAdapter holds the rows and EndlessAdapter wraps it, asking for 20 more rows
 * when more are needed. After each load the fragment tells the wrapper whether the controller
 * holds more than is shown. The fragment registers as an observer in onCreate and unregisters in
 * onDestroy. List-change events reload the list from offset 0, and progress events update one song
 * in place.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.adapters.DownloadAdapter;
import com.pelnotra.prodownload.adapters.EndlessAdapter;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.controller.DownloadController;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.Observable;
import com.pelnotra.prodownload.utils.Observer;

import java.util.ArrayList;

public class DownloadFragment extends SherlockFragment implements Observer {
    private ViewGroup mRootView;
    private ListView mListView;
    private EndlessAdapter mEndlessAdapter;
    private DownloadAdapter mAdapter;
    private LinearLayout mAdsContainer;
    /**
     * The same controller instance is used for loading, counting, adding and removing this
     * observer.
     */
    private DownloadController mDownloadController = ControllerFactory.getDownloadController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        mAdapter = new DownloadAdapter(context);
        // With 20 rows shown and 35 downloads stored, onLoad fetches rows 20 to 39 and gets 15, so
        // the count becomes 35. loadComplete(false) then stops further loading.
        mEndlessAdapter = new EndlessAdapter(context, mAdapter, new EndlessAdapter.EndlessListener() {

            @Override
            public void onLoad() {
                // Load the next page of downloads after the ones already shown
                ArrayList<SongEntity> songs = mDownloadController.getDownloadList(mAdapter.getCount(), 20);
                mAdapter.addSongs(songs);
                mEndlessAdapter.loadComplete(mAdapter.getCount() < mDownloadController.getDownloadCount());
            }
        });
        mDownloadController.addObserver(this);
        updateSongList();
        // The loading row is shown when the store holds more than the first page.
        mEndlessAdapter.loadComplete(mAdapter.getCount() < mDownloadController.getDownloadCount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.kb, null);
        initListView();
        return mRootView;
    }

    private void initListView() {
        mListView = (ListView) mRootView.findViewById(R.id.hs);
        // The list view is given the wrapper, not mAdapter, so that it can show a loading row at
        // the end.
        mListView.setAdapter(mEndlessAdapter);
    }

    @Override
    public void update(Observable observable, DataEvent event) {
        switch (event.getCommand()) {
            case UPDATE_DOWNLOAD_LIST:
                updateSongList();
                // The total may have grown or shrunk, so whether more rows remain is worked out
                // again after the reload.
                mEndlessAdapter.loadComplete(mAdapter.getCount() < mDownloadController.getDownloadCount());
                break;

            case UPDATE_DOWNLOAD_PROGRESS:
                // For this command the event data is cast to a SongEntity.
                SongEntity song = (SongEntity) event.getData();
                mAdapter.updateDownloadProgress(song);
                break;

            default:
                break;
        }
    }

    private void updateSongList() {
        // Reload at least one page, or as many items as are currently shown
        int count = Math.max(mAdapter.getCount(), 20);
        ArrayList<SongEntity> songs = mDownloadController.getDownloadList(0, count);
        mAdapter.setSongs(songs);
        // The wrapper is notified because the list view is bound to the wrapper.
        mEndlessAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller outlives this page: a page that has gone is told nothing more.
        mDownloadController.deleteObserver(this);
    }

}
