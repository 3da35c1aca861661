/*
 * Drives the download flow end to end under Robolectric. A search through SearchFragment against
 * the SiteServer sites is followed by clicks on result rows, the DownloadController's progress
 * events, the file written under external storage, and the Downloads and Library lists. Songs sit
 * on a list by status: 1, 4 and -1 on Downloads, and 2 and 3 in the Library.
 * ShadowPausedAsyncTask.overrideExecutor holds or drops a download task to freeze it part way.
 * Await.until idles the main looper while real threads work, and calling the Application's
 * onCreate again rereads the store as a restart would.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotra.prodownload.adapters.DownloadAdapter;
import com.pelnotra.prodownload.adapters.PagerAdapter;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.controller.DownloadController;
import com.pelnotra.prodownload.model.EmpWorldSongEntity;
import com.pelnotra.prodownload.model.GoearJsonSongEntity;
import com.pelnotra.prodownload.model.GoearSongEntity;
import com.pelnotra.prodownload.model.GrooveSongEntity;
import com.pelnotra.prodownload.model.IyynJsonSongEntity;
import com.pelnotra.prodownload.model.JamendoJsonSongEntity;
import com.pelnotra.prodownload.model.KogouJsonSongEntity;
import com.pelnotra.prodownload.model.OlimpzSongEntity;
import com.pelnotra.prodownload.model.PleerJsonSongEntity;
import com.pelnotra.prodownload.model.PoiskSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.provider.DataManager;
import com.pelnotra.prodownload.provider.MusicTable;
import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.ui.fragments.AlbumFragment;
import com.pelnotra.prodownload.ui.fragments.ArtistFragment;
import com.pelnotra.prodownload.ui.fragments.SearchFragment;
import com.pelnotra.prodownload.ui.fragments.SongFragment;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.MediaStoreStandIn;
import standin.SiteServer;

/**
 * Downloading a search result, the Downloads page and the Library page.
 */
public class DownloadTest extends AppTest {
    /**
     * Pager positions of the three pages the helpers read.
     */
    private static final int SEARCH = 0, DOWNLOADS = 1, LIBRARY = 2;

    /**
     * Set by each test before any helper runs, since every helper reads the activity from it.
     */
    private ActivityController<co> mHome;

    @Test
    public void downloadButtonSavesTheSongShowsItsProgressThenListsItInTheLibrary() throws Exception {
        mHome = startHome();
        search(0, "love orbit");
        SongEntity song = ControllerFactory.getMusicController().getAllSongs().get(0);
        List<Integer> progress = new ArrayList<>();
        // On each progress event the observer reads the bar in the first Downloads row, recording
        // -1 when the bar is hidden.
        dc().addObserver((observable, event) -> {
            if (event.getCommand() == Command.UPDATE_DOWNLOAD_PROGRESS) {
                ProgressBar bar = (ProgressBar) list(DOWNLOADS).getChildAt(0).findViewById(R.id.hh);
                progress.add(bar.getVisibility() == View.VISIBLE ? bar.getProgress() : -1);
            }
        });

        // The download starts once its row is laid out, so that each progress has a bar to show.
        List<Runnable> held = new ArrayList<>();
        // Tasks go into held instead of running, so the Downloads row exists before the download
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        assertEquals("Added to downloads: Love in Low Orbit", ShadowToast.getTextOfLatestToast());
        row(DOWNLOADS, 0);
        new Thread(held.get(0)).start();
        // A positive Android id means the finished file was added to the media store.
        Await.until(() -> song.getAndroidId() > 0);

        // Progress must start above zero, rise strictly on each event and end at 100, for example
        // 12, 40, 77, 100.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(0) > 0);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The title Love in Low Orbit is saved as Love_in_Low_Orbit.mp3, with its spaces turned
        // into underscores.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/Love_in_Low_Orbit.mp3");
        // served() fetches the URL again, so the file is compared byte for byte with what the site
        // sends.
        assertArrayEquals(served(song), Files.readAllBytes(file.toPath()));
        assertEquals(List.of(), titles(DOWNLOADS));
        assertEquals(List.of("Love in Low Orbit"), titles(LIBRARY));
        assertEquals(mediaId(file), song.getAndroidId());
    }

