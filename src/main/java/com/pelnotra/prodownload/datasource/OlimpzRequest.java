/*
 * Searches a music web site by fetching one HTML result page and pulling songs out of its markup.
 * getNextList starts a background task that builds the URL from the encoded keyword, fetches it
 * with getSync and stores the raw HTML through parseResult. On the UI thread, onRequestComplete
 * scans that HTML with a regular expression, turns each matched block into an OlimpzSongEntity and
 * notifies observers with RECEIVED_SONG_LIST. hasNextList always returns false, so a search yields
 * a single page. When no request error is reported, observers get a list, possibly empty, even if
 * parsing throws.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.OlimpzSongEntity;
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

/**
 * Class OlimpzRequest to make request to olimp server
 */
public class OlimpzRequest extends BaseRequest {
    private String mKeyword;
    /**
     * Set to -1 by reset, which makes getNextList request page 0.
     */
    private int    mPage;
    private int    mPageCount; // page count

    private static final String SEARCH_URL    = "http://www.mp3olimp.org/";
    private static final int    SONGS_PER_PAGE= 20;

    public OlimpzRequest(Context context, HttpClient client) {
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
        if (mPage == -1) {
            getSongList(0);
        } else {
            getSongList(mPage + 1);
        }
    }

    @Override
    public boolean hasNextList() {
        // Always false, so callers stop after the first page of results.
        return false;
    }

    @Override
    public boolean isReponseFor(SongEntity song) {
        return (song instanceof OlimpzSongEntity);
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

    private String getSearchUrl(int page, String keyword) {
        String url = SEARCH_URL;
        // The single-argument encode uses the platform's default charset and turns spaces into
        // "+".
        String query = URLEncoder.encode(keyword);
        Log.d("search url " + url + query);
        return url + query;
    }

    private void getSongList(final int page) {
        mCurrentTask = new AsyncTask<Void, Void, Result>() {

            @Override
            protected Result doInBackground(Void... params) {
                Result result = new Result();
                try {
                    String url = getSearchUrl(page, mKeyword);
                    String data = getSync(url);
                    Log.d(data);
                    // The raw page text is stored unparsed; the pattern matching happens later on
                    // the UI thread.
                    parseResult(result, data);
                } catch (Exception e) {
                    Log.e("", e);
                    requestError(result, e);
                }
                return result;
            }

            protected void onPostExecute(Result result) {
                // Clears the reference before reporting, so a later cancel call finds no task.
                mCurrentTask = null;
                onRequestComplete(result);
            }
        };
        Utils.executeAsyncTask(mCurrentTask);
    }

    @Override
    protected void parseResult(Result result, String data) throws JSONException {
        result.setData(data);
    }

    @Override
    protected void onRequestComplete(Result result) {
        if (!checkRequestError(result)) {
            try {
                parseSongs(result);
            } catch (Exception ex) {
                // Any failure while scanning the HTML still sends an empty list, so observers are
                // not left waiting.
                mPageCount = 0;
                notifyObservers(Command.RECEIVED_SONG_LIST, new ArrayList<SongEntity>());
            }
        }
    }

    private void parseSongs(Result result) {
        ArrayList<SongEntity> list = new ArrayList<SongEntity>();
        String data = (String) result.getData();
        if (!TextUtils.isEmpty(data)) {
        	// DOTALL lets a block span line breaks, and the lazy .*? ends each match at the first
        	// "Download</a>" after a player div, so neighbouring songs become separate matches.
        	Pattern songsPattern = Pattern.compile("<div class=\"mp3Play\">(.*?)Download</a>", Pattern.DOTALL);
            Matcher matcher = songsPattern.matcher(data);
            while (matcher.find()) {
                // group() returns the whole match, markers included, and parseSong searches that
                // text again.
                String songData = matcher.group();
                Log.d("find matched pattern " + songData);
                OlimpzSongEntity song = parseSong(songData);
                if (song != null) {
                    list.add(song);
                }
            }
        }
        notifyObservers(Command.RECEIVED_SONG_LIST, list);
    }

    /**
     * Returns null when extraction or decoding throws, and parseSongs then drops the block.
     */
    private OlimpzSongEntity parseSong(String data) {
    	OlimpzSongEntity song = null;
        try {
        	
        	// The title is taken from between the bold span marker and ".mp3".
        	String name = Utils.matchRegex(data, "<span class=\"b\">", ".mp3");
        	String suburl = Utils.matchRegex(data, "href=\"http", "mp3");
        	
        	// The link is rebuilt by putting "http" and "mp3" back around the extracted text, the
        	// two markers it was searched between.
        	String url = "http" + suburl +"mp3";
            //for debug
        	Log.d("find song " + name);
            
            // Decodes HTML entities in the title, so "&amp;" becomes "&".
            name = Html.fromHtml(name).toString();
            song = new OlimpzSongEntity(SongEntity.TYPE_REMOTE, name, url, "");
            
        } catch (Exception e) {
            Log.e("", e);
        }
        return song;
    }

    /**
     * Sums colon-separated numbers: the rightmost counts once, and each one to its left is
     * multiplied by a further 60. For example, "2:05" gives 5 + 2 × 60 = 125. A field that is not
     * a number throws NumberFormatException.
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
}
