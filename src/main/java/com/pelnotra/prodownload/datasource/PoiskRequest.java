/*
 * Scrapes the mp3poisk.net search page for a keyword and hands the songs it finds to observers as
 * a single list. getNextList starts an AsyncTask that fetches the page with getSync and keeps the
 * raw HTML as the result data. onRequestComplete then splits that HTML on "track-position"
 * markers, and parseSong pulls the title, URL, bitrate and duration out of each piece. Paging is
 * not offered: hasNextList is always false, and getNextList only fetches while mPage is -1, the
 * value reset sets.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.PoiskSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.json.JSONException;

public class PoiskRequest extends BaseRequest {
	private static final String SEARCH_URL = "http://www.mp3poisk.net/";
	private static final int SONGS_PER_PAGE = 20;
	private String mKeyword;
	/**
	 * Set to -1 by reset; getNextList starts a fetch only while it holds that value.
	 */
	private int mPage;
	private int mPageCount;

	public PoiskRequest(Context context, HttpClient client) {
		super(context, client);
	}

	public String getKeyword() {
		return mKeyword;
	}

	@Override
	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}

	@Override
	public void reset() {
		mPage = -1;
		mPageCount = 0;
		mIsFirstSearch = true;
	}

	@Override
	public void getNextList() {
		mIsFirstSearch = false;
		if (mPage == -1)
			getSongList(0);
	}

	@Override
	public boolean hasNextList() {
		// Always false, so callers never ask for a second page.
		return false;
	}

	@Override
	public boolean isReponseFor(SongEntity song) {
		return (song instanceof PoiskSongEntity);
	}

	@Override
	public void cancel() {
		if (mCurrentTask != null
				&& mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}

	private String getSearchUrl(int page, String query) {
		String url = SEARCH_URL;
		// The keyword is appended right after the site root as a path, encoded with the
		// one-argument URLEncoder.encode, which uses the platform default charset.
		String keyword = URLEncoder.encode(query);

		Log.d("search url " + url + keyword);
		return url + keyword;
	}

	private void getSongList(final int page) {
		mCurrentTask = new AsyncTask<Void, Void, Result>() {

			@Override
			protected Result doInBackground(Void... params) {
				Result result = new Result();
				try {
					String data = getSync(getSearchUrl(page, mKeyword));
					Log.d(data);
					parseResult(result, data);
				} catch (Exception e) {
					Log.e("", e);
					requestError(result, e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result result) {
				// Cleared before parsing, so a later cancel finds no task to stop.
				mCurrentTask = null;
				onRequestComplete(result);
			}
		};
		Utils.executeAsyncTask(mCurrentTask);
	}

	@Override
	protected void parseResult(Result result, String data)
			throws JSONException {
		// Stores the raw HTML unparsed; all scraping happens later on the main thread in
		// parseSongs.
		result.setData(data);
	}

	@Override
	protected void onRequestComplete(Result result) {
		if (!checkRequestError(result)) {
			try {
				// Any exception while scraping still sends observers an empty list, so a listener
				// waiting for RECEIVED_SONG_LIST always gets an answer.
				parseSongs(result);
			} catch (Exception e) {
				mPageCount = 0;
				notifyObservers(Command.RECEIVED_SONG_LIST,
						new ArrayList<SongEntity>());
			}
		}
	}

	private void parseSongs(Result result) {
		ArrayList<SongEntity> songList = new ArrayList<SongEntity>();
		String songsContent = (String) result.getData();
		// Utils.matchRegex gets the song-list and footer markers with DOTALL so the match can span
		// lines. A null or empty outcome skips the loop, and an empty list is sent.
		songsContent = Utils.matchRegex(songsContent, "template_song-list",
				"footer footer-bottom", Pattern.DOTALL);
		if (!TextUtils.isEmpty(songsContent)) {
			// Each match runs lazily from one "track-position" marker to the next (or to the end
			// of the block), across newlines; the next marker is left for the next song.
			final Pattern songPattern = Pattern.compile(
					"track-position(.*?)(?=track-position|$)", Pattern.DOTALL);
			Matcher matcher = songPattern.matcher(songsContent);
			while (matcher.find()) {
				// The group includes the leading "track-position" marker and everything up to the
				// next one.
				String songString = matcher.group();
				PoiskSongEntity song = parseSong(songString);

				if (song != null) {
					songList.add(song);
				}
			}
		}
		notifyObservers(Command.RECEIVED_SONG_LIST, songList);
	}

	private int parseSongCount(String data) {
		String songCountString = Utils.matchRegex(data,
				"id=\"sounds_tab\"[^>]*>", "</a>");
		final Pattern countPattern = Pattern.compile("\\d+");
		Matcher matcher = countPattern.matcher(songCountString);
		if (matcher.find()) {
			String countString = matcher.group();
			countString = countString.trim();
			try {
				return Integer.parseInt(countString);
			} catch (Exception e) {
				Log.e("", e);
			}
		}
		return -1;
	}

	private PoiskSongEntity parseSong(String data) {
		PoiskSongEntity poiskSongEntity = null;
		// A title shorter than seven characters makes substring throw. That and any other
		// exception here land in the catch and return null, which parseSongs drops.
		try {
			String name = Utils.matchRegex(data,
					"<a itemprop=\"audio\" title=\"", "\" href=\"");
			// drop the fixed 7-character title prefix
			name = name.substring(7);
			String remoteId = Utils.matchRegex(data,
					"itemprop=\"url\" content =\"", "\">");
			String bitrate = Utils.matchRegex(data,
					"class=\"bitrait hide-on-small-mobile\"><strong>",
					"</strong>");
			String durationStr = Utils.matchRegex(data, "class=\"time\">",
					"</span>");
			Log.d("find song " + name);
			// Bitrate and duration are passed on as the scraped strings, with no numeric
			// conversion.
			poiskSongEntity = new PoiskSongEntity(SongEntity.TYPE_REMOTE, name, remoteId, bitrate,
					durationStr);
		} catch (Exception e) {
			Log.e("", e);
		}
		return poiskSongEntity;
	}

	private int parseDuration(String durationString) {
		String[] parts = durationString.split(":");
		int duration = 0;
		for (int i = parts.length - 1; i >= 0; i--) {
			duration += Integer.parseInt(parts[i].trim())
					* (Math.pow(60, parts.length - 1 - i));
		}
		return duration;
	}
}