    @Test
    public void downloadsPageRetriesAFailureDeletesCancelsAllAndArchives() throws Exception {
        mHome = startHome();
        search(0, "love");
        List<SongEntity> results = ControllerFactory.getMusicController().getAllSongs();

        // The sites are away: the row says so and offers retry; retry once they are back.
        SiteServer.stop();
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        Await.until(() -> row(DOWNLOADS, 0).findViewById(R.id.hj).getVisibility() == View.VISIBLE);
        View failed = row(DOWNLOADS, 0);
        assertEquals("Download failed", ((TextView) failed.findViewById(R.id.gx)).getText().toString());
        // The ProgressBar R.id.hh is hidden on a failed row.
        assertEquals(View.GONE, failed.findViewById(R.id.hh).getVisibility());
        SiteServer.start();
        // Clicking R.id.hj once the sites are back runs the download again, and it ends in the
        // Library.
        failed.findViewById(R.id.hj).performClick();
        Await.until(() -> titles(LIBRARY).size() == 1);
        assertEquals(List.of(), titles(DOWNLOADS));
        assertArrayEquals(served(results.get(0)), Files.readAllBytes(new File(results.get(0).getLocalPath()).toPath()));

        // Two downloads held on their way (a slow network): delete one, then cancel all.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        row(SEARCH, 1).findViewById(R.id.gw).performClick();
        row(SEARCH, 2).findViewById(R.id.gw).performClick();
        // Newest first: result 2 sits above result 1.
        assertEquals(List.of(results.get(2).getTitle(), results.get(1).getTitle()), titles(DOWNLOADS));
        assertEquals(View.VISIBLE, row(DOWNLOADS, 0).findViewById(R.id.hh).getVisibility());
        // The R.id.hf click removes result 2's row, after which the same result can be added
        // again.
        row(DOWNLOADS, 0).findViewById(R.id.hf).performClick();
        assertEquals(List.of(results.get(1).getTitle()), titles(DOWNLOADS));
        row(SEARCH, 2).findViewById(R.id.gw).performClick();
        assertEquals("Added to downloads: " + results.get(2).getTitle(), ShadowToast.getTextOfLatestToast());
        assertEquals(2, titles(DOWNLOADS).size());

        ((ViewPager) mHome.get().findViewById(R.id.ey)).setCurrentItem(DOWNLOADS);
        // The menu is rebuilt for the Downloads page before R.id.menu_cancel is clicked.
        mHome.get().invalidateOptionsMenu();
        shadowOf(mHome.get()).clickMenuItem(R.id.menu_cancel);
        assertEquals(List.of(), titles(DOWNLOADS));
        // Cancelling all empties Downloads but leaves the finished song in the Library.
        assertEquals(List.of(results.get(0).getTitle()), titles(LIBRARY));

        // The ok button shows on finished (2) rows only, which the page never lists (they are in
        // the Library): a row made for one archives it (3), and it stays in the Library.
        DownloadAdapter adapter = new DownloadAdapter(mHome.get());
        // getLibraryList(0, 1) yields the one library song, result 0, whose status is 2.
        adapter.setSongs(dc().getLibraryList(0, 1));
        View finished = adapter.getView(0, null, list(DOWNLOADS));
        assertEquals(View.GONE, finished.findViewById(R.id.hf).getVisibility());
        finished.findViewById(R.id.hz).performClick();
        // The R.id.hz click sets status 3 on the song itself.
        assertEquals(3, results.get(0).getStatus());
        assertEquals(List.of(), titles(DOWNLOADS));
        assertEquals(List.of(results.get(0).getTitle()), titles(LIBRARY));
    }

