/*
 * List adapter for the download screen. Each row shows a song, its download state and controls,
 * and routes button taps to the shared DownloadController. A map from each song to the progress
 * bar currently bound to it lets updateDownloadProgress move one visible bar without rebuilding
 * the list. getView keeps that map in step with row recycling by storing the song in each bar's
 * tag.
 */
package com.pelnotra.prodownload.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.controller.DownloadController;
import com.pelnotra.prodownload.model.SongEntity;

import java.util.HashMap;
import java.util.Map;

public class DownloadAdapter extends MusicAdapter {

    /**
     * Taken from ControllerFactory, so the adapter must be created after the application has
     * initialized the factories.
     */
    protected DownloadController mDownloadController;
	
	/**
	 * Holds at most one bar per song, and each bar belongs to at most one song. Lookups rely on
	 * SongEntity equality.
	 */
	private Map<SongEntity, ProgressBar> mProgressBarMap;

    public DownloadAdapter(Context context) {
        super(context);
        mDownloadController = ControllerFactory.getDownloadController();
        mProgressBarMap = new HashMap<SongEntity, ProgressBar>();
    }
    
    /**
     * Does nothing when the song is not bound to any row at the moment, for example when it has
     * scrolled off-screen.
     */
    public void updateDownloadProgress(SongEntity songEntity) {
    	ProgressBar progressBar = mProgressBarMap.get(songEntity);
    	if(progressBar != null) {
    		progressBar.setProgress(songEntity.getProgress());
    	}
    }

    @Override
    protected int getLayout() {
        return R.layout.jq;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final SongEntity songEntity = mSongs.get(position);
        showSongInfo(songEntity, view);

		// A fresh holder is built on every call. It is not stored on the view, so every lookup
		// repeats for each bind.
		final ViewHolder holder = new ViewHolder();
		holder.progressBar = (ProgressBar) view.findViewById(R.id.hh);
		holder.statusTextView = (TextView) view.findViewById(R.id.gx);
		holder.retryButton = (ImageButton) view.findViewById(R.id.hj);
		holder.deleteButton = (ImageButton) view.findViewById(R.id.hf);
		holder.okButton = (ImageButton) view.findViewById(R.id.hz);
		
        //update progress
        Object songTag = holder.progressBar.getTag();
		// A recycled bar still carries the song it showed before. That song's entry is dropped so
		// the song stops driving this bar.
		if(songTag != null) {
			mProgressBarMap.remove(songTag);
		}
		// If this song was bound to another bar, that bar's tag is cleared. For example, if song A
		// moves from bar P1 to bar P2, the map becomes A to P2. When P1 is later reused for song
		// B, its null tag leaves A's entry intact.
		ProgressBar oldProgressBar = mProgressBarMap.get(songEntity);
		if(oldProgressBar != null) {
			oldProgressBar.setTag(null);
		}
		holder.progressBar.setTag(songEntity);
		mProgressBarMap.put(songEntity, holder.progressBar);
		
		showUI(holder, songEntity);
		createButtonActions(holder, songEntity);
		
		return view;
    }
    
    private void showUI(ViewHolder holder, SongEntity songEntity) {
    	// Unknown and error show the error state with retry and delete, downloading shows progress,
    	// and downloaded shows the finished state. Any other status leaves visibility as the recycled
    	// row had it.
    	switch(songEntity.getStatus()) {
		case SongEntity.STATUS_UNKNOWN:
		case SongEntity.STATUS_ERROR:
			holder.progressBar.setVisibility(View.GONE);
			holder.statusTextView.setVisibility(View.VISIBLE);
			holder.retryButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.okButton.setVisibility(View.GONE);
			holder.statusTextView.setText(R.string.error_download_song);
			break;
		case SongEntity.STATUS_DOWNLOADING:
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.statusTextView.setVisibility(View.GONE);
			holder.retryButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.okButton.setVisibility(View.GONE);
			// The current progress is set on bind, so the bar is correct before the next progress
			// update arrives.
			holder.progressBar.setProgress(songEntity.getProgress());
			break;
		case SongEntity.STATUS_DOWNLOADED:
			holder.progressBar.setVisibility(View.GONE);
			holder.statusTextView.setVisibility(View.GONE);
			holder.retryButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);
			holder.okButton.setVisibility(View.VISIBLE);
			break;
		}
    }
    
    private void createButtonActions(ViewHolder holder, final SongEntity songEntity) {
    	// Focusable buttons inside a list row stop the row itself from receiving item clicks, so
    	// focus is turned off for all three buttons.
    	holder.okButton.setFocusable(false);
    	holder.deleteButton.setFocusable(false);
    	holder.retryButton.setFocusable(false);
    	
		// The listeners capture this bind's song. Rebinding a recycled row replaces them, so the
		// buttons always act on the song the row is showing now.
		holder.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadController.archiveSong(songEntity);
			}
		});
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadController.cancelDownload(songEntity);
			}
		});
		
		holder.retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadController.retryDownloadSong(songEntity);
			}
		});
    }
    
	/**
	 * Plain container for one row's views, filled anew in each getView.
	 */
	private class ViewHolder {
		public ProgressBar progressBar;
		public TextView statusTextView;
		public ImageButton retryButton, deleteButton, okButton;
	}

}
