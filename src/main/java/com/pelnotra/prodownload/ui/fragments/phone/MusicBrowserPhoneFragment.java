/*
 * Hosts the phone music browser: a swipeable row of pages (search, downloads, library, favorites,
 * songs, artists, albums) under a title indicator, with an action-bar menu rebuilt for whichever
 * page is showing. Page changes invalidate the options menu, and onCreateOptionsMenu and
 * onOptionsItemSelected then use the current pager index to choose menu entries and to route sort,
 * layout, play and shuffle actions to that page's fragment. On the search page a SearchView gets
 * an engine spinner and live suggestions: each text change posts the keyword to a hint service on
 * a background thread and hands the parsed rows to the suggestion adapter on the main thread. The
 * last visible page is saved on pause and restored when the view is next created.
 */
package com.pelnotra.prodownload.ui.fragments.phone;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.actionbarsherlock.widget.SearchView.OnSuggestionListener;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.adapters.EngineAdapter;
import com.pelnotra.prodownload.adapters.PagerAdapter;
import com.pelnotra.prodownload.adapters.PagerAdapter.MusicFragments;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.datasource.BaseRequest.Result;
import com.pelnotra.prodownload.datasource.RequestFactory;
import com.pelnotra.prodownload.ui.fragments.AlbumFragment;
import com.pelnotra.prodownload.ui.fragments.ArtistFragment;
import com.pelnotra.prodownload.ui.fragments.DownloadFragment;
import com.pelnotra.prodownload.ui.fragments.FavoriteFragment;
import com.pelnotra.prodownload.ui.fragments.LyricsFragment;
import com.pelnotra.prodownload.ui.fragments.SearchFragment;
import com.pelnotra.prodownload.ui.fragments.SongFragment;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.NavUtils;
import com.pelnotra.prodownload.utils.PreferenceUtils;
import com.pelnotra.prodownload.utils.ThemeUtils;
import com.pelnotra.prodownload.utils.Utils;
import com.startapp.android.publish.StartAppAd;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.OnCenterItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MusicBrowserPhoneFragment extends SherlockFragment implements
		OnCenterItemClickListener, OnSuggestionListener {

	/**
	 * Built in onCreateView with one entry per MusicFragments value; the getXxxFragment helpers
	 * read from it by fixed position.
	 */
	private PagerAdapter mPagerAdapter;

	private ViewPager mViewPager;

	private PreferenceUtils mPreferences;

	private ThemeUtils mResources;

	/**
	 * The search plate, search view and engine spinner stay null until the search page's menu is
	 * first built; the query and suggestion handlers use them.
	 */
	EditText searchPlate;
	SearchView searchView;
	Spinner engineSpinner;
	private SuggestionsAdapter mSuggestionsAdapter;

	/**
	 * CursorAdapter requires an "_id" column; "suggest_text_1" is the same name as
	 * SearchManager.SUGGEST_COLUMN_TEXT_1, which bindView reads.
	 */
	private static final String[] COLUMNS = { "_id", "suggest_text_1" };
	protected StartAppAd startAppAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceUtils.getInstace(getSherlockActivity());
		startAppAd = new StartAppAd(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.il, container, false);

		mPagerAdapter = new PagerAdapter(getSherlockActivity());
		for (MusicFragments fragment : MusicFragments.values()) {
			mPagerAdapter.add(fragment.getFragmentClass(), null);
		}

		mViewPager = (ViewPager) rootView.findViewById(R.id.ey);
		mViewPager.setAdapter(mPagerAdapter);
		// A limit of count minus one keeps every page's fragment alive while off screen, so
		// switching pages does not destroy and rebuild them.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
		// Restores the page saved by onPause.
		mViewPager.setCurrentItem(mPreferences.getStartPage());

		TitlePageIndicator pageIndicator = (TitlePageIndicator) rootView
				.findViewById(R.id.dg);
		pageIndicator.setViewPager(mViewPager);
		pageIndicator.setOnCenterItemClickListener(this);
		pageIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Forces onCreateOptionsMenu to run again so the action bar matches the newly
				// selected page.
				getSherlockActivity().invalidateOptionsMenu();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If ThemeUtils throws, setHasOptionsMenu is skipped and mResources stays null, so no menu
		// is shown and onPrepareOptionsMenu must guard against null.
		try {
			mResources = new ThemeUtils(getSherlockActivity());
			setHasOptionsMenu(true);
		} catch (Exception e) {
			Log.e("", e);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		mPreferences.setStartPage(mViewPager.getCurrentItem());
		startAppAd.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mResources != null)
			mResources.setFavoriteIcon(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Position 1 passes both isDownloadPage and isRecentPage, since both test the same index,
		// so it gets the cancel entry and later the view_as entries.
		if (isSearchPage()) {
			createSearchAction(menu, inflater);
			getSearchFragment().onCreateOptionsMenu(menu, inflater);
		} else if (isDownloadPage()) {
			inflater.inflate(R.menu.cancel, menu);
		} else if (isSongPage() || isFavoritesPage() || isLibraryPage()) {
			inflater.inflate(R.menu.shuffle, menu);
		}
		// The favorite entry is added on every page, after any page-specific actions.
		inflater.inflate(R.menu.favorite, menu);
		if (isRecentPage()) {
			inflater.inflate(R.menu.view_as, menu);
		} else if (isArtistPage()) {
			inflater.inflate(R.menu.artist_sort_by, menu);
			inflater.inflate(R.menu.view_as, menu);
		} else if (isAlbumPage()) {
			inflater.inflate(R.menu.album_sort_by, menu);
			inflater.inflate(R.menu.view_as, menu);
		} else if (isSongPage()) {
			inflater.inflate(R.menu.song_sort_by, menu);
		}

	}

	private void createSearchAction(final Menu menu, MenuInflater inflater) {
		final Context context = this.getActivity();

		inflater.inflate(R.menu.search, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);

		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSubmitButtonEnabled(true);

		engineSpinner = new Spinner(context);
		// The spinner gets one "Automatic" entry followed by one entry per server; with three
		// servers it lists Automatic, Engine #1, Engine #2 and Engine #3.
		int engineCount = RequestFactory.getServerCount();
		String[] engines = new String[engineCount + 1];
		engines[0] = "Automatic";
		for (int i = 1; i <= engineCount; ++i) {
			engines[i] = "Engine #" + i;
		}

		engineSpinner.setAdapter(new EngineAdapter(context, engines));

		ViewGroup searchPlateContainer = (ViewGroup) searchView
				.findViewById(R.id.abs__search_plate).getParent();
		// Inserted at index 0 of the plate's parent so the spinner sits before the text field.
		searchPlateContainer.addView(engineSpinner, 0);

		searchPlate = (EditText) searchView
				.findViewById(R.id.abs__search_src_text);

		searchView.setIconified(true);
		searchPlate.setText("taylor");
		// The adapter is created once, with an empty cursor, and reused each time the menu is
		// rebuilt; later results replace its cursor.
		if (mSuggestionsAdapter == null) {
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			mSuggestionsAdapter = new SuggestionsAdapter(getActivity()
					.getActionBar().getThemedContext(), cursor);

		}
		searchView.setSuggestionsAdapter(mSuggestionsAdapter);
		searchView.setOnSuggestionListener(this);
		ImageView imgGo = (ImageView) searchView
				.findViewById(R.id.abs__search_go_btn);
		imgGo.setImageResource(R.drawable.ic_action_search);

		searchMenuItem.setOnActionExpandListener(new OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding the search field hides every other menu item so the field can fill the
				// bar; returning true lets the expansion proceed.
				int menuCount = menu.size();
				for (int i = 0; i < menuCount; ++i) {
					menu.getItem(i).setVisible(false);
				}
				item.setVisible(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing makes every item visible again, whatever its visibility was before
				// expanding.
				int menuCount = menu.size();
				for (int i = 0; i < menuCount; ++i) {
					menu.getItem(i).setVisible(true);
				}

				return true;
			}
		});

		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Spinner position 0 is "Automatic", so it becomes -1; "Engine #2" at position 2
				// becomes server index 1.
				int serverIndex = engineSpinner.getSelectedItemPosition() - 1;
				Log.d("serverIndex search" + serverIndex);
				getSearchFragment().search(serverIndex, query);
				hideSoftKeyboard();
				// Returning false leaves the SearchView's own submit handling in place as well.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.d("on text search changed");
				// Each keystroke starts a separate background request for hints.
				getHintSongs(newText);
				return false;
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Sort choices are stored as ORDER BY clauses on MediaStore columns, ascending unless "
		// DESC" is appended, and the page's fragment is then refreshed to requery; a choice that
		// does not apply to the current page changes nothing but is still reported as handled.
		case R.id.menu_sort_by_az:
			if (isArtistPage()) {
				mPreferences.setArtistSortOrder(MediaStore.Audio.Artists.ARTIST_KEY);
				getArtistFragment().refresh();
			} else if (isAlbumPage()) {
				mPreferences.setAlbumSortOrder(MediaStore.Audio.Albums.ALBUM_KEY);
				getAlbumFragment().refresh();
			} else if (isSongPage()) {
				mPreferences.setSongSortOrder(MediaStore.Audio.Media.TITLE_KEY);
				getSongFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_za:
			if (isArtistPage()) {
				mPreferences.setArtistSortOrder(MediaStore.Audio.Artists.ARTIST_KEY
						+ " DESC");
				getArtistFragment().refresh();
			} else if (isAlbumPage()) {
				mPreferences.setAlbumSortOrder(MediaStore.Audio.Albums.ALBUM_KEY
						+ " DESC");
				getAlbumFragment().refresh();
			} else if (isSongPage()) {
				mPreferences.setSongSortOrder(MediaStore.Audio.Media.TITLE_KEY
						+ " DESC");
				getSongFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_duration:
			if (isSongPage()) {
				mPreferences.setSongSortOrder(MediaStore.Audio.Media.DURATION
						+ " DESC");
				getSongFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_year:
			if (isAlbumPage()) {
				mPreferences.setAlbumSortOrder(MediaStore.Audio.Albums.FIRST_YEAR
						+ " DESC");
				getAlbumFragment().refresh();
			} else if (isSongPage()) {
				mPreferences.setSongSortOrder(MediaStore.Audio.Media.YEAR
						+ " DESC");
				getSongFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_artist:
			if (isAlbumPage()) {
				mPreferences.setAlbumSortOrder(MediaStore.Audio.Albums.ARTIST);
				getAlbumFragment().refresh();
			} else if (isSongPage()) {
				mPreferences.setSongSortOrder(MediaStore.Audio.Media.ARTIST);
				getSongFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_number_of_songs:
			if (isArtistPage()) {
				mPreferences.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_TRACKS
						+ " DESC");
				getArtistFragment().refresh();
			} else if (isAlbumPage()) {
				mPreferences.setAlbumSortOrder(MediaStore.Audio.Albums.NUMBER_OF_SONGS
						+ " DESC");
				getAlbumFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_album:
			if (isSongPage()) {
				mPreferences.setSongSortOrder(MediaStore.Audio.Media.ALBUM);
				getSongFragment().refresh();
			}
			break;
		case R.id.menu_sort_by_number_of_albums:
			if (isArtistPage()) {
				mPreferences.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
						+ " DESC");
				getArtistFragment().refresh();
			}
			break;

		case R.id.menu_cancel:
			ControllerFactory.getDownloadController().cancelAllDownload();
			break;

		case R.id.menu_favorite:
			MusicUtils.toggleFavorite();
			getFavoritesFragment().updateFovarites();
			getSherlockActivity().invalidateOptionsMenu();
			break;
		case R.id.menu_lyrics:
			// The current track's lyrics show over the pages until back is pressed.
			LyricsFragment lyrics = new LyricsFragment();
			// executePendingTransactions runs the commit at once, so the fragment is already added
			// when fetchLyrics is called.
			getFragmentManager().beginTransaction().add(R.id.fz, lyrics).addToBackStack(null).commit();
			getFragmentManager().executePendingTransactions();
			lyrics.fetchLyrics(false);
			break;
		case R.id.menu_play_all:
			playAll();
			break;
		case R.id.menu_shuffle_all:
			shuffleAll();
			break;
		case R.id.menu_shuffle:
			shuffleAll();
			break;

		// The layout preference is saved for the current page, then the app returns home so the
		// pages are rebuilt with the new layout.
		case R.id.menu_view_as_simple:
			if (isRecentPage()) {
				mPreferences.setRecentLayout("simple");
			} else if (isArtistPage()) {
				mPreferences.setArtistLayout("simple");
			} else if (isAlbumPage()) {
				mPreferences.setAlbumLayout("simple");
			}
			NavUtils.goHome(getSherlockActivity());
			break;

		case R.id.menu_view_as_detailed:
			if (isRecentPage()) {
				mPreferences.setRecentLayout("detailed");
			} else if (isArtistPage()) {
				mPreferences.setArtistLayout("detailed");
			} else if (isAlbumPage()) {
				mPreferences.setAlbumLayout("detailed");
			}
			NavUtils.goHome(getSherlockActivity());
			break;

		case R.id.menu_view_as_grid:
			if (isRecentPage()) {
				mPreferences.setRecentLayout("grid");
			} else if (isArtistPage()) {
				mPreferences.setArtistLayout("grid");
			} else if (isAlbumPage()) {
				mPreferences.setAlbumLayout("grid");
			}
			NavUtils.goHome(getSherlockActivity());
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Favorites, songs and library pages each have their own play call; on any other page nothing
	 * happens.
	 */
	private void playAll() {
		if (isFavoritesPage()) {
			MusicUtils.playFavorites(getSherlockActivity());
		} else if (isSongPage()) {
			MusicUtils.playAllSongs(getSherlockActivity(), 0);
		} else if (isLibraryPage()) {
			MusicUtils.playAllDownloadedSongs(getSherlockActivity(), 0, false);
		}
	}

	private void shuffleAll() {
		if (isFavoritesPage()) {
			MusicUtils.shuffleFavorites(getSherlockActivity());
		} else if (isSongPage()) {
			MusicUtils.shuffleAllSongs(getSherlockActivity(), 0);
		} else if (isLibraryPage()) {
			// The library page shuffles through the same call as play-all, with the last flag set
			// to true.
			MusicUtils.playAllDownloadedSongs(getSherlockActivity(), 0, true);
		}
	}

	/**
	 * Only centered positions 4, 5 and 6 (the songs, artists and albums pages) react; taps on any
	 * other title are ignored.
	 */
	@Override
	public void onCenterItemClick(int position) {
		if (position == 5) {
			getArtistFragment().scrollToCurrentArtist();
		} else if (position == 6) {
			getAlbumFragment().scrollToCurrentAlbum();
		} else if (position == 4) {
			getSongFragment().scrollToCurrentSong();
		}
	}

	/**
	 * Page positions are hardcoded here and in the fragment getters, so reordering the pager's
	 * pages requires updating all of these indexes together.
	 */
	private boolean isSearchPage() {
		return mViewPager.getCurrentItem() == 0;
	}

	private SearchFragment getSearchFragment() {
		return (SearchFragment) mPagerAdapter.getFragment(0);
	}

	private boolean isDownloadPage() {
		return mViewPager.getCurrentItem() == 1;
	}

	@SuppressWarnings("unused")
	private DownloadFragment getDownloadFragment() {
		return (DownloadFragment) mPagerAdapter.getFragment(1);
	}

	private boolean isFavoritesPage() {
		return mViewPager.getCurrentItem() == 3;
	}

	private FavoriteFragment getFavoritesFragment() {
		return (FavoriteFragment) mPagerAdapter.getFragment(3);
	}

	private boolean isLibraryPage() {
		return mViewPager.getCurrentItem() == 2;
	}

	@SuppressWarnings("unused")
	private SongFragment getLibraryFragment() {
		return (SongFragment) mPagerAdapter.getFragment(2);
	}

	private boolean isSongPage() {
		return mViewPager.getCurrentItem() == 4;
	}

	private SongFragment getSongFragment() {
		return (SongFragment) mPagerAdapter.getFragment(4);
	}

	private boolean isArtistPage() {
		return mViewPager.getCurrentItem() == 5;
	}

	private ArtistFragment getArtistFragment() {
		return (ArtistFragment) mPagerAdapter.getFragment(5);
	}

	private boolean isAlbumPage() {
		return mViewPager.getCurrentItem() == 6;
	}

	private AlbumFragment getAlbumFragment() {
		return (AlbumFragment) mPagerAdapter.getFragment(6);
	}

	private boolean isRecentPage() {
		return mViewPager.getCurrentItem() == 1;
	}

	private void getHintSongs(final String keyword) {
		// The suggestion list is updated from inside getData on the main thread; onPostExecute
		// does nothing with the returned Result.
		Utils.executeAsyncTask(new AsyncTask<Void, Void, Result>() {
			@Override
			protected Result doInBackground(Void... params) {
				Result result = new Result();
				try {
					String data = getData(keyword);
					result.setData(data);
				} catch (Exception e) {
					Log.e("", e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(Result result) {
			}
		});
	}

	/**
	 * Runs on the background thread: posts the keyword as a form field named "query", extracts the
	 * text of each link in the HTML reply, and builds one suggestion row per link.
	 */
	public String getData(String keyword) {
		String data = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://www.mp3olimpz.com/music/hint");
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("query", keyword));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			data = EntityUtils.toString(response.getEntity(), "utf-8");

			// Non-greedy matching takes each link's text separately, and DOTALL lets a match span
			// line breaks.
			Pattern songPattern = Pattern.compile("\">(.*?)</a>", Pattern.DOTALL);
			Matcher matcher = songPattern.matcher(data);

			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			// Row ids count from 1, so three matches give ids 1, 2 and 3.
			int i = 1;
			while (matcher.find()) {
				String songData = matcher.group();
				// group() keeps the leading quote and angle bracket of the pattern; after the HTML
				// is converted to text, substring(2) removes those two characters, leaving the
				// link text.
				songData = Html.fromHtml(songData).toString().substring(2);
				cursor.addRow(new String[] { String.valueOf(i), songData });
				i++;
			}
			// changeCursor closes the previous cursor. Only the raw response body is returned, not
			// the parsed rows; any failure returns null. The list belongs to the main thread.
			final MatrixCursor suggestions = cursor;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mSuggestionsAdapter.changeCursor(suggestions);
				}
			});
		} catch (Exception e) {
			data = null;
		} finally {
			// A client per call: its connections are released with it.
			httpclient.getConnectionManager().shutdown();
		}
		return data;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		// Returning false lets the SearchView apply its default handling when a suggestion is
		// highlighted.
		return false;
	}

	/**
	 * Reads the clicked row's text, puts it into the search field and runs the search with the
	 * spinner's engine; returns true to mark the click as handled, or false if any step throws.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		boolean result = true;
		try {
			Cursor c = (Cursor) mSuggestionsAdapter.getItem(position);
			String query = c.getString(c.getColumnIndex("suggest_text_1"));
			Toast.makeText(getActivity(), "Search for: " + query,
					Toast.LENGTH_LONG).show();

			// Same mapping as on submit: "Automatic" becomes -1.
			int serverIndex = engineSpinner.getSelectedItemPosition() - 1;
			searchPlate.setText(query);

			getSearchFragment().search(serverIndex, query);
			hideSoftKeyboard();
		} catch (Exception e) {
			Log.e("", e);
			result = false;
		}
		return result;
	}

	/**
	 * Errors are logged and ignored, for example when the search views have not been created yet.
	 */
	private void hideSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) searchView
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchPlate.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e("", e);
		}
	}

	/**
	 * Shows each suggestion row's text in a single-line list item.
	 */
	private class SuggestionsAdapter extends CursorAdapter {

		public SuggestionsAdapter(Context context, Cursor c) {
			// Flags of 0 register no content observer and do no automatic requery; new data
			// arrives only through changeCursor.
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);

			return inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			try {
				// The cast holds because the root of simple_list_item_1 is a TextView.
				final TextView tv = (TextView) view;
				final int textIndex = cursor
						.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
				tv.setText(cursor.getString(textIndex));
			} catch (Exception e) {
				Log.e("", e);
			}
		}
	}

}