    @Test
    public void libraryRowPlaysTheDownloadsFromThereItsMenuDeletesOrClearsAndItSurvivesARestart() throws Exception {
        mHome = startHome();
        search(0, "love");
        List<SongEntity> results = ControllerFactory.getMusicController().getAllSongs();
        SongEntity a = results.get(0), b = results.get(1);
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        Await.until(() -> a.getAndroidId() > 0);
        row(SEARCH, 1).findViewById(R.id.gw).performClick();
        Await.until(() -> b.getAndroidId() > 0);
        // Each download finishes before the next one starts, and the Library lists newest first,
        // so b is above a.
        assertEquals(List.of(b.getTitle(), a.getTitle()), titles(LIBRARY));

        // Row 1 is a; playing it sets the current audio id to a's media id.
        tapLibraryRow(1);
        assertEquals(a.getAndroidId(), MusicUtils.getCurrentAudioId());
        tapLibraryRow(0);
        assertEquals(b.getLocalPath(), MusicUtils.getFilePath());
        assertTrue(MusicUtils.isPlaying());
        // next() moves from b to a, the row below it.
        MusicUtils.mService.next();
        assertEquals(a.getLocalPath(), MusicUtils.getFilePath());

        libraryMenu(0, "Delete");
        assertEquals(List.of(a.getTitle()), titles(LIBRARY));
        assertFalse(new File(b.getLocalPath()).exists());
        // Delete removes the row, the file and its media store entry, so mediaId gives -1.
        assertEquals(-1, mediaId(new File(b.getLocalPath())));

        // After a restart the store still holds a's row, and tapping it still plays a.
        restart();
        assertEquals(List.of(a.getTitle()), titles(LIBRARY));
        tapLibraryRow(0);
        assertEquals(a.getAndroidId(), MusicUtils.getCurrentAudioId());

        libraryMenu(0, "Clear library");
        assertEquals(List.of(), titles(LIBRARY));
        // Clearing the library also holds across a restart.
        restart();
        assertEquals(List.of(), titles(LIBRARY));
    }

