/*
 * Searches a JSON music API page by page and reports the songs to observers, and can later look up
 * a song's stream URL by its hash. getNextList starts a background task that requests the next
 * page of 30 entries, fetches it with getSync and keeps the "data" array through parseResult. On
 * the UI thread, onRequestComplete builds a KogouJsonSongEntity from each entry and notifies
 * observers with RECEIVED_SONG_LIST. mPage and mHasNext hold the paging state, and reset must run
 * first so the first request asks for page 0. getStreamUrl works outside that flow and blocks, so
 * it belongs on a background thread.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.pelnotra.prodownload.model.KogouJsonSongEntity;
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

public class KogouJsonRequest extends BaseRequest {
    /**
     * Last page that returned entries; -1 after reset, so getNextList begins at page 0.
     */
    private int     mPage;
    private int     mCount;
    private String  mKeyword;
    /**
     * True once a page with entries arrives; false after an empty page or before any page.
     */
    private boolean mHasNext;

    public KogouJsonRequest(Context context, HttpClient client) {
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
        // Without this, the default 0 would send the first request for page 1 instead of page 0.
        mPage = -1;
        mCount = 20;
        mHasNext = false;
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

    @Override
    public boolean hasNextList() {
        return mHasNext;
    }

    @Override
    public boolean isReponseFor(SongEntity song) {
        return (song instanceof KogouJsonSongEntity);
    }

    private void getSongList(final int page) {
        // Kept in mCurrentTask so cancel can reach it; a newer call overwrites the reference.
        mCurrentTask = new AsyncTask<Void, Void, Result>() {

            @Override
            protected Result doInBackground(Void... params) {
                Result result = new Result();
                try {
                    // Fails on a null keyword; the exception lands in the catch below and becomes
                    // a request error.
                    String keyword = URLEncoder.encode(mKeyword, "UTF-8");
                    // The page size is fixed at 30, and only the page number changes from call to
                    // call.
                    String url = "http://mobilecdn.kugou.com/new/app/i/search.php?cmd=300&keyword=" + keyword + "&pagesize=30&page=" + page
                            + "&rand=1";
                    Log.d("Search URL " + url);
                    String json = getSync(url);
                    parseResult(result, json);
                } catch (Exception e) {
                    Log.e("", e);
                    requestError(result, e);
                }
                return result;
            }

            // Runs on the UI thread; it is not reached if the task was cancelled, so no list is
            // sent then.
            protected void onPostExecute(Result result) {
                onRequestComplete(result);
            }
        };
        Utils.executeAsyncTask(mCurrentTask);
    }

    @Override
    public String getSync(String url) throws ClientProtocolException, IOException {

        HttpGet httpGet = new HttpGet(url);
        // The same fixed User-Agent header goes out with every request, including the stream URL
        // lookup.
        httpGet.setHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
        HttpResponse httpResponse = mClient.execute(httpGet);
        // The body is read whole into memory and decoded as UTF-8 unless the response names
        // another charset.
        String json = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        Log.d("json return " + json);
        return json;
    }

    @Override
    protected void parseResult(Result result, String json) throws JSONException {
        Log.d("json return " + json);
        JSONObject jBase = new JSONObject(json);
        // A reply with no "data" array yields null, and the length call then throws inside
        // doInBackground, which records it as a request error.
        JSONArray jArray = jBase.optJSONArray("data");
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

    private void parseSongs(Result result) {
        ArrayList<SongEntity> list = new ArrayList<SongEntity>();
        JSONArray jArray = (JSONArray) result.getData();
        // An empty or missing array ends paging and still notifies observers, with an empty list.
        if (jArray != null && jArray.length() > 0) {

            int count = jArray.length();
            mHasNext = (count >= 0);
            // Moves mPage to the page just received: -1 becomes 0 on the first reply, and each
            // later non-empty reply adds one, matching the page getNextList asked for.
            if (mPage < 0) {
                mPage = 0;
            } else {
                mPage++;
            }

            for (int i = 0; i < count; i++) {
                JSONObject data = jArray.optJSONObject(i);
                // parseSong returns null for entries it cannot read, and those are skipped.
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

    private KogouJsonSongEntity parseSong(JSONObject data) {
        KogouJsonSongEntity song = null;
        try {
            // The hash is stored as the remote id and is what getStreamUrl later sends to fetch
            // the playable URL.
            String id = data.optString("hash");
            String name = data.optString("filename");
            String bitrate = data.optString("bitrate");
            String length = data.optString("timelength");
            
            // Entity decoding is applied to the file name only; bitrate and length are stored as
            // given.
            name = Html.fromHtml(name).toString();
            song = new KogouJsonSongEntity(SongEntity.TYPE_REMOTE, name, id, bitrate, length);
        } catch (Exception e) {
            Log.e("", e);
        }
        return song;
    }

    /**
     * Reads "m:s" or "h:m:s" text right to left, weighting each field by 60 to the power of its
     * position. For example, "4:10" gives 10 + 4 × 60 = 250. A non-numeric field throws
     * NumberFormatException.
     */
    private int parseDuration(String readableTime) {
        String[] tokens = readableTime.split(":");
        int duration = 0;
        for (int i = tokens.length - 1; i >= 0; i--) {
            String token = tokens[i];
            duration += Integer.parseInt(token.trim()) * Math.pow(60, tokens.length - i - 1);
        }
        return duration;
    }

    @Override
    public void cancel() {
        // cancel(true) lets the running thread be interrupted; a task not yet RUNNING is neither
        // cancelled nor cleared.
        if (mCurrentTask != null) {
            if (mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
                mCurrentTask.cancel(true);
                mCurrentTask = null;
            }
        }
    }
    
    /**
     * Looks up the stream URL for the song's hash and stores it on the song. On any failure the
     * stack trace is printed and the song is left unchanged. Returns true when a URL was found.
     */
    @Override
    public boolean getStreamUrl(SongEntity song) {
        String hash = song.getRemoteId();
        Log.d("get Stream url for Kogou request");
        try {
            String url = "http://m.kugou.com/app/i/getSongInfo.php?hash=" + hash + "&cmd=playInfo";
            String json = getSync(url);
        	// optString yields an empty string when the reply has no "url" key, and that empty
        	// string is then set on the song.
        	String streamUrl = (new JSONObject(json)).optString("url");
            song.setStreamUrl(streamUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The answer comes from the song itself, so a URL the song already held before this call
        // also counts as found when the lookup fails.
        return song.hasStreamUrl();
    }
}
