package com.pelnotra.prodownload.lyrics;

public final class LyricsProviderFactory {

    /**
     * The lyrics kept in the audio file's tag.
     */
    public static final LyricsProvider getOfflineProvider(final String filePath) {
        return new OfflineLyricsProvider(filePath);
    }

    public static final LyricsProvider getMainOnlineProvider() {
        return new LyricsOvhProvider();
    }
}