    @Test
    public void aFinishedDownloadShowsOnTheDevicePagesAtOnceAndItsDeleteTakesItOff() throws Exception {
        // One song is on the device before start, so each device page begins with one row.
        MediaStoreStandIn.addSong(mApp, "/sdcard/Music/a.mp3", "Amber Road", "Cedar Lane", "North", 200000, 2001);
        mHome = startHome();
        co home = mHome.get();
        search(0, "love orbit");
        SongEntity song = ControllerFactory.getMusicController().getAllSongs().get(0);
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        Await.until(() -> song.getAndroidId() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        SongFragment songs = DeviceMusicTest.page(home, SongFragment.class);
        // The download's artist Marisol Vey and album Quiet Engines appear beside the existing
        // ones in A to Z order.
        assertEquals(List.of("Amber Road", "Love in Low Orbit"), DeviceMusicTest.rows(songs));
        assertEquals(List.of("Cedar Lane", "Marisol Vey"),
                DeviceMusicTest.rows(DeviceMusicTest.page(home, ArtistFragment.class)));
        assertEquals(List.of("North", "Quiet Engines"),
                DeviceMusicTest.rows(DeviceMusicTest.page(home, AlbumFragment.class)));

        libraryMenu(0, "Delete");
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the row from the Library also takes the song off the device song page.
        assertEquals(List.of("Amber Road"), DeviceMusicTest.rows(songs));
    }

    @Test
    public void theClosedHomeScreensPagesAreToldNothingMore() throws Exception {
        mHome = startHome();
        // Lists of the first activity, kept to check that they get no rows after it is destroyed.
        ListView oldDownloads = list(DOWNLOADS), oldLibrary = list(LIBRARY);
        mHome.pause().stop().destroy();
        mHome = startHome();
        search(0, "love orbit");
        SongEntity song = ControllerFactory.getMusicController().getAllSongs().get(0);
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        assertEquals(List.of("Love in Low Orbit"), titles(DOWNLOADS));
        // The destroyed activity's Downloads list stays at zero rows even though a download was
        // added.
        assertEquals(0, oldDownloads.getAdapter().getCount());
        // Passing null lets later tasks run normally again before the held task runs on its own
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        new Thread(held.get(0)).start();
        Await.until(() -> song.getAndroidId() > 0);
        assertEquals(List.of("Love in Low Orbit"), titles(LIBRARY));
        assertEquals(0, oldLibrary.getAdapter().getCount());
    }

    @Test
    public void aCancelledDownloadFetchesNoMoreOfTheSong() throws Exception {
        mHome = startHome();
        search(0, "love orbit");
        SongEntity song = ControllerFactory.getMusicController().getAllSongs().get(0);
        // A long song on a slow network: the first part comes, the rest once the download is cancelled.
        CountDownLatch cancelled = new CountDownLatch(1), ended = new CountDownLatch(1);
        AtomicBoolean whole = new AtomicBoolean();
        SiteServer.stop();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 0);
        slow.createContext(new URL(song.getStreamUrl()).getPath(), exchange -> {
            byte[] part = new byte[1 << 20];
            exchange.sendResponseHeaders(200, 64L * part.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(part);
                cancelled.await();
                for (int i = 1; i < 64; i++) {
                    body.write(part);
                }
                whole.set(true);
            } catch (IOException | InterruptedException e) {
                // The download hung up.
            }
            ended.countDown();
        });
        slow.start();
        try {
            row(SEARCH, 0).findViewById(R.id.gw).performClick();
            // Progress above zero means part of the first MiB has been read.
            Await.until(() -> dc().getDownloadList(0, 1).get(0).getProgress() > 0);
            row(DOWNLOADS, 0).findViewById(R.id.hf).performClick();
            assertEquals(List.of(), titles(DOWNLOADS));
            cancelled.countDown();
            assertTrue(ended.await(15, TimeUnit.SECONDS));
            // Once the latch is released, the handler tries to write the remaining 63 parts to a
            // connection that has been hung up, so whole stays false.
            assertFalse(whole.get());
        } finally {
            // Releases the latch and restores SiteServer even when an assertion fails, so later
            // tests find the sites back.
            cancelled.countDown();
            slow.stop(0);
            SiteServer.start();
        }
    }

    // ---- the rules downloads and the library rest on ----

    @Test
    public void fileNameReplacesOtherCharactersAndNumbersATakenName() throws Exception {
        // The download folder is the relative Songs/Mine, which ends up under external storage.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(Preferences.KEY_DOWNLOAD_FOLDER, "Songs/Mine").commit();
        File folder = new File(Environment.getExternalStorageDirectory(), "Songs/Mine");
        mHome = startHome();
        search(4, "beloved harbor");
        SongEntity first = ControllerFactory.getMusicController().getAllSongs().get(0);
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        Await.until(() -> first.getStatus() == 2);
        assertEquals("Wren Taylor - Beloved Harbor", first.getTitle());
        // The title Wren Taylor - Beloved Harbor becomes Wren_Taylor_Beloved_Harbor.mp3; the
        // spaced hyphen turns into a single underscore.
        assertEquals(new File(folder, "Wren_Taylor_Beloved_Harbor.mp3").getPath(), first.getLocalPath());

        // Another site's song of the same title, with that name and the next one taken.
        File taken = new File(folder, "Wren_Taylor_Beloved_Harbor0.mp3");
        Files.write(taken.toPath(), new byte[0]);
        search(5, "beloved harbor");
        SongEntity second = ControllerFactory.getMusicController().getAllSongs().get(0);
        row(SEARCH, 0).findViewById(R.id.gw).performClick();
        Await.until(() -> second.getStatus() == 2);
        assertEquals(first.getTitle(), second.getTitle());
        // With the plain name and the 0 name both taken, the second download gets the suffix 1.
        assertEquals(new File(folder, "Wren_Taylor_Beloved_Harbor1.mp3").getPath(), second.getLocalPath());
        assertArrayEquals(served(second), Files.readAllBytes(new File(second.getLocalPath()).toPath()));
        assertArrayEquals(served(first), Files.readAllBytes(new File(first.getLocalPath()).toPath()));
        // The empty file already on disk is left untouched.
        assertEquals(0, taken.length());
    }

