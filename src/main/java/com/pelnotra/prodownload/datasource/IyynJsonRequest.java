package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.IyynJsonSongEntity;
import com.pelnotra.prodownload.model.SongEntity;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the iyyn JSON API, 20 songs a page. Each song comes with its stream URL, so nothing
 * is looked up before playing.
 */
public class IyynJsonRequest extends MusicRequest {
	private static final String SEARCH_URL = "http://www.iyyn.com/json/search.php";

	public IyynJsonRequest(Context context, HttpClient client) {
		super(context, client);
	}

	@Override
	public boolean isReponseFor(SongEntity song) {
		return song instanceof IyynJsonSongEntity;
	}

	@Override
	protected String getSearchUrl(int page) throws Exception {
		return SEARCH_URL + "?keyword=" + URLEncoder.encode(getKeyword(), "UTF-8") + "&page=" + page;
	}

	/**
	 * The answer is an object whose "songs" array holds the page; a body without it is reported
	 * as the generic connection error.
	 */
	@Override
	protected void parseResult(Result result, String data) throws JSONException {
		result.setData(new JSONObject(data).getJSONArray("songs"));
	}

	/**
	 * Entries without a URL are skipped.
	 */
	@Override
	protected SongEntity parseSong(JSONObject item) {
		if (TextUtils.isEmpty(item.optString("url"))) {
			return null;
		}
		return new IyynJsonSongEntity(SongEntity.TYPE_REMOTE, item.optString("title"), item.optString("artist"),
				item.optString("url"), item.optString("bitrate"), item.optString("duration"));
	}
}
