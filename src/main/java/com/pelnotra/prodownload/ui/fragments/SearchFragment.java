/*
 * Shows song search results from the music controller and lets the user preview or download them.
 * onCreate wraps the song adapter in an endless adapter, whose load callback asks the controller
 * for the next page. It also registers the fragment as an observer of both the song adapter and
 * the controller. search saves the chosen server and starts the controller search, and the
 * controller's events come back through update, which refills the list, shows an empty or retry
 * row, or starts a download. Tapping a row plays the song through the host activity, unless its
 * source only allows downloads.
 */
package com.pelnotra.prodownload.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.adapters.EndlessAdapter;
import com.pelnotra.prodownload.adapters.SearchAdapter;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.controller.DownloadController;
import com.pelnotra.prodownload.controller.MusicController;
import com.pelnotra.prodownload.datasource.RequestFactory;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.ui.activities.HomeActivity;
import com.pelnotra.prodownload.utils.AppConfig;
import com.pelnotra.prodownload.utils.Constant;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Observable;
import com.pelnotra.prodownload.utils.Observer;
import com.pelnotra.prodownload.utils.Preferences;
import com.pelnotra.prodownload.utils.RateThisApp;
import com.pelnotra.prodownload.utils.Utils;
import com.startapp.android.publish.StartAppAd;

public class SearchFragment extends SherlockFragment implements Observer, AdapterView.OnItemClickListener {

	private ViewGroup mRootView;
	private ListView mListView;

	/**
	 * The song list and the last keyword live in this controller, and the fragment only reads them
	 * back through getAllSongs and getKeyword.
	 */
	private MusicController mMusicController = ControllerFactory.getMusicController();
	private DownloadController mDownloadController = ControllerFactory.getDownloadController();

	private SearchAdapter mAdapter;
	/**
	 * The ListView is given this wrapper rather than mAdapter, so list positions can run past
	 * mAdapter's own rows.
	 */
	private EndlessAdapter mEndlessAdapter;
	/**
	 * This stays null until onCreateOptionsMenu runs, which is why the empty-view button checks
	 * it.
	 */
	private MenuItem mSearchMenu;
	StartAppAd startAppAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getSherlockActivity();
		mAdapter = new SearchAdapter(context);

		// This callback only asks the controller for more rows, and the new rows arrive later
		// through update as UPDATE_SONG_LIST.
		mEndlessAdapter = new EndlessAdapter(context, mAdapter, new EndlessAdapter.EndlessListener() {
			@Override
			public void onLoad() {
				mMusicController.getNextList();
			}
		});

