/*
 * Checks rating, sharing, the settings screen and the bottom bar toggle. Each test drives menu
 * items and views, then reads the intents Robolectric recorded as started activities and the
 * dialogs ShadowDialog recorded as shown. The rate prompt's state lives in the "rate_this_app"
 * preferences (install_date, launch_times), which the second test rewrites between checks.
 * ShadowDialog.reset comes before each check so that earlier dialogs do not count. Downloads reuse
 * AdsTest's search helpers and wait on the download controller's library count.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;

import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.ui.activities.SettingsActivity;
import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.RateThisApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Rate, share, the settings screen and the bottom bar toggle. */
public class RateShareSettingsTest extends AppTest {
    private static final String APP = "com.pelnotra.prodownload";

    @Test
    public void rateAndShareFromTheMenuAndTheStartViewAndTheDialogAfterLaunches() {
        co home = startHome().get();
        shadowOf(home).clickMenuItem(R.id.menu_rate);
        // The menu item and the view R.id.hv must both start the same market details URI for the
        // package.
        assertEquals("market://details?id=" + APP, next().getDataString());
        home.findViewById(R.id.hv).performClick();
        assertEquals("market://details?id=" + APP, next().getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_share);
        assertShare(next());
        home.findViewById(R.id.hq).performClick();
        assertShare(next());

        // Starts at 1 for the activity already open; each loop pass builds and destroys one more
        // activity, with at most 10 launches in all. The assertion needs launches above 2, so the
        // dialog must not appear on the first or second launch.
        ShadowDialog.reset();
        int launches = 1;
        while (rateDialog() == null && launches < 10) {
            Robolectric.buildActivity(co.class).setup().destroy();
            launches++;
        }
        assertTrue("after " + launches + " launches", launches > 2 && rateDialog() != null);
    }

    @Test
    public void theRateDialogComesAfterAWeekOnEveryThirdDownloadAndLaterOrNoPutItOff() throws Exception {
        co home = startHome().get();
        SharedPreferences rate = mApp.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE);
        // 8 days is 691,200,000 ms, one day past a week.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600000L;
        rate.edit().putLong("install_date", eightDaysAgo).commit();
        // Zeroes the download counter through AdsTest.set so that the three clicks below are
        // counted from nothing.
        AdsTest.set("sDownloadCount", 0);
        AdsTest.searchView(home).setQuery("taylor", true);
        ListView list = AdsTest.awaitResults(home);
        ShadowDialog.reset();
        // The dialog must be absent before each of the first three downloads and present after the
        // third.
        for (int i = 0; i < 3; i++) {
            assertNull(rateDialog());
            list.getAdapter().getView(i, null, list).findViewById(R.id.gw).performClick();
        }
        assertTrue(rateDialog() != null);
        Await.until(() -> ControllerFactory.getDownloadController().getLibraryCount() == 3);

        String[] answers = { "later", "rate", "no" };
        int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
        for (int i = 0; i < 3; i++) {
            // Each answer starts from cleared preferences with launch_times 1 and the old install
            // date, and the dialog is expected to show.
            rate.edit().clear().putLong("install_date", eightDaysAgo)
                    .putInt("launch_times", 1).commit();
            ShadowDialog.reset();
            RateThisApp.showRateDialogIfNeeded(home);
            AlertDialog dialog = rateDialog();
            assertTrue(answers[i], dialog != null);
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the positive button, index 1, is expected to open the market listing.
            if (i == 1) {
                assertEquals("market://details?id=" + APP, next().getDataString());
            }
            // Later counts afresh from now; rate and no end the asking.
            rate.edit().putInt("launch_times", i == 0 ? 9 : 100).commit();
            ShadowDialog.reset();
            RateThisApp.showRateDialogIfNeeded(home);
            assertNull(answers[i], rateDialog());
        }
    }

    @Test
    public void settingsChangeTheDownloadFolderAndViewTogglesTheBottomBar() {
        co home = startHome().get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent settings = next();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((EditTextPreference) screen.findPreference("download_folder")).setText("Tunes");

        AdsTest.searchView(home).setQuery("taylor", true);
        ListView list = AdsTest.awaitResults(home);
        list.getAdapter().getView(0, null, list).findViewById(R.id.gw).performClick();
        Await.until(() -> ControllerFactory.getDownloadController().getLibraryCount() == 1);
        // The first library entry is checked for its folder; a length above zero shows the bytes
        // were written and not just the path recorded.
        File file = new File(ControllerFactory.getDownloadController().getLibraryList(0, 1).get(0).getLocalPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Tunes"), file.getParentFile());
        assertTrue(file.length() > 0);

        View bar = home.findViewById(R.id.fh);
        // Each press of the menu item flips R.id.fh between GONE and VISIBLE.
        shadowOf(home).clickMenuItem(R.id.menu_view);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(home).clickMenuItem(R.id.menu_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    private Intent next() {
        // Each call removes the next recorded activity start, so calls must follow the order of
        // the actions.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Sharing is expected as a chooser wrapping ACTION_SEND whose text ends with the store listing
     * address for the package.
     */
    private void assertShare(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + APP));
    }

    private AlertDialog rateDialog() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // The dialog is matched by its title; String.valueOf turns a missing title into "null"
            // so the comparison cannot throw. Returns null when no such dialog was shown.
            if (d instanceof AlertDialog && "Rate this app".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
