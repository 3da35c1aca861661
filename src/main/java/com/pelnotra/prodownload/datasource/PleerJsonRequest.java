/*
 * Searches the Pleer browser-extension endpoint for a keyword, one page of up to 30 tracks per
 * call, and turns the JSON reply into song entities for observers. Callers set the keyword and
 * call reset before getNextList. Each getNextList runs an AsyncTask whose background step builds
 * the URL, fetches it with getSync and stores the "tracks" array through parseResult. Back on the
 * main thread, onRequestComplete checks the error state, and parseSongs converts each track and
 * advances the page counter. mPage and mHasNext are the paging state shared by getNextList,
 * hasNextList and parseSongs.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.pelnotra.prodownload.model.PleerJsonSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Constant;
import com.pelnotra.prodownload.utils.Log;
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

public class PleerJsonRequest extends BaseRequest {
	private String mKeyword;
	/**
	 * -1 means no page has loaded yet; otherwise it is the number of the last page that returned
	 * tracks.
	 */
	private int mPage;
	private int mCount;
	/**
	 * True only after the latest page came back with at least one track, so paging stops at the
	 * first empty or missing page.
	 */
	private boolean mHasNext;

	public PleerJsonRequest(Context context, HttpClient client) {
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
		// Must run before the first getNextList for a new keyword. Without it an unset mPage is 0,
		// so the first request would ask for page 1 and skip page 0.
		mPage = -1;
		mCount = 20;
		mHasNext = false;
		mIsFirstSearch = true;
	}

	@Override
	public void getNextList() {
		mIsFirstSearch = false;
		// Page numbers start at 0. After reset the first call asks for page 0, and later calls ask
		// for one past the last page that returned tracks, e.g. page 2 after pages 0 and 1 both
		// succeeded.
		if (mPage == -1)
			getSongList(0);
		else
			getSongList(mPage + 1);
	}

	@Override
	public boolean hasNextList() {
		return mHasNext;
	}

	@Override
	public boolean isReponseFor(SongEntity song) {
		return (song instanceof PleerJsonSongEntity);
	}

	private void getSongList(final int page) {
		mCurrentTask = new AsyncTask<Void, Void, Result>() {

			@Override
			protected Result doInBackground(Void... params) {
				Result result = new Result();
				try {
					// Encoded as a query value: spaces become '+', reserved characters such as
					// '&', '#' and '%' are escaped.
					String keyword = URLEncoder.encode(mKeyword, "UTF-8");
					String url = "http://pleer.com/browser-extension/search?q="
							+ keyword + "&limit=30&page=" + page;
					Log.d("Search URL " + url);
					// Runs on the background thread. Any network or JSON failure jumps to the
					// catch, which records the error in the result instead of throwing.
					String data = getSync(url);
					parseResult(result, data);
				} catch (Exception e) {
					Log.e("", e);
					requestError(result, e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result result) {
				// Runs on the main thread, so parseSongs and the observer notification happen
				// there.
				onRequestComplete(result);
			}
		};
		Utils.executeAsyncTask(mCurrentTask);
	}

	@Override
	public String getSync(String url) throws ClientProtocolException,
			IOException {
		HttpGet httpget = new HttpGet(url);
		// A header set on the request takes precedence over the browser agent the shared client is
		// given in RequestFactory.
		httpget.setHeader("User-Agent",
				"Apache-HttpClient/UNAVAILABLE (java 1.4)");
		HttpResponse response = mClient.execute(httpget);
		// Reads the whole body as one string, decoded as UTF-8 unless the response declares its
		// own charset.
		String json = EntityUtils.toString(response.getEntity(), "utf-8");
		return json;
	}

	@Override
	protected void parseResult(Result result, String data)
			throws JSONException {
		Log.d("json return " + data);
		JSONObject jsonObject = new JSONObject(data);
		JSONArray jsonArray = jsonObject.optJSONArray("tracks");
		// A reply without "tracks" leaves the data null, which parseSongs takes as the end of paging.
		Log.d("json array length " + (jsonArray == null ? 0 : jsonArray.length()));
		result.setData(jsonArray);
	}

	protected void parseError(Result result, HttpResponse response)
			throws JSONException {
		if (response.getStatusLine().getStatusCode() != 200) {
			result.getError().setErrorCode(Constant.ERROR_ERROR);
			result.getError().setErrorMessage("Server error");
		}
	}

	@Override
	protected void onRequestComplete(Result result) {
		if (!checkRequestError(result)) {
			Log.d("start parse songs");
			parseSongs(result);
		}
	}

	private void parseSongs(Result result) {
		ArrayList<SongEntity> songList = new ArrayList<SongEntity>();
		JSONArray jsonArray = (JSONArray) result.getData();
		// Only a non-empty array moves the page counter. An empty or absent array sets mHasNext
		// false, and observers still get an empty list.
		if (jsonArray != null && jsonArray.length() > 0) {
			int count = jsonArray.length();
			mHasNext = true;
			// Example: after reset mPage is -1, so the first successful page sets it to 0, and
			// each later one adds 1.
			if (mPage < 0) {
				mPage = 0;
			} else {
				mPage++;
			}
			for (int i = 0; i < count; i++) {
				// optJSONObject gives null for an entry that is not an object. parseSong then
				// fails inside its try and returns null, so that entry is skipped.
				JSONObject jsonItem = jsonArray.optJSONObject(i);
				PleerJsonSongEntity pleerJsonSongEntity = parseSong(jsonItem);
				if (pleerJsonSongEntity != null) {
					songList.add(pleerJsonSongEntity);
				}
			}
		} else {
			mHasNext = false;
		}
		Log.d("notify observer song list size " + songList.size());
		notifyObservers(Command.RECEIVED_SONG_LIST, songList);
	}

	private PleerJsonSongEntity parseSong(JSONObject jsonObject) {
		PleerJsonSongEntity pleerJsonSongEntity = null;
		try {
			String name = "";
			String downloadUrl = "";
			String author = "";
			String bitrate = "";
			String remoteId = "";
			String length;
			// optString returns an empty string for a missing key, so absent fields yield empty
			// values rather than exceptions.
			downloadUrl = jsonObject.optString("file");
			Log.d(downloadUrl);
			name = jsonObject.optString("track");
			// The file URL doubles as the remote id passed to the entity.
			remoteId = downloadUrl;
			author = jsonObject.optString("artist");
			bitrate = jsonObject.optString("bitrate");
			length = jsonObject.optString("length");
			// only checks that the length is numeric; the raw string is passed on
			try {
				Integer.valueOf(length);
			} catch (Exception e) {
				Log.e(" ", e);
			}

			// Decodes HTML entities in title and artist, e.g. "&amp;" becomes "&".
			name = Html.fromHtml(name).toString();
			author = Html.fromHtml(author).toString();
			pleerJsonSongEntity = new PleerJsonSongEntity(SongEntity.TYPE_REMOTE, name, author,
					remoteId, bitrate, length);
		} catch (Exception e) {
			Log.e("", e);
		}
		return pleerJsonSongEntity;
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

	@Override
	public void cancel() {
		// Only a task still in the RUNNING state is cancelled; a task that has already finished is
		// left in mCurrentTask.
		if (mCurrentTask != null
				&& mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}

}
