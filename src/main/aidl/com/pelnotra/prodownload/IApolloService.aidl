package com.pelnotra.prodownload;

/**
 * The playback service's interface: a queue of MediaStore audio ids.
 */
interface IApolloService
{
    void open(in long [] list, int position);
    void stop();
    void pause();
    void play();
    void prev();
    void next();
    boolean isPlaying();
    long duration();
    long position();
    long seek(long pos);
    String getTrackName();
    String getArtistName();
    String getAlbumName();
    long getAudioId();
    long getAlbumId();
    String getPath();
    void setShuffleMode(int shufflemode);
    int getShuffleMode();
    void setRepeatMode(int repeatmode);
    int getRepeatMode();
    void toggleFavorite();
    boolean isFavorite();
    void startBackground();
    void stopBackground();
}
