package com.pelnotra.prodownload.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelnotra.prodownload.R;

public class Constant {
	public static final int ERROR_ERROR = 1;

	public static final DisplayImageOptions IMAGE_DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_artwork).showImageForEmptyUri(R.drawable.default_artwork)
			.showImageOnFail(R.drawable.default_artwork).cacheInMemory(true).cacheOnDisk(true).build();

	// The package name is appended to this store page address in the share text.
	public static final String APP_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

	// Keys of a song in the Groove search answer.
	public static final String GROOVESHARK_TITLE = "SongName";
	public static final String GROOVESHARK_ARTIST = "ArtistName";
	public static final String GROOVESHARK_ALBUM = "AlbumName";
	public static final String GROOVESHARK_ID = "SongID";
	public static final String GROOVESHARK_THUMBNAIL = "CoverArtFilename";
}
