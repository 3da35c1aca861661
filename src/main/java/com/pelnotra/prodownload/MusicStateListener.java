package com.pelnotra.prodownload;

/**
 * Keeps the UI up to date as meta data changes.
 */
public interface MusicStateListener {

    /**
     * Called when the meta data changes
     */
    public void onMetaChanged();

    /**
     * Restarts the mLoader when a MusicStateListener is added/removed.
     */
    public void restartLoader();

}
