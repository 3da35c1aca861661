/*
 * Runs a paged track search against a JSON web API and hands the songs it finds to observers.
 * getNextList starts a background task that builds the search URL from the encoded keyword and the
 * next page number, fetches it with getSync and keeps the "results" array via parseResult. On the
 * UI thread, onRequestComplete turns each array entry into a JamendoJsonSongEntity and sends the
 * list as RECEIVED_SONG_LIST. mPage and mHasNext carry the paging state between calls, so reset
 * should run before the first getNextList of a new search.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.pelnotra.prodownload.model.JamendoJsonSongEntity;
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

public class JamendoJsonRequest extends BaseRequest {
    /**
     * Index of the last page that came back non-empty, or -1 when none has arrived yet; the next
     * request asks for mPage + 1.
     */
    private int     mPage;
    private int     mCount;
    private String  mKeyword;
    /**
     * Set only by parseSongs: true after a non-empty page, false after an empty or missing one.
     */
    private boolean mHasNext;
    private String client_id = "YOUR_JAMENDO_CLIENT_ID";

    public JamendoJsonRequest(Context context, HttpClient client) {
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
        // Starting from -1 makes the next getNextList ask for page 0; without reset, the field's
        // default of 0 would make the first request page 1.
        mPage = -1;
        mCount = 20;
        mHasNext = false;
        mIsFirstSearch = true;
    }

    @Override
    public void getNextList() {
        // The search counts as no longer the first one as soon as this is called, before the task
        // has even started.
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
        return (song instanceof JamendoJsonSongEntity);
    }

    private void getSongList(final int page) {
        // Each call replaces mCurrentTask, so cancel only reaches the newest task.
        mCurrentTask = new AsyncTask<Void, Void, Result>() {

            @Override
            protected Result doInBackground(Void... params) {
                Result result = new Result();
                try {
                	String url;
                    // A null keyword makes encode throw; the catch below turns that, like any
                    // network or JSON failure, into an error on the result so the task does not
                    // crash.
                    String keyword = URLEncoder.encode(mKeyword, "UTF-8");
                    
                    // Offset and limit stay fixed at 0 and 50 in every request; only the page
                    // number changes between calls.
                    url = "http://api.jamendo.com/v3.0/tracks/?client_id="
							+ client_id + "&offset=0&limit=50&search=" + keyword + "&page=" + page;
                    
                    Log.d("Search URL " + url);
                    String json = getSync(url);
                    parseResult(result, json);
                } catch (Exception e) {
                    Log.e("", e);
                    requestError(result, e);
                }
                return result;
            }

            // Runs on the UI thread after doInBackground, so observers are notified there; after a
            // cancel, AsyncTask skips this method and no list is delivered.
            protected void onPostExecute(Result result) {
                onRequestComplete(result);
            }
        };
        Utils.executeAsyncTask(mCurrentTask);
    }

    @Override
    public String getSync(String url) throws ClientProtocolException, IOException {

        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
        HttpResponse httpResponse = mClient.execute(httpGet);
        // UTF-8 is used only when the response does not declare its own charset.
        String json = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        Log.d("json return " + json);
        return json;
    }

    @Override
    protected void parseResult(Result result, String json) throws JSONException {
        Log.d("json return " + json);
        JSONObject jBase = new JSONObject(json);
        JSONArray jArray = jBase.optJSONArray("results");
        Log.d("json array length " + jArray.length());
        result.setData(jArray);
    }

    protected void parseError(Result result, HttpResponse httpRespone) throws JSONException {
        if (httpRespone.getStatusLine().getStatusCode() != 200) {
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

    /**
     * Observers are notified even when nothing was found, with an empty list, so a caller waiting
     * on the search always gets an answer.
     */
    private void parseSongs(Result result) {
        ArrayList<SongEntity> list = new ArrayList<SongEntity>();
        JSONArray jArray = (JSONArray) result.getData();
        if (jArray != null && jArray.length() > 0) {
 
            int count = jArray.length();
            // Within this branch count is at least 1, so paging stays open after any non-empty
            // page.
            mHasNext = (count >= 0);
            // Example: after reset mPage is -1 and page 0 is requested; a non-empty reply sets
            // mPage to 0. The next call requests page 1, and a non-empty reply raises mPage to 1.
            // An empty reply leaves mPage where it was.
            if (mPage < 0) {
                mPage = 0;
            } else {
                mPage++;
            }
            
            for (int i = 0; i < count; i++) {
                JSONObject data = jArray.optJSONObject(i);
                // Entries for which parseSong returns null are dropped, so the list can be shorter
                // than the array.
                SongEntity song = parseSong(data);
                if (song != null) {
                    list.add(song);
                }
            }
        } else {
            mHasNext = false;
        }
        Log.d("notify observer song list size " + list.size());
        notifyObservers(Command.RECEIVED_SONG_LIST, list);
    }

    /**
     * optString gives an empty string for a missing key, so absent fields do not throw. A null
     * data (an entry that is not an object) does throw, and the catch returns null so the caller
     * skips it.
     */
    private JamendoJsonSongEntity parseSong(JSONObject data) {
        JamendoJsonSongEntity song = null;
        try {
        	String name = data.optString("name");
			String artistname = data.optString("artist_name");
			String streamUrl = data.optString("audiodownload");
			// The download URL also serves as the song's remote id.
			String id = streamUrl;
			String length = data.optString("duration");
			String albumname = data.optString("album_name");
			String albumImage = data.optString("image");
            // Decodes HTML entities, so "&amp;" becomes "&". The album name is not decoded.
            name = Html.fromHtml(name).toString();
            artistname = Html.fromHtml(artistname).toString();
            song = new JamendoJsonSongEntity(SongEntity.TYPE_REMOTE, name, artistname, albumname, id, albumImage, length);
        } catch (Exception e) {
            Log.e("", e);
        }
        return song;
    }

    /**
     * Adds up colon-separated fields as powers of 60 from the right. For example, "3:25" gives 25
     * + 3 × 60 = 205, and "1:02:03" gives 3 + 2 × 60 + 1 × 3600 = 3723. A field that is not a
     * number throws NumberFormatException.
     */
    private int parseDuration(String readableTime) {
        String[] tokens = readableTime.split(":");
        int duration = 0;
        for (int i = tokens.length - 1; i >= 0; i--) {
            String token = tokens[i];
            // Math.pow returns a double; the compound += narrows the sum back to int.
            duration += Integer.parseInt(token.trim()) * Math.pow(60, tokens.length - i - 1);
        }
        return duration;
    }

    @Override
    public void cancel() {
        if (mCurrentTask != null) {
            if (mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
                mCurrentTask.cancel(true);
                mCurrentTask = null;
            }
        }
    }
}
