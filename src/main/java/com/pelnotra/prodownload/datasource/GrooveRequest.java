package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.GrooveSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Log;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches Grooveshark, 20 songs a page. Search results carry no stream URL: getStreamUrl looks
 * it up by the song id when the song is played or downloaded.
 */
public class GrooveRequest extends MusicRequest {
	private static final String SEARCH_URL = "http://grooveshark.com/api/search";
	private static final String STREAM_URL = "http://grooveshark.com/api/stream";

	public GrooveRequest(Context context, HttpClient client) {
		super(context, client);
	}

	@Override
	public boolean isReponseFor(SongEntity song) {
		return song instanceof GrooveSongEntity;
	}

	/**
	 * Blocking. Asks the site for the stream URL of the song's id (its remote id) and stores it on
	 * the song. Returns false, leaving the song as it was, when the site has none or cannot be
	 * reached.
	 */
	@Override
	public boolean getStreamUrl(SongEntity song) {
		try {
			String url = STREAM_URL + "?songID=" + URLEncoder.encode(song.getRemoteId(), "UTF-8");
			String streamUrl = new JSONObject(getSync(url)).optString("streamUrl");
			if (!TextUtils.isEmpty(streamUrl)) {
				song.setStreamUrl(streamUrl);
				return true;
			}
			Log.e("no groove stream url for " + song.getRemoteId());
		} catch (Exception e) {
			Log.e("groove stream url", e);
		}
		return false;
	}

	@Override
	protected String getSearchUrl(int page) throws Exception {
		return SEARCH_URL + "?query=" + URLEncoder.encode(getKeyword(), "UTF-8") + "&page=" + page;
	}

	/**
	 * The answer is an object whose "result" array holds the page; a body without it is reported
	 * as the generic connection error.
	 */
	@Override
	protected void parseResult(Result result, String data) throws JSONException {
		result.setData(new JSONObject(data).getJSONArray("result"));
	}

	/**
	 * Entries that fromJson rejects are skipped.
	 */
	@Override
	protected SongEntity parseSong(JSONObject item) {
		return GrooveSongEntity.fromJson(item);
	}
}
