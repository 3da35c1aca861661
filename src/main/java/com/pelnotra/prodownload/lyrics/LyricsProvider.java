package com.pelnotra.prodownload.lyrics;

/**
 * A source of song lyrics.
 */
public interface LyricsProvider {

    /**
     * @return the lyrics, or null when there are none
     */
    public String getLyrics(String artist, String song);
}
