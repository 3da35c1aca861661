/*
 * Checks under Robolectric that the app's StartAppAd and FlurryAgent calls happen at start, after
 * repeated searches, on previews and at stop. It reads the call names each class records in its
 * CALLS list. It also checks that AppConfig's search, download and launch-time counters space ads
 * out. Before each test, AppConfig's private static counters are reset by reflection and both call
 * lists are cleared.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.flurry.android.FlurryAgent;
import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.AppConfig;
import com.startapp.android.publish.StartAppAd;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.Arrays;

/** The ad and analytics calls reach their stand-ins where the app makes them. */
public class AdsTest extends AppTest {
    @Before
    public void freshProcess() throws Exception {
        // AppConfig's counters start with the process; Robolectric keeps statics across tests and
        // restarts its clock.
        set("sSearchedCount", 0);
        set("sDownloadCount", 0);
        set("sLastLaunchedTime", SystemClock.elapsedRealtime());
        StartAppAd.CALLS.clear();
        FlurryAgent.CALLS.clear();
    }

    @Test
    public void adsAndAnalyticsAreCalledAtStartSearchesPreviewsAndStop() {
        ActivityController<co> home = startHome();
        assertEquals(Arrays.asList("onStartSession"), FlurryAgent.CALLS);
        assertTrue(StartAppAd.CALLS.containsAll(Arrays.asList("showSplash", "showSlider", "onResume")));

        StartAppAd.CALLS.clear();
        SearchView search = searchView(home.get());
        ListView list = null;
        for (int i = 0; i < 5; i++) {
            search.setQuery("taylor", true);
            list = awaitResults(home.get());
            // Only the fifth search is followed by showAd; the ad is then loaded again, so the
            // list ends as showAd, loadAd.
            assertEquals(i == 4, StartAppAd.CALLS.contains("showAd"));
        }
        assertEquals(Arrays.asList("showAd", "loadAd"), StartAppAd.CALLS);

        StartAppAd.CALLS.clear();
        list.performItemClick(null, 0, 0);
        // A minute of main-looper time passes between the two item clicks, and after it the second
        // click brings showAd then loadAd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("showAd", "loadAd"), StartAppAd.CALLS);

        StartAppAd.CALLS.clear();
        home.pause().stop();
        assertEquals(Arrays.asList("onStartSession", "onEndSession"), FlurryAgent.CALLS);
        assertTrue(StartAppAd.CALLS.contains("onPause"));
    }

    @Test
    public void theCountersSpaceTheAdsOut() {
        boolean[] searches = new boolean[10];
        boolean[] downloads = new boolean[6];
        for (int i = 0; i < 10; i++) {
            searches[i] = AppConfig.checkFromSearchedTime(5);
        }
        for (int i = 0; i < 6; i++) {
            downloads[i] = AppConfig.checkFromDownloadTime(3);
        }
        // With 5, calls 5 and 10 return true; with 3, calls 3 and 6 do. Each check fires on every
        // multiple of its argument, as the expected arrays show.
        assertEquals("[false, false, false, false, true, false, false, false, false, true]", Arrays.toString(searches));
        assertEquals("[false, false, true, false, false, true]", Arrays.toString(downloads));

        // At 59 s the 60000 ms limit is not reached and at 60 s it is. The true result restarts
        // the timer, so the immediate second check is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(AppConfig.checkFromLaunchedTime(60000L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppConfig.checkFromLaunchedTime(60000L));
        assertFalse(AppConfig.checkFromLaunchedTime(60000L));
    }

    /** The search box of the action bar, from the menu the home screen builds. */
    static SearchView searchView(co home) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreatePanelMenu(0, menu);
        // The search item's action view wraps the SearchView as its first child.
        return (SearchView) ((ViewGroup) menu.findItem(R.id.menu_search).getActionView()).getChildAt(0);
    }

    static ListView awaitResults(co home) {
        ListView list = (ListView) home.findViewById(R.id.hs);
        // More than two rows is taken to mean results have arrived; the search runs on other
        // threads, so Await keeps idling the looper.
        Await.until(() -> list.getAdapter().getCount() > 2);
        return list;
    }

    /**
     * Chooses setInt or setLong by the field's declared type, so one helper resets both the int
     * counters and the long launch time. The int cast truncates, which does not matter for the
     * zeros used here.
     */
    static void set(String field, long value) throws Exception {
        java.lang.reflect.Field f = AppConfig.class.getDeclaredField(field);
        f.setAccessible(true);
        if (f.getType() == int.class) {
            f.setInt(null, (int) value);
        } else {
            f.setLong(null, value);
        }
    }
}
