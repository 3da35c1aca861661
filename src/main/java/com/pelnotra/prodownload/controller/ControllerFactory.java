/*
 * Holds one shared music controller and one download controller built by initialize. Both getters
 * return null until it runs, and the music controller is built first because the download
 * controller's field initializer fetches it from here.
 */
package com.pelnotra.prodownload.controller;

import android.content.Context;

public class ControllerFactory {
    private static MusicController sMusicController;
    private static DownloadController sDownloadController;

    public static void initialize(Context context) {
        sMusicController = new MusicController(context);
        sDownloadController = new DownloadController(context);
    }

    public static MusicController getMusicController() {
        return sMusicController;
    }

    public static  DownloadController getDownloadController() {
        return sDownloadController;
    }
}
