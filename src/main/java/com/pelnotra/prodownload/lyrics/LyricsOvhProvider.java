/*
 * Builds a lyrics.ovh URL from the artist and title, fetches it through BaseRequest.getSync and
 * returns the JSON "lyrics" field. It returns null when either name is null, the field is empty or
 * the request fails.
 */
package com.pelnotra.prodownload.lyrics;

import android.text.TextUtils;

import com.pelnotra.prodownload.datasource.BaseRequest;
import com.pelnotra.prodownload.datasource.RequestFactory;
import com.pelnotra.prodownload.utils.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Asks the lyrics.ovh site for a song's lyrics by artist and title.
 */
public class LyricsOvhProvider implements LyricsProvider {
    private static final String LYRICS_URL = "http://api.lyrics.ovh/v1/";

    @Override
    public String getLyrics(final String artist, final String song) {
        if (artist == null || song == null) {
            return null;
        }
        try {
            final String data = BaseRequest.getSync(LYRICS_URL + encode(artist) + "/" + encode(song),
                    RequestFactory.getHttpClient());
            final String lyrics = new JSONObject(data).optString("lyrics");
            return TextUtils.isEmpty(lyrics) ? null : lyrics;
        } catch (final Exception e) {
            Log.e("no lyrics online for " + artist + " - " + song, e);
        }
        return null;
    }

    private static String encode(final String segment) throws Exception {
        // URLEncoder encodes for forms and turns spaces into +, but a path segment needs %20, so
        // "Some Song" becomes "Some%20Song".
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }
}
