/*
 * Fills the device media store with songs, starts the activity through startHome and checks the
 * music pages reached through the ViewPager at R.id.ey. It covers their rows, each sort order,
 * playback from a row or menu item, favourites, ProfileActivity for an album, grid versus list
 * view, and an empty device. The helpers find an attached fragment by exact class, take its root's
 * first child as the list, and read column 1 of each row's cursor. menu() moves the pager to a
 * page, clicks a menu item and idles the looper before anything is asserted.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.pelnotra.prodownload.ui.activities.ProfileActivity;
import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.ui.fragments.AlbumFragment;
import com.pelnotra.prodownload.ui.fragments.ArtistFragment;
import com.pelnotra.prodownload.ui.fragments.FavoriteFragment;
import com.pelnotra.prodownload.ui.fragments.SongFragment;
import com.pelnotra.prodownload.ui.fragments.phone.MusicBrowserPhoneFragment;
import com.pelnotra.prodownload.utils.MusicUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaStoreStandIn;

public class DeviceMusicTest extends AppTest {

    /** Five songs over three artists and three albums. */
    private void device() {
        // The data is chosen so that each sort order puts a different row first: durations run
        // from 150000 to 240000, years from 1999 to 2010, and Cedar Lane and North hold three
        // songs each.
        song("Amber Road", "Cedar Lane", "North", 200000, 2001);
        song("Blue Hour", "Cedar Lane", "North", 180000, 2001);
        song("Cold Spring", "Cedar Lane", "North", 240000, 2001);
        song("Dune Song", "Basil Moor", "East", 150000, 2010);
        song("Echo Park", "Alder Fox", "West", 210000, 1999);
    }

    private long song(String title, String artist, String album, long duration, int year) {
        return MediaStoreStandIn.addSong(mApp, "/sdcard/Music/" + title + ".mp3", title, artist, album, duration, year);
    }

    /**
     * Matches the exact class, not subclasses, and fails rather than returning null when no such
     * fragment is attached.
     */
    static <T extends Fragment> T page(co home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    static AbsListView list(Fragment page) {
        // Assumes the page's root view holds its list as child 0.
        return (AbsListView) ((ViewGroup) page.getView()).getChildAt(0);
    }

    /** The first column the page shows, row by row. */
    static List<String> rows(Fragment page) {
        AbsListView list = list(page);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads column 1 of each cursor row, which is the title, artist or album name that the
            // assertions below compare.
            rows.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
        }
        return rows;
    }

    private static void menu(co home, int page, int item) {
        ((ViewPager) home.findViewById(R.id.ey)).setCurrentItem(page);
        shadowOf(home).clickMenuItem(item);
        // Idling the main looper after the click lets work posted by the handler finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDevicePagesListPlayAndOpenTheAlbumProfile() throws Exception {
        device();
        co home = startHome().get();
        // Both pages start A to Z, by title and by artist name.
        assertEquals(Arrays.asList("Amber Road", "Blue Hour", "Cold Spring", "Dune Song", "Echo Park"),
                rows(page(home, SongFragment.class)));
        assertEquals(Arrays.asList("Alder Fox", "Basil Moor", "Cedar Lane"), rows(page(home, ArtistFragment.class)));

        // Position 2 in that order is Cold Spring, so the click plays it.
        list(page(home, SongFragment.class)).performItemClick(null, 2, 0);
        assertEquals("Cold Spring", MusicUtils.getTrackName());
        // Page 4 is where the song items act, as eachSortOrderOfEachPage shows; play all starts
        // from the first song, Amber Road.
        menu(home, 4, R.id.menu_play_all);
        assertEquals("Amber Road", MusicUtils.getTrackName());

        AbsListView albums = list(page(home, AlbumFragment.class));
        // Albums A to Z are East, North, West, so position 1 is North.
        albums.performItemClick(null, 1, 0);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals("North", profile.getStringExtra(ProfileActivity.EXTRA_ALBUM));
        ProfileActivity album = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // The fragment at R.id.fz lists only the album's three songs, in title order.
        SongFragment albumSongs = (SongFragment) album.getSupportFragmentManager().findFragmentById(R.id.fz);
        assertEquals(Arrays.asList("Amber Road", "Blue Hour", "Cold Spring"), rows(albumSongs));
        list(albumSongs).performItemClick(null, 1, 0);
        assertEquals("Blue Hour", MusicUtils.getTrackName());

        // The bottom bar's art opens the current album too
        home.findViewById(R.id.ek).performClick();
        // Blue Hour from North is playing, so the R.id.ek click starts ProfileActivity for North.
        assertEquals("North", shadowOf(home).getNextStartedActivity().getStringExtra(ProfileActivity.EXTRA_ALBUM));
    }

    @Test
    public void theFavouriteItemTogglesTheCurrentTrackWhichTheFavouritesPageListsAndPlays() throws Exception {
        device();
        co home = startHome().get();
        // Shuffle starts some song, which one is not fixed, so the test records its name.
        menu(home, 4, R.id.menu_shuffle);
        assertTrue(MusicUtils.isPlaying());
        String favourite = MusicUtils.getTrackName();

        // A single click on page 3's favourite item marks the current track.
        menu(home, 3, R.id.menu_favorite);
        assertTrue(MusicUtils.isFavorite());
        MenuBuilder menu = new MenuBuilder(home);
        home.getSupportMenuInflater().inflate(R.menu.favorite, menu);
        // A fresh menu inflated from R.menu.favorite and passed through onPrepareOptionsMenu must
        // come out with the selected drawable.
        page(home, MusicBrowserPhoneFragment.class).onPrepareOptionsMenu(menu);
        assertEquals(R.drawable.ic_action_favorite_selected,
                shadowOf(menu.findItem(R.id.menu_favorite).getIcon()).getCreatedFromResId());
        assertEquals(Arrays.asList(favourite), rows(page(home, FavoriteFragment.class)));

        // Stopping first proves that play all on the favourites page starts the favourite, rather
        // than playback simply carrying on.
        MusicUtils.stop();
        menu(home, 3, R.id.menu_play_all);
        assertEquals(favourite, MusicUtils.getTrackName());

        // Toggled twice, it is no favourite
        menu(home, 3, R.id.menu_favorite);
        assertFalse(MusicUtils.isFavorite());
        assertTrue(rows(page(home, FavoriteFragment.class)).isEmpty());
    }

    @Test
    public void eachSortOrderOfEachPage() throws Exception {
        device();
        co home = startHome().get();
        int[] songOrders = { R.id.menu_sort_by_za, R.id.menu_sort_by_duration, R.id.menu_sort_by_year,
                R.id.menu_sort_by_artist, R.id.menu_sort_by_album, R.id.menu_sort_by_az };
        // Z to A gives Echo Park first. By duration, Cold Spring (240000) leads, so the longest is
        // first; by year, Dune Song (2010) leads, so the newest is first. By artist, Echo Park
        // (Alder Fox) leads; by album, Dune Song (East) does; A to Z gives Amber Road.
        String[] songFirst = { "Echo Park", "Cold Spring", "Dune Song", "Echo Park", "Dune Song", "Amber Road" };
        for (int i = 0; i < songOrders.length; i++) {
            menu(home, 4, songOrders[i]);
            assertEquals(songFirst[i], rows(page(home, SongFragment.class)).get(0));
        }
        int[] artistOrders = { R.id.menu_sort_by_za, R.id.menu_sort_by_number_of_songs, R.id.menu_sort_by_az };
        // Z to A gives Cedar Lane; by number of songs Cedar Lane leads with three; A to Z gives
        // Alder Fox.
        String[] artistFirst = { "Cedar Lane", "Cedar Lane", "Alder Fox" };
        for (int i = 0; i < artistOrders.length; i++) {
            menu(home, 5, artistOrders[i]);
            assertEquals(artistFirst[i], rows(page(home, ArtistFragment.class)).get(0));
        }
        // Each artist has one album
        menu(home, 5, R.id.menu_sort_by_number_of_albums);
        // With every artist tied at one album the first row is not fixed by the data, so only the
        // row count is checked.
        assertEquals(3, rows(page(home, ArtistFragment.class)).size());
        int[] albumOrders = { R.id.menu_sort_by_za, R.id.menu_sort_by_year, R.id.menu_sort_by_artist,
                R.id.menu_sort_by_number_of_songs, R.id.menu_sort_by_az };
        // For albums, Z to A gives West and by year East (2010) leads, newest first. By artist
        // West (Alder Fox) leads, by number of songs North (three) does, and A to Z gives East.
        String[] albumFirst = { "West", "East", "West", "North", "East" };
        for (int i = 0; i < albumOrders.length; i++) {
            menu(home, 6, albumOrders[i]);
            assertEquals(albumFirst[i], rows(page(home, AlbumFragment.class)).get(0));
        }
    }

    @Test
    public void viewAsTakesEffectWhenTheHomeScreenStartsAgain() throws Exception {
        device();
        co home = startHome().get();
        assertTrue(list(page(home, AlbumFragment.class)) instanceof ListView);
        menu(home, 6, R.id.menu_view_as_grid);
        // Choosing grid finishes this activity and starts another; building that started intent
        // shows the album page as a GridView while the artist page stays a ListView.
        co again = Robolectric.buildActivity(co.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(home.isFinishing());
        assertTrue(list(page(again, AlbumFragment.class)) instanceof GridView);
        assertTrue(list(page(again, ArtistFragment.class)) instanceof ListView);
    }

    @Test
    public void theCentredTitleScrollsToTheCurrentArtist() throws Exception {
        for (int i = 10; i < 40; i++) {
            // Thirty songs, by Artist 10 to Artist 39, make the artist list long enough to scroll.
            // Clicking song position 10 plays Track 20 by Artist 20, which is also row 10 of the A
            // to Z artist list.
            song("Track " + i, "Artist " + i, "Album " + i, 100000, 2001);
        }
        co home = startHome().get();
        list(page(home, SongFragment.class)).performItemClick(null, 10, 0);
        ((ViewPager) home.findViewById(R.id.ey)).setCurrentItem(5, false);
        View titles = home.findViewById(R.id.dg);
        float x = titles.getWidth() / 2f;
        // A down and up pair at the horizontal centre of R.id.dg, followed by idling, must bring
        // row 10 to the top of the artist list.
        titles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        titles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, list(page(home, ArtistFragment.class)).getFirstVisiblePosition());
    }

    @Test
    public void anEmptyDeviceListsNothingAndPlaysNothing() throws Exception {
        // With no songs added, both lists are empty, and play all and the R.id.ek click must leave
        // nothing playing, with current audio id -1.
        co home = startHome().get();
        assertTrue(rows(page(home, SongFragment.class)).isEmpty());
        assertTrue(rows(page(home, AlbumFragment.class)).isEmpty());
        menu(home, 4, R.id.menu_play_all);
        home.findViewById(R.id.ek).performClick();
        assertFalse(MusicUtils.isPlaying());
        assertEquals(-1, MusicUtils.getCurrentAudioId());
    }
}
