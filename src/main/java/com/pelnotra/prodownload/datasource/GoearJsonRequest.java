/*
 * Searches a song site through a JSON endpoint, one page per getNextList call. The keyword and
 * page number go into a query URL, which is fetched with this class's own User-Agent. The body is
 * parsed as a JSONArray in the background. On the main thread each object becomes a song with
 * title, artist, stream path, cover and duration. A non-empty array advances the page and keeps
 * paging open, and an empty one closes it. Observers get RECEIVED_SONG_LIST, or REQUEST_ERROR when
 * the fetch or JSON parsing failed.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.pelnotra.prodownload.model.GoearJsonSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Constant;
import com.pelnotra.prodownload.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoearJsonRequest extends BaseRequest {
	
	private String mKeyword;
	private int mPage;
	private int mCount;
	/**
	 * Set only by parseSongs: true after a non-empty page, false after an empty one. reset clears
	 * it.
	 */
	private boolean mHasNext;
	
	public GoearJsonRequest(Context context, HttpClient client) {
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
	 * Must run before the first getNextList so that it asks for page 0; with mPage at its default
	 * 0 the first request would be page 1.
	 */
	@Override
	public void reset() {
		mPage = -1;
		mCount = 20;
		mHasNext = false;
		mIsFirstSearch = true;
	}

	/**
	 * Asks for the page after the last one received. mPage moves only when a page arrives, so a
	 * second call before the reply asks for the same page again.
	 */
	@Override
	public void getNextList() {
		mIsFirstSearch = false;
		
		if (mPage == -1) {
			getSongList(0);
		} else {
			getSongList(mPage + 1);
		}
	}

	@Override
	public boolean hasNextList() {
		return mHasNext;
	}
	
	@Override
	public boolean isReponseFor(SongEntity song) {
		return song instanceof GoearJsonSongEntity;
	}
	
	private void getSongList(final int page) {
        mCurrentTask = new AsyncTask<Void, Void, Result>() {

            @Override
            protected Result doInBackground(Void... params) {
            	Result result = new Result();
            	try {
            		// Encoded as a query value: spaces become '+', reserved characters are escaped.
            		String keyword = URLEncoder.encode(mKeyword, "UTF-8");
					String url = "http://www.goear.com/apps/android/search_songs_json.php?q=" + keyword + "&p=" + page + "&order=default";
					String data = getSync(url);
					parseResult(result, data);
				} catch (Exception e) {
					requestError(result, e);
				}
                return result;
            }

            @Override
            protected void onPostExecute(Result result) {
            	onRequestComplete(result);
            }
        };
        Utils.executeAsyncTask(mCurrentTask);
	}
	
	/**
	 * Same blocking UTF-8 fetch as the base, but with a different fixed User-Agent header.
	 */
	@Override
	public String getSync(String url) throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
		HttpResponse response = mClient.execute(get);
		String data = EntityUtils.toString(response.getEntity(), "utf-8");
		return data;
	}
	
	/**
	 * Throws JSONException when the body is not a JSON array, and doInBackground turns that into a
	 * connection error through requestError.
	 */
	@Override
	protected void parseResult(Result result, String data) throws JSONException {
		JSONArray jsonArray = new JSONArray(data);
		result.setData(jsonArray);
	}
	
	protected void parseError(Result result, HttpResponse response) throws JSONException {
		if (response.getStatusLine().getStatusCode() != 200) {
			result.getError().setErrorCode(Constant.ERROR_ERROR);
			result.getError().setErrorMessage("Server error");
		}
	}
	
	@Override
	protected void onRequestComplete(Result result) {
		if (!checkRequestError(result)) {
			parseSongs(result);
		}
	}
	
	private void parseSongs(Result result) {
		ArrayList<SongEntity> songs = new ArrayList<SongEntity>();
		
		JSONArray jsonArray = (JSONArray) result.getData();
		// A null or empty array closes paging and leaves mPage unchanged.
		if (jsonArray != null && jsonArray.length() > 0) {
			int songCount = jsonArray.length();
			
			mHasNext = true;
			// The first page moves mPage from -1 to 0, and each later page adds one, so mPage
			// always equals the page just received.
			if (mPage < 0) {
				mPage = 0;
			} else {
				mPage++;
			}
			
			for (int i=0; i<songCount; i++) {
				// optJSONObject gives null for entries that are not objects; parseSong then
				// returns null and the entry is dropped.
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				SongEntity song = parseSong(jsonObject);
				if (song != null) {
					songs.add(song);
				}
			}
		} else {
			mHasNext = false;
		}
		
		notifyObservers(Command.RECEIVED_SONG_LIST, songs);
	}
	
	/**
	 * Missing keys become empty strings through optString. The mp3 path serves as the URL, and
	 * bitrate and play count are always 0.
	 */
	private GoearJsonSongEntity parseSong(JSONObject jsonObject) {
		GoearJsonSongEntity song = null;
		
		try {
			String remoteId = jsonObject.optString("mp3path");
			String title = jsonObject.optString("title");
			String url = remoteId;
			String artist = jsonObject.optString("artist");
			String cover = jsonObject.optString("imgpath");
			int bitrate = 0;
			int playCount = 0;
			
			String durationData = jsonObject.optString("songtime");
			// Seconds times 1000 gives milliseconds. An empty or non-numeric songtime throws, and
			// the song is dropped.
			int duration = parseDuration(durationData) * 1000;
			
			// Decodes HTML entities in the JSON text, for example &amp; becomes &.
			title = Html.fromHtml(title).toString();
			artist = Html.fromHtml(artist).toString();
			song = new GoearJsonSongEntity(SongEntity.TYPE_REMOTE, title, artist, url, cover, null, bitrate, playCount, duration);
		} catch (Exception e) {}
		
		return song;
	}
	
	/**
	 * The rightmost part counts as seconds, and each part to its left weighs 60 times more. For
	 * example, "3:25" gives 3*60+25 = 205, and "1:02:03" gives 3600+120+3 = 3723.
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
	
	@Override
	public void cancel() {
        if (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
	}

}
