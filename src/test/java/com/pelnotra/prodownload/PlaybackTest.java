/*
 * Checks playback through the service, the screens and the notification. library() seeds three
 * songs into both the media store and the app's music table. Each test then drives play, next,
 * previous, pause, seek, repeat and shuffle through views, the foreground notification's buttons
 * or the service's binder. The main looper is idled or advanced after steps, so queued UI updates
 * and track completion run before the assertions. mApp and mService are inherited from AppTest and
 * are shared by all helpers.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnotra.prodownload.model.IyynJsonSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.provider.DataManager;
import com.pelnotra.prodownload.provider.MusicTable;
import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.MusicUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import standin.Host;
import standin.MediaStoreStandIn;

public class PlaybackTest extends AppTest {

    /** Three downloaded songs on the device and in the library, which lists them newest first. */
    private long[] library() {
        // Each song goes into the media store for playback and into the music table marked
        // downloaded. setAndroidId ties the table row to the id that addSong returned.
        MusicTable table = (MusicTable) DataManager.getInstance().getTable(MusicTable.TABLE_NAME);
        long[] ids = new long[3];
        // Titles run "Song 1" to "Song 3" and paths 0.mp3 to 2.mp3, so ids[i] belongs to "Song
        // i+1".
        for (int i = 0; i < 3; i++) {
            String title = "Song " + (i + 1);
            ids[i] = MediaStoreStandIn.addSong(mApp, "/sdcard/Music/" + i + ".mp3", title, "Artist", "Album",
                    Host.AUDIO_MS, 2020);
            SongEntity song = new IyynJsonSongEntity(SongEntity.TYPE_REMOTE, title, "Artist",
                    "http://www.iyyn.com/music/" + i + ".mp3", "128", "0:03");
            song.setStatus(SongEntity.STATUS_DOWNLOADED);
            song.setAndroidId(ids[i]);
            table.addNewSong(song);
        }
        return ids;
    }

    private static String text(co home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void aLibraryRowPlaysTheDownloadsFromThereThenNextPauseAndSeek() throws Exception {
        library();
        co home = startHome().get();
        ListView list = (ListView) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.pelnotra.prodownload.ui.fragments.LibraryFragment).findFirst().get()
                .getView().findViewById(R.id.hs);

        // With the newest shown first, position 1 is "Song 2"; next then reaches "Song 1",
        // following the list's order.
        list.performItemClick(null, 1, 0);
        // Runs the queued main-thread work so the title view is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song 2", text(home, R.id.eq));
        assertTrue(MusicUtils.isPlaying());

        MusicUtils.mService.next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song 1", text(home, R.id.eq));

        home.findViewById(R.id.gk).performClick();
        assertFalse(MusicUtils.isPlaying());

        SeekBar bar = (SeekBar) home.findViewById(R.id.gy);
        bar.setProgress(50);
        // Sends a release touch after setting progress, as the end of a user's drag would.
        // Progress 50 is expected to land at half of Host.AUDIO_MS.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Host.AUDIO_MS / 2, MusicUtils.position());
    }

    @Test
    public void theNotificationsButtonsReachTheServiceWhileTheAppIsAway() throws Exception {
        library();
        ActivityController<co> home = startHome();
        MusicUtils.playAllDownloadedSongs(home.get(), 0, false);
        // A task whose top activity belongs to another package, set before pause, is the setup
        // under which the foreground notification is expected.
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.example.launcher", "Launcher");
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(launcher));
        home.pause();

        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertNotNull(notification);
        View buttons = notification.contentView.apply(mApp, new FrameLayout(mApp));
        // Clears earlier starts so getNextStartedService returns only the intent from the button
        // click.
        shadowOf(mApp).clearStartedServices();
        buttons.findViewById(R.id.gp_next).performClick();
        Intent next = shadowOf(mApp).getNextStartedService();
        // The shadow only records the start, so the test hands each intent to onStartCommand
        // itself, with start ids 1, 2 and 3.
        mService.onStartCommand(next, 0, 1);
        assertEquals("Song 2", MusicUtils.getTrackName());

        // The same button toggles: the first press pauses and shows the play picture, the second
        // resumes and shows the pause picture.
        buttons.findViewById(R.id.gp_play).performClick();
        mService.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 2);
        assertFalse(MusicUtils.isPlaying());
        assertEquals(R.drawable.btn_playback_play, playPicture());
        buttons.findViewById(R.id.gp_play).performClick();
        mService.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 3);
        assertTrue(MusicUtils.isPlaying());
        assertEquals(R.drawable.btn_playback_pause, playPicture());

        home.resume();
        // Once the activity resumes, no foreground notification is expected any more.
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void aPreviewPlaysOnAfterItsScreenHasGoneWhichNoLongerShowsItsProgress() {
        ActivityController<co> home = startHome();
        // The preview starts asynchronously from its URL, hence the wait on isPlaying.
        home.get().play(new IyynJsonSongEntity(SongEntity.TYPE_REMOTE, "Lovelight Avenue", "Clover Hart",
                "http://www.iyyn.com/music/1001.mp3", "128", "3:25"));
        Await.until(MusicUtils::isPlaying);
        TextView position = (TextView) home.get().findViewById(R.id.gz);
        // The view is kept past destroy. Idling 2000 ms afterwards shows playback goes on while
        // that screen's position text stays as it was.
        home.pause().stop().destroy();
        String shown = position.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(MusicUtils.isPlaying());
        assertEquals(shown, position.getText().toString());
    }

    /** The picture the notification's play/pause button shows, small and expanded alike. */
    private int playPicture() {
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        View small = notification.contentView.apply(mApp, new FrameLayout(mApp));
        // Both layouts are inflated and compared, so a change that updates only one of them fails.
        View expanded = notification.bigContentView.apply(mApp, new FrameLayout(mApp));
        // getCreatedFromResId gives the drawable's resource id, which the callers compare with
        // R.drawable constants.
        int picture = shadowOf(((ImageView) small.findViewById(R.id.gp_play)).getDrawable()).getCreatedFromResId();
        assertEquals(picture, shadowOf(((ImageView) expanded.findViewById(R.id.notification_expanded_base_play))
                .getDrawable()).getCreatedFromResId());
        return picture;
    }

    @Test
    public void theQueueEndsRepeatsShufflesAndPassesOverWhatCannotBeOpened() throws Exception {
        long[] ids = library();
        // The binder from onBind is called directly as IApolloService, without any activity in
        // between.
        IApolloService service = (IApolloService) mService.onBind(null);

        // The end of the queue stops playing, unless all repeats
        service.open(ids, 2);
        // Advancing by the track length plus 100 ms lets the last track, index 2, finish; with no
        // repeat the service stops on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.AUDIO_MS + 100));
        assertFalse(service.isPlaying());
        assertEquals(ids[2], service.getAudioId());
        service.setRepeatMode(MusicService.REPEAT_ALL);
        // Under REPEAT_ALL, next from index 2 wraps around to index 0.
        service.next();
        assertEquals(ids[0], service.getAudioId());

        // Previous at the start goes round with repeat all, else restarts the first
        service.prev();
        assertEquals(ids[2], service.getAudioId());
        service.setRepeatMode(MusicService.REPEAT_NONE);
        service.open(ids, 0);
        // Under REPEAT_NONE, prev at index 0 stays on ids[0].
        service.prev();
        assertEquals(ids[0], service.getAudioId());

        // Repeat current plays the track again when it ends
        service.setRepeatMode(MusicService.REPEAT_CURRENT);
        // Another full length plus margin; under REPEAT_CURRENT, ids[0] starts again and keeps
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.AUDIO_MS + 100));
        assertEquals(ids[0], service.getAudioId());
        assertTrue(service.isPlaying());

        // Shuffle picks another track
        service.setShuffleMode(MusicService.SHUFFLE_NORMAL);
        service.next();
        // Only a change of track is asserted, since shuffle's choice among the other two is not
        // fixed.
        assertNotEquals(ids[0], service.getAudioId());

        // An id the media store does not know is passed over
        service.open(new long[] { 999, ids[1] }, 0);
        assertEquals(ids[1], service.getAudioId());
        assertTrue(service.isPlaying());
    }
}