    @Test
    public void statusPicksThePageAndPagesCountOnlyTheirOwnRows() throws Exception {
        // Statuses 2 (finished) and 3 (archived) are the Library's; 1, 4 and -1 the Downloads page's.
        int[] statuses = { 2, 4, 3, -1, 1 };
        List<String> library = new ArrayList<>(), downloads = new ArrayList<>();
        List<Long> libraryIds = new ArrayList<>();
        // Sixty songs cycle through the five statuses, twelve each, so 24 belong to the Library
        // and 36 to Downloads. Inserting at index 0 builds the expected lists newest first.
        for (int i = 0; i < 60; i++) {
            SongEntity song = new GoearSongEntity(new JSONObject().put("title", "s" + i).put("remoteId", "r" + i)
                    .put("androidId", 100 + i));
            song.setStatus(statuses[i % 5]);
            table().addNewSong(song);
            if (statuses[i % 5] == 2 || statuses[i % 5] == 3) {
                library.add(0, "s" + i);
                libraryIds.add(0, 100L + i);
            } else {
                downloads.add(0, "s" + i);
            }
        }
        mHome = startHome();
        // Each page lists its own rows newest first, 20 at a time.
        assertEquals(library, pagedTitles(LIBRARY));
        assertEquals(downloads, pagedTitles(DOWNLOADS));
        // Media ids come back in the same newest-first order as the titles.
        long[] ids = dc().getLibraryIds();
        for (int i = 0; i < ids.length; i++) {
            assertEquals((long) libraryIds.get(i), ids[i]);
        }
        assertEquals(library.size(), ids.length);
        dc().clearLibrary();
        assertEquals(0, dc().getLibraryCount());
        // clearLibrary leaves the 36 Downloads rows in place.
        assertEquals(downloads.size(), dc().getDownloadCount());
    }

