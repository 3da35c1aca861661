/*
 * Holds one MediaPlayer and a queue of MediaStore audio ids. open, the notification intents in
 * onStartCommand and the binder stub all move a position in that queue, and openCurrent loads that
 * position's row and file into the player. Each change of track, play state or mode goes out as a
 * broadcast, and while mInBackground is set it also refreshes the notification. A track that ends
 * by itself calls gotoNext(false), which follows the repeat and shuffle modes. mAudioId is -1
 * whenever no track is loaded, and play, position, duration, seek and the favorite calls check it
 * first.
 */
package com.pelnotra.prodownload;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

import com.pelnotra.prodownload.cache.ImageCache;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.PreferenceUtils;

import java.util.Random;

/**
 * Plays a queue of MediaStore audio ids and tells the activities about it by broadcast. While the
 * app is in the background it keeps NotificationHelper's notification, whose buttons come back
 * here as intents.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {
    public static final String PLAYSTATE_CHANGED = "com.pelnotra.prodownload.playstatechanged";
    public static final String META_CHANGED = "com.pelnotra.prodownload.metachanged";
    public static final String SHUFFLEMODE_CHANGED = "com.pelnotra.prodownload.shufflemodechanged";
    public static final String REPEATMODE_CHANGED = "com.pelnotra.prodownload.repeatmodechanged";

    public static final String TOGGLEPAUSE_ACTION = "com.pelnotra.prodownload.togglepause";
    public static final String NEXT_ACTION = "com.pelnotra.prodownload.next";
    public static final String PREVIOUS_ACTION = "com.pelnotra.prodownload.previous";
    public static final String STOP_ACTION = "com.pelnotra.prodownload.stop";

    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    /**
     * Column order matters: openTrack reads the path, title, artist, album and album id by indexes
     * 1 to 5.
     */
    private static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID
    };

    private final IBinder mBinder = new ServiceStub();

    private final Random mRandom = new Random();

    private MediaPlayer mPlayer;

    private NotificationHelper mNotificationHelper;

    /**
     * Copied in open and empty until then; gotoNext and prev do nothing on an empty queue.
     */
    private long[] mPlayList = new long[0];

    /**
     * Index into mPlayList of the loaded or last tried track; -1 before any open.
     */
    private int mPlayPos = -1;

    private int mShuffleMode = SHUFFLE_NONE;

    private int mRepeatMode = REPEAT_NONE;

    /**
     * The state that play and pause gate on, kept here rather than read back from the player.
     * openTrack and clearTrack set it to false, so the next play call starts the newly prepared
     * track.
     */
    private boolean mIsSupposedToBePlaying = false;

    /**
     * True while the notification stands for the app in the background.
     */
    private boolean mInBackground = false;

    /**
     * -1 means no track is loaded: position, duration and seek then return -1, play does nothing
     * and isFavorite is false.
     */
    private long mAudioId = -1;

    private long mAlbumId = -1;

    private String mTrackName, mArtistName, mAlbumName, mPath;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationHelper = new NotificationHelper(this);
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Each natural end of a track comes back as onCompletion, which advances the queue.
        mPlayer.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    /**
     * Takes the notification's buttons.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A sticky service is restarted with a null intent, which matches no action and falls
        // through to START_STICKY.
        final String action = intent != null ? intent.getAction() : null;
        if (TOGGLEPAUSE_ACTION.equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (NEXT_ACTION.equals(action)) {
            gotoNext(true);
        } else if (PREVIOUS_ACTION.equals(action)) {
            prev();
        } else if (STOP_ACTION.equals(action)) {
            // stop runs first so its broadcasts still reach the notification while mInBackground
            // is set; stopBackground then removes it.
            stop();
            stopBackground();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources; the player cannot be used after this.
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        gotoNext(false);
    }

    public void open(final long[] list, final int position) {
        // Cloned so later changes to the caller's array don't move the queue. An empty list ends
        // in clearTrack and a META_CHANGED broadcast without playing.
        mPlayList = list.clone();
        mPlayPos = position;
        if (openCurrent()) {
            play();
        }
    }

    /**
     * Opens the track at mPlayPos; a track that can't be opened is passed over for the next one.
     */
    private boolean openCurrent() {
        // One try per entry at most, wrapping past the end. Example: queue [a, b, c] at position 2
        // with c unreadable: c fails, mPlayPos becomes (2 + 1) % 3 = 0 and a is opened. If every
        // entry fails, the track is cleared and false keeps callers from calling play.
        for (int tries = 0; tries < mPlayList.length; tries++) {
            if (openTrack(mPlayList[mPlayPos])) {
                notifyChange(META_CHANGED);
                return true;
            }
            mPlayPos = (mPlayPos + 1) % mPlayList.length;
        }
        clearTrack();
        notifyChange(META_CHANGED);
        return false;
    }

    private boolean openTrack(final long id) {
        final Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(id) }, null);
        try {
            // No MediaStore row for the id counts as a failure, and openCurrent moves on.
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // setDataSource needs an idle player, so the player is reset first. The playing flag
            // drops so the caller's play() will start the prepared track.
            mPlayer.reset();
            mIsSupposedToBePlaying = false;
            mPlayer.setDataSource(cursor.getString(1));
            // Synchronous prepare blocks the calling thread until the file is ready.
            mPlayer.prepare();
            // The metadata fields are set only after prepare succeeds, so a failure leaves them
            // describing the previous track.
            mAudioId = id;
            mPath = cursor.getString(1);
            mTrackName = cursor.getString(2);
            mArtistName = cursor.getString(3);
            mAlbumName = cursor.getString(4);
            mAlbumId = cursor.getLong(5);
            return true;
        } catch (final Exception e) {
            Log.e("cannot open audio id " + id, e);
            // Any exception from setDataSource or prepare returns the player to idle, so the next
            // openTrack can reuse it.
            mPlayer.reset();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void clearTrack() {
        // Puts the service in its no-track state; callers send the broadcasts.
        mPlayer.reset();
        mAudioId = -1;
        mAlbumId = -1;
        mPath = mTrackName = mArtistName = mAlbumName = null;
        mIsSupposedToBePlaying = false;
    }

    public void play() {
        // Needs a loaded track and a stopped state, so repeated calls send only one
        // PLAYSTATE_CHANGED.
        if (mAudioId != -1 && !mIsSupposedToBePlaying) {
            mPlayer.start();
            mIsSupposedToBePlaying = true;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void pause() {
        // Does nothing unless playing, so the broadcast fires only on a real change.
        if (mIsSupposedToBePlaying) {
            mPlayer.pause();
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void stop() {
        clearTrack();
        notifyChange(PLAYSTATE_CHANGED);
        notifyChange(META_CHANGED);
    }

    /**
     * @param force true when the user asked for the next track, false when the current one ended
     */
    private void gotoNext(final boolean force) {
        if (mPlayList.length == 0) {
            return;
        }
        // Only an automatic end replays the same track under REPEAT_CURRENT; a user's next still
        // moves on. The playing flag stays true, so no broadcast is sent.
        if (!force && mRepeatMode == REPEAT_CURRENT) {
            mPlayer.seekTo(0);
            mPlayer.start();
            return;
        }
        if (mShuffleMode == SHUFFLE_NORMAL && mPlayList.length > 1) {
            // Picks uniformly among the other entries: nextInt(n - 1) draws from 0 to n - 2, and
            // draws at or above the current index shift up by one. Example: 4 entries at position
            // 2: draws 0, 1, 2 become 0, 1, 3, never 2. With more than one entry, shuffle never
            // reaches the end-of-queue branch.
            final int pos = mRandom.nextInt(mPlayList.length - 1);
            mPlayPos = pos >= mPlayPos ? pos + 1 : pos;
        } else if (mPlayPos + 1 < mPlayList.length) {
            mPlayPos++;
        } else if (mRepeatMode == REPEAT_ALL) {
            mPlayPos = 0;
        } else {
            // The end of the queue
            if (mIsSupposedToBePlaying) {
                mPlayer.pause();
                mIsSupposedToBePlaying = false;
                notifyChange(PLAYSTATE_CHANGED);
            }
            return;
        }
        if (openCurrent()) {
            play();
        }
    }

    public void prev() {
        if (mPlayList.length == 0) {
            return;
        }
        // Example: at position 0 with REPEAT_ALL and 5 entries it goes to 4. Without REPEAT_ALL it
        // stays at 0 and reopens the first track from the start. Shuffle is not consulted.
        if (mPlayPos > 0) {
            mPlayPos--;
        } else if (mRepeatMode == REPEAT_ALL) {
            mPlayPos = mPlayList.length - 1;
        } else {
            mPlayPos = 0;
        }
        if (openCurrent()) {
            play();
        }
    }

    public boolean isPlaying() {
        return mIsSupposedToBePlaying;
    }

    public long position() {
        // Milliseconds from MediaPlayer.
        return mAudioId != -1 ? mPlayer.getCurrentPosition() : -1;
    }

    public long duration() {
        return mAudioId != -1 ? mPlayer.getDuration() : -1;
    }

    public long seek(long position) {
        if (mAudioId == -1) {
            return -1;
        }
        // Clamped to 0..duration, then cast to int for MediaPlayer. Example: 200000 on a 180000 ms
        // track seeks to 180000 and returns it; -5 becomes 0.
        position = Math.max(0, Math.min(position, duration()));
        mPlayer.seekTo((int) position);
        return position;
    }

    public void setShuffleMode(final int mode) {
        // Stored as given; any value other than SHUFFLE_NORMAL plays in order.
        mShuffleMode = mode;
        notifyChange(SHUFFLEMODE_CHANGED);
    }

    public void setRepeatMode(final int mode) {
        // gotoNext and prev compare only against REPEAT_CURRENT and REPEAT_ALL, so any other value
        // acts as REPEAT_NONE.
        mRepeatMode = mode;
        notifyChange(REPEATMODE_CHANGED);
    }

    /**
     * Shows the notification while the app is away.
     */
    public void startBackground() {
        mInBackground = true;
        // Rebuilt on each META_CHANGED while in the background. The art comes only from the memory
        // cache, under the album id string that ImageFetcher stores it with, and is null when not
        // loaded yet.
        mNotificationHelper.buildNotification(mAlbumName, mArtistName, mTrackName, mAlbumId,
                ImageCache.getInstance(this).getBitmapFromMemCache(String.valueOf(mAlbumId)));
    }

    public void stopBackground() {
        mInBackground = false;
        // true removes the notification as well as leaving the foreground state.
        stopForeground(true);
    }

    private void notifyChange(final String what) {
        // Activities hear every change; the notification hears them only while mInBackground is
        // set.
        sendBroadcast(new Intent(what));
        if (!mInBackground) {
            return;
        }
        // With no track loaded, a META_CHANGED leaves the notification as it was.
        if (META_CHANGED.equals(what) && mAudioId != -1) {
            startBackground();
        } else if (PLAYSTATE_CHANGED.equals(what)) {
            mNotificationHelper.goToIdleState(mIsSupposedToBePlaying);
        }
    }

    /**
     * The binder interface handed out by onBind. Each call forwards to the service or reads its
     * fields directly, and next maps to a user-forced gotoNext.
     */
    private final class ServiceStub extends IApolloService.Stub {
        @Override
        public void open(final long[] list, final int position) {
            MusicService.this.open(list, position);
        }

        @Override
        public void stop() {
            MusicService.this.stop();
        }

        @Override
        public void pause() {
            MusicService.this.pause();
        }

        @Override
        public void play() {
            MusicService.this.play();
        }

        @Override
        public void prev() {
            MusicService.this.prev();
        }

        @Override
        public void next() {
            gotoNext(true);
        }

        @Override
        public boolean isPlaying() {
            return MusicService.this.isPlaying();
        }

        @Override
        public long duration() {
            return MusicService.this.duration();
        }

        @Override
        public long position() {
            return MusicService.this.position();
        }

        @Override
        public long seek(final long position) {
            return MusicService.this.seek(position);
        }

        @Override
        public String getTrackName() {
            return mTrackName;
        }

        @Override
        public String getArtistName() {
            return mArtistName;
        }

        @Override
        public String getAlbumName() {
            return mAlbumName;
        }

        @Override
        public long getAudioId() {
            return mAudioId;
        }

        @Override
        public long getAlbumId() {
            return mAlbumId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public void setShuffleMode(final int mode) {
            MusicService.this.setShuffleMode(mode);
        }

        @Override
        public int getShuffleMode() {
            return mShuffleMode;
        }

        @Override
        public void setRepeatMode(final int mode) {
            MusicService.this.setRepeatMode(mode);
        }

        @Override
        public int getRepeatMode() {
            return mRepeatMode;
        }

        @Override
        public void toggleFavorite() {
            if (mAudioId != -1) {
                // Favorites are keyed by the MediaStore audio id; the call is ignored when no
                // track is loaded.
                PreferenceUtils.getInstace(MusicService.this).toggleFavorite(mAudioId);
            }
        }

        @Override
        public boolean isFavorite() {
            return mAudioId != -1 && PreferenceUtils.getInstace(MusicService.this).isFavorite(mAudioId);
        }

        @Override
        public void startBackground() {
            MusicService.this.startBackground();
        }

        @Override
        public void stopBackground() {
            MusicService.this.stopBackground();
        }
    }
}
