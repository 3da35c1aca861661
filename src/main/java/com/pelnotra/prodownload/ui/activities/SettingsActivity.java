/*
 * Shows the preference screen defined in the settings XML resource.
 */
package com.pelnotra.prodownload.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pelnotra.prodownload.R;

/**
 * Edits the download folder that Preferences gives the downloads.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
