/*
 * Checks the lyrics screen for the playing track. Each test copies an MP3 into external storage
 * with songOnDevice, registers it in the media store and plays it with play, then opens Lyrics
 * from the menu with openLyrics and compares the text shown. Found lyrics are also read back from
 * the file's LYRICS tag. One test turns the network off so that only the tag can answer, and
 * another leaves the screen while the lookup runs. The helpers must run in order, songOnDevice
 * then play then openLyrics, because the lyrics belong to whatever track is current.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.MusicUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.Host;
import standin.MediaStoreStandIn;

/**
 * The lyrics of the current track, from the file's tag, else from the lyrics site, saved
 * to the tag when found.
 */
public class LyricsTest extends AppTest {
    /**
     * Expected text for song 1001. It is compared with equals both on screen and in the tag, so
     * every line break must match exactly.
     */
    private static final String LOVELIGHT_LYRICS = "Paper lanterns over the avenue\n"
            + "every window keeps a light for you\nwalk me home the long way round\n"
            + "where the lovelight settles down";

    @Test
    public void lyricsOfThePlayingSongComeFromTheSiteAndAreSavedToItsTag() throws Exception {
        File mp3 = songOnDevice("1001", "Lovelight Avenue");
        co home = startHome().get();
        play(mp3, "Lovelight Avenue");

        assertEquals(LOVELIGHT_LYRICS, openLyrics(home));
        // The tag may be written after the text appears, so Await.until polls it instead of
        // reading it once.
        Await.until(() -> LOVELIGHT_LYRICS.equals(tagLyrics(mp3)));
    }

    @Test
    public void withoutNetworkTheTagIsShownElseTheUserIsAskedToConnect() throws Exception {
        File tagged = songOnDevice("1001", "Lovelight Avenue");
        // Gives the first file the tag text "Our own words" before the app starts, so it has
        // lyrics without any network; the second file stays untagged.
        AudioFile audio = AudioFileIO.read(tagged);
        audio.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, "Our own words");
        audio.commit();
        File untagged = songOnDevice("1002", "Velvet Rain");
        co home = startHome().get();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection, so the
        // untagged song cannot be looked up.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        play(tagged, "Lovelight Avenue");
        assertEquals("Our own words", openLyrics(home));

        play(untagged, "Velvet Rain");
        // With no tag and no network, the expected text is try_fetch_lyrics formatted with the
        // title.
        assertEquals(mApp.getString(R.string.try_fetch_lyrics, "Velvet Rain"), openLyrics(home));
    }

    @Test
    public void aSongWithNoLyricsAnywhereShowsNoLyrics() throws Exception {
        File mp3 = songOnDevice("1002", "Velvet Rain");
        co home = startHome().get();
        play(mp3, "Velvet Rain");

        // Song 1002 has no tag and the lookup finds nothing, so the expected text is no_lyrics
        // formatted with the title.
        assertEquals(mApp.getString(R.string.no_lyrics, "Velvet Rain"), openLyrics(home));
    }

    @Test
    public void leavingTheLyricsWhileTheyLoadIsHarmless() throws Exception {
        File mp3 = songOnDevice("1001", "Lovelight Avenue");
        co home = startHome().get();
        play(mp3, "Lovelight Avenue");

        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_lyrics));
        // The text view is captured before the back stack is popped, so the test can still watch
        // it after its fragment has left the screen.
        TextView lyrics = (TextView) home.getSupportFragmentManager().findFragmentById(R.id.fz).getView()
                .findViewById(R.id.gg);
        assertTrue(home.getSupportFragmentManager().popBackStackImmediate());
        // The lookup ends on the left view, without a crash on its thread or the main one.
        Await.until(() -> lyrics.getText().length() > 0);
    }

    /** The stand-in site's MP3 of a catalogue song, stored on the device's external storage. */
    private static File songOnDevice(String id, String title) throws Exception {
        // Files land under Music/ named by title, for example "Music/Velvet Rain.mp3". mkdirs
        // creates the folder on first use, and its false result when the folder already exists is
        // ignored.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        file.getParentFile().mkdirs();
        // Downloads the whole MP3 for the id and writes it at once; try-with-resources closes the
        // stream even if the write throws.
        try (InputStream in = new URL("http://stream.gs-cdn.net/stream/" + id + ".mp3").openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    private void play(File mp3, String title) {
        // addSong returns the media store id that playAll needs. Duration Host.AUDIO_MS, the
        // artist, the album and the year are the same for every song here.
        long id = MediaStoreStandIn.addSong(mApp, mp3.getPath(), title, "Clover Hart", "Paper Lanterns",
                Host.AUDIO_MS, 2011);
        MusicUtils.playAll(mApp, new long[] { id }, 0, false);
        // Checking the track name proves playback has switched to this song before lyrics are
        // requested for it.
        assertEquals(title, MusicUtils.getTrackName());
    }

    /** Picks Lyrics from the menu and returns the text shown once the lookup is done. */
    private static String openLyrics(co home) {
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_lyrics));
        View lyrics = home.getSupportFragmentManager().findFragmentById(R.id.fz).getView();
        // Returns only once the view under R.id.eg is hidden, which this helper treats as the end
        // of the lookup.
        Await.until(() -> lyrics.findViewById(R.id.eg).getVisibility() == View.GONE);
        return ((TextView) lyrics.findViewById(R.id.gg)).getText().toString();
    }

    private static String tagLyrics(File mp3) {
        try {
            // Any read failure is rethrown as an AssertionError, so callers such as the polling
            // lambda need no checked exception handling.
            return AudioFileIO.read(mp3).getTag().getFirst(FieldKey.LYRICS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
