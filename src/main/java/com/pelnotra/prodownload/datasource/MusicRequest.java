package com.pelnotra.prodownload.datasource;

import android.content.Context;

import com.pelnotra.prodownload.model.SongEntity;

import org.apache.http.client.HttpClient;

/**
 * Keeps only a keyword. isReponseFor returns false unless a subclass overrides it.
 */
public abstract class MusicRequest extends BaseRequest {
    private String mKeyword;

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
}