		mAdapter.addObserver(this);
		mMusicController.addObserver(this);
		startAppAd = new StartAppAd(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.kb, null);
		initListView(inflater);
		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The controller outlives this page: a page that has gone is told nothing more.
		mMusicController.deleteObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	private void initListView(LayoutInflater inflater) {
		// This view shares the list's parent and becomes the list's empty view, so the rate, share
		// and search buttons show only while the list has no rows.
		View startView = inflater.inflate(R.layout.ju, null);
		// These FrameLayout params assume the list's parent is a FrameLayout.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		startView.setLayoutParams(lp);

		mListView = (ListView) mRootView.findViewById(R.id.hs);
		((ViewGroup)mListView.getParent()).addView(startView);
		mListView.setEmptyView(startView);

		Button button = (Button) startView.findViewById(R.id.hi);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSearchMenu != null) {
					mSearchMenu.expandActionView();
				}
			}
		});

		ImageButton rateButton = (ImageButton) startView.findViewById(R.id.hv);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openMarketToRate(getSherlockActivity());
			}
		});
		ImageButton shareButton = (ImageButton) startView.findViewById(R.id.hq);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = getString(R.string.share_subject);
				// The share text and this link are joined with a single space in the extra text.
				String appLink = Constant.APP_URL_PREFIX + v.getContext().getPackageName();
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody+" "+appLink );
				startActivity(Intent.createChooser(sharingIntent, "Share"));

			}
		});
		mListView.setAdapter(mEndlessAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This only keeps the search item so the empty-view button can expand it later, and
		// nothing is inflated here.
		mSearchMenu = menu.findItem(R.id.menu_search);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on positions at or past the song count, such as the wrapper's extra rows, are
		// ignored.
		if (position < mAdapter.getCount()) {
			final SongEntity songEntity = mAdapter.getSong(position);
			if(songEntity.getSource() == SongEntity.SOURCE_GROOVE){
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setTitle("Preview not supported for this Engine");
				builder.setMessage("Sorry. This Engine supports DOWNLOAD function only. Please DOWNLOAD the song to listen! Note: This Engine is great with millions of ORIGINAl songs!")
						.setCancelable(true)
						.setPositiveButton("Got It!", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						})
						.setNegativeButton("Download This Song!", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
								downloadSong(songEntity);
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
				// this source cannot be previewed, only downloaded
				return;
			}

			((HomeActivity) getActivity()).play(songEntity);
		}
	}

	@Override
	public void update(Observable observable, DataEvent event) {
		// getString and the adapters need an attached activity, so events that arrive while the
		// fragment is not added are dropped, not queued.
		if (isAdded()) {
			switch (event.getCommand()) {
			case UPDATE_SONG_LIST:
				// The whole list is replaced with every song the controller holds, not just the
				// newest page.
				mAdapter.setSongs(mMusicController.getAllSongs());

				if(mAdapter.isEmpty()) {
					mEndlessAdapter.showErrorItem(R.drawable.ic_action_error, getString(R.string.no_result), null);
				} else {
					updateSongList();
				}
				// This runs in both branches, so the loading row ends even when there are no
				// results, and it keeps paging only if hasNextList is true.
				mEndlessAdapter.loadComplete(mMusicController.hasNextList());
				break;
			case CLEAR_LIST:
				mAdapter.clear();
				updateSongList();
				break;
			case REQUEST_ERROR:
				showError();
				break;
			case DOWNLOAD_SONG:
				downloadSong((SongEntity)event.getData());
				break;
			}
		}
	}

	private void updateSongList() {
		mEndlessAdapter.notifyDataSetChanged();
	}

	/**
	 * A negative index is clamped, so -1 selects server 0. The index is stored before
	 * updateMusicRequests is called, so that call runs after the new choice is saved.
	 */
	public void search(int serverIndex, final String keyword) {
		if (serverIndex < 0) {
			serverIndex = 0;
		}

		Preferences.getInstance().setServer(serverIndex);
		RequestFactory.updateMusicRequests();

		mEndlessAdapter.hideErrorItem();
		mEndlessAdapter.startLoading();
		mMusicController.search(keyword);
		// The ad check comes only after the controller search has been started.
		if (AppConfig.checkFromSearchedTime(5)) {
			showStartAppAd();
		}
	}

	private void showStartAppAd() {
		// Any exception from the ad calls is logged and swallowed, so a failing ad cannot break
		// the search flow.
		try {
			if (!AppConfig.getInstance().isDebug()) {
				startAppAd.showAd();
				startAppAd.loadAd();
			}
		} catch (Exception e) {
			Log.e("", e);
		}
	}

	private void showError() {
		// Paging is ended as having no more pages before the retry row replaces the loading row.
		mEndlessAdapter.loadComplete(false);
		mEndlessAdapter.showErrorItem(R.drawable.retry_normal, getSherlockActivity().getString(R.string.error_search), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEndlessAdapter.hideErrorItem();
				mEndlessAdapter.startLoading();
				// Retry depends on what is already listed: with no songs it repeats the full
				// search with the controller's stored keyword, and otherwise it fetches only the
				// next page.
				if (mAdapter.isEmpty()) {
					mMusicController.search(mMusicController.getKeyword());
				} else {
					mMusicController.getNextList();
				}
			}
		});
	}

	private void downloadSong(SongEntity song) {
		String status;
		// A false result is reported to the user as the song already being in downloads.
		boolean added = mDownloadController.downloadSong(song);
		if (added) {
			status = getString(R.string.add_to_downloads, song.getTitle());
		} else {
			status = getString(R.string.already_added_to_downloads);
		}
		Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
		// The rate prompt is considered only after the toast is shown, with 3 passed to the
		// download-count check.
		if (AppConfig.checkFromDownloadTime(3)) {
			RateThisApp.showRateDialogIfNeeded(getActivity());
		}
	}
}
