/*
 * String constants shared across the app: the play-from-search intent action, key names for album,
 * artist, MIME type, name and id values, and a Last.fm API key.
 */
package com.pelnotra.prodownload;

public final class Config {
	
	public static final String PLAY_FROM_SEARCH = "android.media.action.MEDIA_PLAY_FROM_SEARCH";
	
	public static final String ALBUM_ART_SUFFIX = "album";
	
	public static final String ALBUM_YEAR = "album_year";

    public static final String ARTIST_NAME = "artist_name";
    
    public static final String MIME_TYPE = "mime_type";
    
    public static final String NAME = "name";
    
    public static final String ID = "id";
	
	//Lastfm keys
	public static final String LASTFM_API_KEY = "YOUR_LASTFM_API_KEY";
}
