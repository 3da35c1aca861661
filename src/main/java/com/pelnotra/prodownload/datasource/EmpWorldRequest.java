/*
 * Searches a song site by scraping its HTML results page. After reset, getNextList fetches the
 * first results page for the keyword on a background task and stores the raw HTML in the Result.
 * Back on the main thread, regular expressions cut the HTML into song blocks. Each block yields a
 * title, a download URL and a size, and blocks that fail to parse are dropped. Observers get
 * RECEIVED_SONG_LIST with the list, which is empty when nothing matched or scraping threw.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.EmpWorldSongEntity;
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

public class EmpWorldRequest extends BaseRequest {
	private static final String SEARCH_URL = "http://emp3world.com/search/";
	private static final int SONGS_PER_PAGE = 20;
	
	private String mKeyword;
	private int mPage;
	private int mPageCount;

	public EmpWorldRequest(Context context, HttpClient client) {
		super(context, client);
	}

	public String getKeyword() {
		return mKeyword;
	}

	@Override
	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}
	
	/**
	 * Must run before the first getNextList; without it mPage keeps its default 0 and getNextList
	 * fetches nothing.
	 */
	@Override
	public void reset() {
		mPage = -1;
		mPageCount = 0;
		mIsFirstSearch = true;
	}
	
	@Override
	public void getNextList() {
		mIsFirstSearch = false;
		
		// Only the first page is ever requested
		if (mPage == -1) {
			getSongList(0);
		}
	}
	
	/**
	 * Always false, so callers never ask for a page beyond the first list.
	 */
	@Override
	public boolean hasNextList() {
		return false;
	}
	
	@Override
	public boolean isReponseFor(SongEntity song) {
		return song instanceof EmpWorldSongEntity;
	}
	
	/**
	 * Stops only a task that is still running; a pending or finished task is left alone.
	 */
	@Override
	public void cancel() {
		if (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}
	
	/**
	 * Spaces become underscores before encoding, so they never turn into '+'. Example: "hello
	 * world" gives SEARCH_URL + "hello_world_mp3_download.html".
	 */
	private String getSearchUrl(int page, String keyword) {
		String url = SEARCH_URL;
		String data = keyword;
		data = data.replace(" ", "_");
		// Escapes what a path cannot hold as it is, such as '/', '?' and non-ASCII letters.
		data = URLEncoder.encode(data);
		Log.d("search url " + url + data + "_mp3_download.html");
		
		return url + data + "_mp3_download.html";
	}
	
	/**
	 * Uses the base getSync with its fixed User-Agent. The task reference is cleared on
	 * completion, so a later cancel finds nothing running.
	 */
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
            	mCurrentTask = null;
            	onRequestComplete(result);
            }
        };
        Utils.executeAsyncTask(mCurrentTask);
	}
	
	/**
	 * No parsing here: the raw HTML is stored, and parseSongs scans it later on the main thread.
	 */
	@Override
	protected void parseResult(Result result, String data) throws JSONException {
		result.setData(data);
	}
	
	/**
	 * A connection error goes to observers as REQUEST_ERROR. Otherwise any scraping exception is
	 * swallowed and observers get an empty list instead.
	 */
	@Override
	protected void onRequestComplete(Result result) {
		if (!checkRequestError(result)) {
			try {
				parseSongs(result);
			} catch (Exception e) {
				mPageCount = 0;
				notifyObservers(Command.RECEIVED_SONG_LIST, new ArrayList<SongEntity>());
			}
		}
	}
	
	private void parseSongs(Result result) {
		ArrayList<SongEntity> songs = new ArrayList<SongEntity>();
		
		String data = (String) result.getData();
		
		if (!TextUtils.isEmpty(data)) {
			// Non-greedy and DOTALL: each match runs from a song_item class to the next div whose
			// id starts with "song", across line breaks.
			Pattern p = Pattern.compile("class=\"song_item\"(.*?)<div id=\"song", Pattern.DOTALL);
			Matcher m = p.matcher(data);
			while (m.find()) {
				String songData = m.group();
				EmpWorldSongEntity song = parseSong(songData);
				if (song != null) {
					songs.add(song);
				}
			}
		}
		
		notifyObservers(Command.RECEIVED_SONG_LIST, songs);
	}
	
	/**
	 * Returns null when any extraction throws, and parseSongs then skips that block.
	 */
	private EmpWorldSongEntity parseSong(String data) {
		EmpWorldSongEntity song;
		
		try {
			String title = Utils.matchRegex(data, "<span id=\"song_title\">", "</span>");
			// The match drops the "http" prefix and "mp3" suffix, so they are added back
			String url = Utils.matchRegex(data, "value=\"http", "mp3,");
			url = "http" + url + "mp3";
			String songSize = Utils.matchRegex(data, "<div class=\"song_size\">", "</div>");
			
			Log.d("find song "+title);
			song = new EmpWorldSongEntity(SongEntity.TYPE_REMOTE, title, url, songSize);
		} catch (Exception e) {
			Log.e("", e);
			song = null;
		}
		
		return song;
	}
	
	private int parseDuration(String durationText) {
		int duration = 0;
		
		String[] units = durationText.split(":");
		for (int i=units.length - 1; i>=0; i--) {
			String unit = units[i];
			duration += (int) (Integer.parseInt(unit.trim()) * (Math.pow(60, units.length - 1 - i)));
		}
		
		return duration;
	}

}
