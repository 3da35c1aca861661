package com.pelnotra.prodownload.utils;

/**
 * What a DataEvent tells its observers.
 */
public enum Command {
	RECEIVED_SONG_LIST,
	UPDATE_SONG_LIST,
	CLEAR_LIST,
	REQUEST_ERROR,
	DOWNLOAD_SONG,
	UPDATE_DOWNLOAD_LIST,
	UPDATE_DOWNLOAD_PROGRESS,
	UPDATE_LIBRARY,
	UPDATE_ANDROID_LIBRARY
}
