package com.pelnotra.prodownload.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences so the settings screen edits the
 * same values. initialize() must run before getInstance().
 */
public class Preferences {
	public static final String KEY_SERVER = "server";
	public static final String KEY_DOWNLOAD_FOLDER = "download_folder";
	public static final String DEFAULT_DOWNLOAD_FOLDER = "Music";

	private static Preferences INSTANCE;

	private SharedPreferences mPreferences;

	private Preferences(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void initialize(Context context) {
		INSTANCE = new Preferences(context);
	}

	public static Preferences getInstance() {
		return INSTANCE;
	}

	/**
	 * Index into RequestFactory's list of music requests.
	 */
	public int getServer() {
		return mPreferences.getInt(KEY_SERVER, 0);
	}

	public void setServer(int server) {
		mPreferences.edit().putInt(KEY_SERVER, server).commit();
	}

	/**
	 * Folder under external storage that downloads are saved to.
	 */
	public String getDownloadFolder() {
		return mPreferences.getString(KEY_DOWNLOAD_FOLDER, DEFAULT_DOWNLOAD_FOLDER);
	}
}
