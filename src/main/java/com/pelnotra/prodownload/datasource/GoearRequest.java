/*
 * Searches a song site by scraping paged HTML results. Each getNextList fetches the next page,
 * whose URL is built from the encoded keyword and page number. The HTML is stored as it is and
 * parsed on the main thread. Parsing reads the total song count from the results tab to work out
 * the last page. It then cuts the results list into items and takes title, link, artist, cover,
 * bitrate and duration from each. mPage and mPageCount, updated after every page, drive
 * hasNextList.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.GoearSongEntity;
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

public class GoearRequest extends BaseRequest {
	private static final String SEARCH_URL = "http://www.goear.com/search/";
	private static final int SONGS_PER_PAGE = 20;
	
	private String mKeyword;
	/**
	 * Index of the last page received, -1 before any has arrived.
	 */
	private int mPage;
	/**
	 * Index of the last page to fetch, derived from the song count; 0 when the count cannot be
	 * read.
	 */
	private int mPageCount;

	public GoearRequest(Context context, HttpClient client) {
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
	 * Needed before the first getNextList: mPage -1 makes it fetch page 0, and hasNextList stays
	 * true until that page arrives.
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
		
		if (mPage == -1) {
			getSongList(0);
		} else {
			getSongList(mPage + 1);
		}
	}
	
	/**
	 * Example: with mPageCount 2, this is true while mPage is -1, 0 or 1, and false once page 2
	 * has arrived.
	 */
	@Override
	public boolean hasNextList() {
		return mPage < mPageCount;
	}
	
	@Override
	public boolean isReponseFor(SongEntity song) {
		return song instanceof GoearSongEntity;
	}
	
	@Override
	public void cancel() {
		if (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}
	
	/**
	 * Example: keyword "a b" and page 3 give SEARCH_URL + "a+b/3", since URLEncoder turns spaces
	 * into '+'.
	 */
	private String getSearchUrl(int page, String keyword) {
		String url = SEARCH_URL;
		String data = URLEncoder.encode(keyword) + "/" + page;
		return url + data;
	}
	
	/**
	 * The task reference is dropped on completion, so cancel only acts on a request still in
	 * flight.
	 */
	private void getSongList(final int page) {
		mCurrentTask = new AsyncTask<Void, Void, Result>() {

            @Override
            protected Result doInBackground(Void... params) {
            	Result result = new Result();
            	try {
					String data = getSync(getSearchUrl(page, mKeyword));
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
	 * Keeps the raw HTML; all scraping happens in parseSongs on the main thread.
	 */
	@Override
	protected void parseResult(Result result, String data) throws JSONException {
		result.setData(data);
	}
	
	/**
	 * Scraping exceptions end paging (the page is counted as fetched, the page count is 0), and
	 * observers get an empty list rather than an error.
	 */
	@Override
	protected void onRequestComplete(Result result) {
		if (!checkRequestError(result)) {
			try {
				parseSongs(result);
			} catch (Exception e) {
				mPageCount = 0;
				mPage++;
				notifyObservers(Command.RECEIVED_SONG_LIST, new ArrayList<SongEntity>());
			}
		}
	}
	
	private void parseSongs(Result result) {
		ArrayList<SongEntity> songs = new ArrayList<SongEntity>();
		String data = (String) result.getData();
		
		int songCount = parseSongCount(data);
		if (songCount < 0) {
			mPageCount = 0;
		} else {
			// Integer division: 45 songs give mPageCount 2, so pages 0, 1 and 2 are fetched before
			// hasNextList turns false. When the count cannot be read, this page is the last.
			mPageCount = songCount / SONGS_PER_PAGE;
		}
		// Counted even when no songs are found below, so every fetched page moves paging forward.
		mPage++;
		
		// Only the results list is scanned, so items elsewhere on the page are not picked up.
		String songsData = Utils.matchRegex(data, "<ol class=\"board_list results_list\">", "</ol>", Pattern.DOTALL);
		if (!TextUtils.isEmpty(songsData)) {
			// Each match runs from an li whose class contains sound_item to the first closing div
			// after it; DOTALL lets it span lines.
			Pattern p = Pattern.compile("<li class=\".*?sound_item.*?\">(.*?)</div>", Pattern.DOTALL);
			Matcher m = p.matcher(songsData);
			while (m.find()) {
				String songData = m.group();
				GoearSongEntity song = parseSong(songData);
				if (song != null) {
					songs.add(song);
				}
			}
		}
		
		notifyObservers(Command.RECEIVED_SONG_LIST, songs);
	}
	
	/**
	 * Returns the first run of digits in the sounds tab text, for example 45 from a tab that shows
	 * 45. Returns -1 when there are no digits or the number does not fit in an int.
	 */
	private int parseSongCount(String data) {
		String countData = Utils.matchRegex(data, "id=\"sounds_tab\"[^>]*>", "</a>");
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(countData);
		if (m.find()) {
			String count = m.group().trim();
			try {
				return Integer.parseInt(count);
			} catch (Exception e) {
				Log.e("", e);
			}
		}
		
		return -1;
	}
	
	/**
	 * A non-numeric bitrate or duration throws, and the item is then logged and dropped by
	 * returning null.
	 */
	private GoearSongEntity parseSong(String data) {
		GoearSongEntity song;
		
		try {
			String titleData = Utils.matchRegex(data, "<h4>", "</h4");
			String title = Utils.matchRegex(titleData, "<a[^>]*>", "</a>");
			// The link target of the title anchor, kept as written in the page, becomes the song's
			// remote id.
			String remoteId = Utils.matchRegex(titleData, "href=\"", "\"");
			String artist = Utils.matchRegex(data, "<li class=\"band\"><a[^>]*>", "</a>");
			String cover = Utils.matchRegex(data, "class=\"cover\" src=\"", "\"");
			String bitrateData = Utils.matchRegex(data, "class=\"[^\"]*kbps[^\"]*\"[^>]*>", "<");
			int bitrate = Integer.parseInt(bitrateData.trim());
			Log.d("goear bitrate " + bitrateData);
			int playCount = 0;
			
			String durationData = Utils.matchRegex(data, "class=\"[^\"]*length\"[^>]*>", "</li>");
			// Seconds times 1000 gives milliseconds for the entity.
			int duration = parseDuration(durationData) * 1000;
			
			title = Html.fromHtml(title).toString();
			artist = Html.fromHtml(artist).toString();
			song = new GoearSongEntity(SongEntity.TYPE_REMOTE, title, artist, remoteId, cover, null, bitrate, playCount, duration);
		} catch (Exception e) {
			Log.e("", e);
			song = null;
		}
		
		return song;
	}
	
	/**
	 * Same base-60 sum as in the JSON source: "4:05" gives 245 seconds.
	 */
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
