/*
 * Wraps the app's default shared preferences to store cached JSON text, a last-update timestamp
 * and boolean flags. One editor, created in the constructor, is reused by every setter. Each
 * setter commits synchronously.
 */
package com.pelnotra.prodownload.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPrefs {
    public static final String TAG_JSON = "json";
    public static final String TAG_DATE = "date";
    public static final String TAG_NOTIFICATION_CREATED = "notification_created";
    SharedPreferences.Editor editor;
    private SharedPreferences prefs;


    public MyPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public String getJson() {
        // Returns an empty string when nothing has been stored yet.
        return prefs.getString(TAG_JSON, "");
    }

    public void updateJson(String value) {
        editor.putString(TAG_JSON, value);
        editor.commit();
    }

    public Long getDateUpdate() {
        // Returns 0 when never set, so an elapsed-time check against the current time sees a very
        // large gap.
        return prefs.getLong(TAG_DATE, 0);
    }

    public void updateDateUpdate(Long value) {
        editor.putLong(TAG_DATE, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        // Returns false for any key that has not been stored.
        return prefs.getBoolean(key, false);
    }


}
