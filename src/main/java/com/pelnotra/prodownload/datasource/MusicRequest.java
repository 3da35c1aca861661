/*
 * Shared paging logic for JSON song searches. getNextList starts a background task that takes the
 * page URL from getSearchUrl, fetches it with getSync and lets parseResult store the array.
 * onRequestComplete then runs on the UI thread, hands each object to parseSong and notifies
 * observers with RECEIVED_SONG_LIST. mPage and mHasNext carry the paging state between calls, and
 * mCurrentTask is cleared once its own result arrives.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Utils;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps only a keyword. isReponseFor returns false unless a subclass overrides it.
 * It also pages through a JSON search one page at a time, until a page comes back empty:
 * subclasses give the page's URL, the page's array (parseResult) and each song.
 */
public abstract class MusicRequest extends BaseRequest {
    private String mKeyword;
    /**
     * Last page that returned items; reset sets it to -1 so the first request is for page 0,
     * whereas the field's default 0 would start at page 1.
     */
    private int mPage;
    private boolean mHasNext;

    public MusicRequest(Context context, HttpClient client) {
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
    public boolean isReponseFor(SongEntity song) {
        return false;
    }

    protected abstract String getSearchUrl(int page) throws Exception;

    /**
     * @return the song, or null to skip the entry
     */
    protected abstract SongEntity parseSong(JSONObject item);

    @Override
    public void reset() {
        mPage = -1;
        mHasNext = false;
        mIsFirstSearch = true;
    }

    @Override
    public void getNextList() {
        mIsFirstSearch = false;
        // No special case for the first page is needed, because mPage + 1 is 0 right after reset.
        getSongList(mPage + 1);
    }

    @Override
    public boolean hasNextList() {
        return mHasNext;
    }

    @Override
    public void cancel() {
        // A cancelled task does not reach onPostExecute, so no list is delivered for it.
        if (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
    }

    private void getSongList(final int page) {
        mCurrentTask = new AsyncTask<Void, Void, Result>() {

            @Override
            protected Result doInBackground(Void... params) {
                Result result = new Result();
                try {
                    // Any exception from building the subclass URL, the fetch or parseResult is
                    // caught and stored as a request error.
                    String url = getSearchUrl(page);
                    Log.d("Search URL " + url);
                    parseResult(result, getSync(url));
                } catch (Exception e) {
                    Log.e("", e);
                    requestError(result, e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Result result) {
                // A newer call may already have replaced mCurrentTask; clearing it only when it is
                // still this task keeps the newer one reachable by cancel.
                if (mCurrentTask == this) {
                    mCurrentTask = null;
                }
                onRequestComplete(result);
            }
        };
        Utils.executeAsyncTask(mCurrentTask);
    }

    @Override
    protected void onRequestComplete(Result result) {
        if (!checkRequestError(result)) {
            parseSongs((JSONArray) result.getData());
        }
    }

    /**
     * A non-empty page moves mPage on and leaves paging open; an empty one ends it.
     */
    private void parseSongs(JSONArray items) {
        ArrayList<SongEntity> songs = new ArrayList<SongEntity>();
        // Example: after reset mPage is -1. A page 0 with 20 items sets mPage to 0 and keeps
        // paging open, while an empty page 1 then leaves mPage at 0 and stops paging.
        mHasNext = items.length() > 0;
        if (mHasNext) {
            mPage++;
        }

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // optJSONObject returns null for entries that are not objects; those are skipped
            // without calling parseSong.
            SongEntity song = item == null ? null : parseSong(item);
            if (song != null) {
                songs.add(song);
            }
        }

        Log.d("notify observer song list size " + songs.size());
        notifyObservers(Command.RECEIVED_SONG_LIST, songs);
    }
}