    @Test
    public void storeBringsBackTheSongsOfEverySiteAfterARestart() throws Exception {
        Class<?>[] sites = { GoearSongEntity.class, GoearJsonSongEntity.class, PleerJsonSongEntity.class,
                IyynJsonSongEntity.class, JamendoJsonSongEntity.class, KogouJsonSongEntity.class,
                OlimpzSongEntity.class, PoiskSongEntity.class, EmpWorldSongEntity.class, GrooveSongEntity.class };
        List<SongEntity> stored = new ArrayList<>();
        for (int i = 0; i < sites.length; i++) {
            SongEntity song = (SongEntity) sites[i].getConstructor(JSONObject.class).newInstance(new JSONObject()
                    .put("title", sites[i].getSimpleName()).put("remoteId", "r" + i)
                    .put("localPath", "/music/" + i + ".mp3").put("androidId", 70 + i));
            // The first song is unfinished (status 1) and the other nine are finished (2).
            song.setStatus(i == 0 ? 1 : 2);
            stored.add(table().addNewSong(song));
        }
        // onCreate rereads the store, which is written to .mp3downloader/db.json under external
        // storage.
        mApp.onCreate();
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".mp3downloader/db.json").isFile());
        for (SongEntity song : stored) {
            SongEntity back = table().getOneSong(song.getId());
            // Each row comes back as its own site's entity class, not a common type.
            assertEquals(song.getClass(), back.getClass());
            assertEquals(song.getTitle(), back.getTitle());
            assertEquals(song.getRemoteId(), back.getRemoteId());
            assertEquals(song.getLocalPath(), back.getLocalPath());
            assertEquals(song.getStatus(), back.getStatus());
            assertEquals(song.getAndroidId(), back.getAndroidId());
        }
        // The download the stop cut off is offered again; ids go on from where they were.
        mHome = startHome();
        assertEquals(List.of("GoearSongEntity"), titles(DOWNLOADS));
        // The unfinished GoearSongEntity is the only Downloads row, and it shows R.id.hj.
        assertEquals(View.VISIBLE, row(DOWNLOADS, 0).findViewById(R.id.hj).getVisibility());
        // The next id is ten past the first stored id, so ids continue after the ten stored rows.
        assertEquals(sites.length, table().addNewSong(new GoearSongEntity(new JSONObject())).getId()
                - stored.get(0).getId());
    }

    // ---- helpers ----

    private MusicTable table() {
        return (MusicTable) DataManager.getInstance().getTable(MusicTable.TABLE_NAME);
    }

    /** The titles of all the page's songs, scrolling to its end until no more are loaded. */
    private List<String> pagedTitles(int page) {
        ListView list = list(page);
        int count;
        do {
            count = list.getAdapter().getCount();
            // Selecting the last row makes the list load more; the loop stops on a pass that adds
            // no rows.
            list.setSelection(count - 1);
            Await.until(() -> !list.isLayoutRequested());
        } while (list.getAdapter().getCount() != count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(((SongEntity) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private void tapLibraryRow(int position) {
        ListView list = list(LIBRARY);
        // Passing the row view goes through the list's item click listener, as a tap would.
        list.performItemClick(row(LIBRARY, position), position, 0);
    }

    /** Opens the row's menu and picks the item. */
    private void libraryMenu(int position, String item) {
        // The R.id.hm click opens a dialog whose items are matched by their label, and each match
        // is clicked.
        row(LIBRARY, position).findViewById(R.id.hm).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** The app starts again: its store is read anew and the home screen comes up. */
    private void restart() {
        // The old activity is destroyed before onCreate rereads the store, then a new one starts.
        mHome.pause().stop().destroy();
        mApp.onCreate();
        mHome = startHome();
    }

    private DownloadController dc() {
        return ControllerFactory.getDownloadController();
    }

    private ListView list(int page) {
        ViewPager pager = (ViewPager) mHome.get().findViewById(R.id.ey);
        return (ListView) ((PagerAdapter) pager.getAdapter()).getFragment(page).getView().findViewById(R.id.hs);
    }

    /** The row the page shows at the position, once the list is laid out. */
    private View row(int page, int position) {
        ListView list = list(page);
        // Rows appear only after adapter data reaches the main looper, so this waits until layout
        // has run and enough children exist.
        Await.until(() -> !list.isLayoutRequested() && list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** The titles of the song rows the page shows. */
    private List<String> titles(int page) {
        ListView list = list(page);
        Await.until(() -> !list.isLayoutRequested());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child views without an R.id.hr view are skipped and not counted as songs.
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.hr);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private void search(int engine, String keyword) {
        ViewPager pager = (ViewPager) mHome.get().findViewById(R.id.ey);
        ((SearchFragment) ((PagerAdapter) pager.getAdapter()).getFragment(SEARCH)).search(engine, keyword);
        // Waits until the music controller holds at least one result.
        Await.until(() -> !ControllerFactory.getMusicController().getAllSongs().isEmpty());
    }

    private static byte[] served(SongEntity song) throws Exception {
        try (InputStream in = new URL(song.getStreamUrl()).openStream()) {
            return in.readAllBytes();
        }
    }

    private long mediaId(File file) {
        try (Cursor c = mApp.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
                new String[] { file.getAbsolutePath() }, null)) {
            // Returns -1 when no media store row has that path.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
