/*
 * Drives the promotion flow through the home screen: the update dialog shown once the document is
 * read, the promotion dialog on back press, the daily alarm that posts notifications, and the
 * stored fetch date. Each test reads and writes the app's state through MyPrefs. That state
 * carries across the several home screens a test starts, so the order of steps inside a test
 * matters. Helpers build the document's JSON by hand, fire the alarm receiver and run the service
 * it starts on the test thread. They also follow the intents the app starts to find which market
 * link was opened.
 */
package com.pelnotra.prodownload.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelnotra.prodownload.AppTest;
import com.pelnotra.prodownload.Await;
import com.pelnotra.prodownload.ui.activities.co;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.SiteServer;

/** The promotion document, the update and promotion dialogs, the notification alarm. */
public class PromotionTest extends AppTest {
    /**
     * Prefix of every entry URL that entry() builds; opened links are compared against it plus the
     * entry name, for example MARKET + "pebblenotes".
     */
    private static final String MARKET = "market://details?id=com.example.";
    private MyPrefs mPrefs;

    @Before
    public void prefs() {
        mPrefs = new MyPrefs(mApp);
        // Clears the dialogs Robolectric has recorded, so latest() and awaitDialog() see only
        // dialogs from this test.
        ShadowAlertDialog.reset();
    }

    @Test
    public void startOffersTheUpdateAndBackOffersPromotions() {
        co home = startHome().get();
        // The update dialog appears only after the document has been read, hence the wait rather
        // than a direct lookup.
        AlertDialog update = awaitDialog();
        assertEquals("A new version is out", shadowOf(update).getTitle());
        click(update, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the update entry's market link as an ACTION_VIEW intent.
        assertEquals(MARKET + "prodownloadplus", nextView());

        home.onBackPressed();
        AlertDialog promotion = latest();
        assertEquals("Pebble Notes", shadowOf(promotion).getTitle());
        click(promotion, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MARKET + "pebblenotes", nextView());
        // Accepting stores true under the entry's package name; the next back press then offers
        // Lantern Weather instead of Pebble Notes.
        assertTrue(mPrefs.getBoolean("com.example.pebblenotes"));
        assertTrue(home.isFinishing());

        // A new home screen is needed because the first one is finishing after back.
        co second = home();
        second.onBackPressed();
        assertEquals("Lantern Weather", shadowOf(latest()).getTitle());
        // Negative finishes the screen but leaves the flag unset, so the third screen offers
        // Lantern Weather again; neutral then sets the flag.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        assertFalse(mPrefs.getBoolean("com.example.lanternweather"));

        co third = home();
        third.onBackPressed();
        click(latest(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(third.isFinishing());
        assertTrue(mPrefs.getBoolean("com.example.lanternweather"));
        // Because nextView consumes started intents up to the first VIEW, null here shows that
        // neither the negative nor the neutral button opened a link.
        assertNull(nextView());
    }

    @Test
    public void backWhileTheDocumentLoadsLeavesWithoutTheUpdateDialog() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of running, so the document load is still
        // pending when back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        co home = Robolectric.buildActivity(co.class).setup().get();
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // The default executor is restored first; the held tasks then run on a separate thread,
        // and join waits for them to end.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread network = new Thread(() -> held.forEach(Runnable::run));
        network.start();
        network.join();
        // The wait ends once the document is stored, which proves the load finished; no dialog
        // appears for a screen that was already finishing.
        Await.until(() -> !mPrefs.getJson().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theAlarmPostsNotificationsAndATapOpensItsLink() throws Exception {
        home();
        // Starting the home screen must leave this component enabled and set an alarm that repeats
        // every Config.TIME_IN_ONE_DAY milliseconds.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, ck.class)));
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(Config.TIME_IN_ONE_DAY.longValue(), alarm.getIntervalMs());

        List<Notification> posted = runAlarm(alarm);
        assertEquals(1, posted.size());
        assertEquals("Ringtone Forge", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        tap(posted.get(0));
        assertEquals(MARKET + "ringtoneforge", nextView());
        // The tap sets notificated on the first Notify entry of the stored document.
        assertTrue(new MyJson(mPrefs.getJson()).notifications.get(0).notificated);

        // With the alarm cancelled, a BOOT_COMPLETED broadcast delivered directly must schedule
        // the daily alarm again.
        alarms.cancel(alarm.operation);
        new ck().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Config.TIME_IN_ONE_DAY.longValue(), shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void aFetchIsMadeOnceADayAndAFailedOneKeepsTheStoredDocument() {
        // With the server down the first start gets no document: the fetch date is still set, and
        // back finishes without showing any dialog.
        SiteServer.stop();
        co home = startHome().get();
        Await.until(() -> mPrefs.getDateUpdate() > 0);
        home.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(home.isFinishing());

        // The stored document's only Update entry is titled "old". It is dated an hour ago, which
        // is within a day, so with the server up it is used as is and its date stays.
        String stored = doc("", "", entry("old", ""));
        mPrefs.updateJson(stored);
        long anHourAgo = System.currentTimeMillis() - 3600000L;
        mPrefs.updateDateUpdate(anHourAgo);
        SiteServer.start();
        startHome();
        assertEquals("old", shadowOf(awaitDialog()).getTitle());
        assertEquals(anHourAgo, mPrefs.getDateUpdate().longValue());

        SiteServer.stop();
        // A date of one day plus one hour ago, that is 25 hours back, forces a fetch. With the
        // server down the fetch fails, but the date moves forward and the stored document is kept.
        mPrefs.updateDateUpdate(anHourAgo - Config.TIME_IN_ONE_DAY);
        ShadowAlertDialog.reset();
        startHome();
        assertEquals("old", shadowOf(awaitDialog()).getTitle());
        assertTrue(mPrefs.getDateUpdate() > anHourAgo);
        // The expected value goes through MyJson first, so it is compared in the form the app
        // stores rather than as the hand-built string.
        assertEquals(new MyJson(stored).toString(), mPrefs.getJson());

        SiteServer.start();
        // The same stale date with the server up: the fetch succeeds, and the served update title
        // replaces "old".
        mPrefs.updateDateUpdate(anHourAgo - Config.TIME_IN_ONE_DAY);
        ShadowAlertDialog.reset();
        startHome();
        assertEquals("A new version is out", shadowOf(awaitDialog()).getTitle());
    }

    @Test
    public void theDocumentFollowsTheLocale() throws Exception {
        // Each case pairs a resource qualifier with the update title expected for it; fr-rFR
        // expects the English title.
        String[][] cases = { { "es-rES", "Hay una versión nueva" }, { "fr-rFR", "A new version is out" },
                { "pt-rBR", "Há uma versão nova" } };
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // A date of 0 makes each start fetch again, so the document for the new locale is the
            // one read.
            mPrefs.updateDateUpdate(0L);
            home();
            assertEquals(c[0], c[1], shadowOf(latest()).getTitle());
        }
        // The notification text is checked for the last locale set, pt-rBR.
        mPrefs.updateDateUpdate(0L);
        Notification n = runAlarm(null).get(0);
        assertEquals("Transforme qualquer música em toque de celular.", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void backOffersTheLeastShownPromotionNeitherDeclinedNorInstalled() {
        // Shown counts: a 0, b 0, c 2, d 1. The pref declines a and the package manager reports b
        // installed, so only c and d can be offered.
        mPrefs.updateJson(doc(promote("a", 0) + "," + promote("b", 0) + "," + promote("c", 2) + ","
                + promote("d", 1), "", entry("u", "")));
        mPrefs.updateDateUpdate(System.currentTimeMillis());
        mPrefs.putBoolean("com.example.a", true);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.b";
        shadowOf(mApp.getPackageManager()).installPackage(installed);
        co home = home();

        String[] shown = new String[3];
        // Negative, neutral, positive in turn. Neutral on c and positive on d each set the entry's
        // flag, as the first test shows for both buttons.
        int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE };
        for (int i = 0; i < 3; i++) {
            home.onBackPressed();
            shown[i] = shadowOf(latest()).getTitle().toString();
            click(latest(), buttons[i]);
        }
        // d is shown first; later puts it level with c, which comes first in the list.
        assertEquals("d c d", String.join(" ", shown));
        ShadowAlertDialog.reset();
        // Both remaining entries are now flagged, so no candidate is left and back shows no
        // dialog.
        home.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notifiedAndInstalledEntriesAreNotPosted() throws Exception {
        // n1 is already notified and n2 will be reported installed, so of the four entries only n3
        // and n4 can be posted.
        mPrefs.updateJson(doc("", notify("n1", true) + "," + notify("n2", false) + "," + notify("n3", false)
                + "," + notify("n4", false), ""));
        long anHourAgo = System.currentTimeMillis() - 3600000L;
        mPrefs.updateDateUpdate(anHourAgo);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.n2";
        shadowOf(mApp.getPackageManager()).installPackage(installed);

        List<Notification> posted = runAlarm(null);
        assertEquals(2, posted.size());
        // The stored document was used again: it keeps its date, so it is fetched anew in time.
        assertEquals(anHourAgo, mPrefs.getDateUpdate().longValue());
        assertEquals("n3", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        tap(posted.get(0));
        assertEquals(MARKET + "n3", nextView());

        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After cancelAll, only new notifications are counted. The tap marked n3 notified, which
        // leaves n4.
        posted = runAlarm(null);
        assertEquals(1, posted.size());
        assertEquals("n4", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Fires the alarm (or the receiver, without one) and runs the service it starts. */
    private List<Notification> runAlarm(ScheduledAlarm alarm) {
        // Without an alarm the receiver gets a plain explicit intent; with one, it gets the intent
        // saved in the alarm's PendingIntent.
        Intent fired = alarm == null ? new Intent(mApp, NotificationAlarmReceiver.class)
                : shadowOf(alarm.operation).getSavedIntent();
        new NotificationAlarmReceiver().onReceive(mApp, fired);
        Intent start = shadowOf(mApp).getNextStartedService();
        // Other services may have been started first; the loop discards them until it reaches the
        // start intent for NotificationService.
        while (!start.getComponent().getClassName().equals(NotificationService.class.getName())) {
            start = shadowOf(mApp).getNextStartedService();
        }
        NotificationService service = Robolectric.buildService(NotificationService.class, start).create().get();
        // onHandleIntent is called directly on the test thread, so the notifications are posted
        // before the list below is read.
        service.onHandleIntent(start);
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void tap(Notification notification) {
        // The tap is simulated by starting the activity with the content intent's saved intent;
        // the screen opened that way must be finishing at once.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(Robolectric.buildActivity(co.class, launch).setup().get().isFinishing());
    }

    /** Starts the home screen and waits for the update dialog, shown once the document is read. */
    private co home() {
        // Reset so that awaitDialog waits for this screen's dialog and not for one left from an
        // earlier screen.
        ShadowAlertDialog.reset();
        co home = startHome().get();
        awaitDialog();
        return home;
    }

    private AlertDialog awaitDialog() {
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return latest();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as starting the market activity, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextView() {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        // Skips started activities whose action is not ACTION_VIEW and returns null when none is
        // left. Every intent it passes over is consumed.
        while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
            next = shadowOf(mApp).getNextStartedActivity();
        }
        return next == null ? null : next.getDataString();
    }

    private static String entry(String name, String more) {
        // Every text field is the name, and the URL is MARKET plus the name; more is appended raw,
        // so it must begin with a comma or be empty.
        return "{\"name\":\"" + name + "\",\"description1\":\"" + name + "\",\"description2\":\"" + name
                + "\",\"URL\":\"" + MARKET + name + "\"" + more + "}";
    }

    private static String promote(String name, int promoted) {
        return entry(name, ",\"promoted\":" + promoted);
    }

    private static String notify(String name, boolean notified) {
        return entry(name, ",\"notificated\":" + notified);
    }

    private static String doc(String promotes, String notifies, String updates) {
        // Each argument is comma-joined entries inserted raw into its array, or empty for none;
        // SettingOthers is always empty.
        return "{\"Promotion\":[" + promotes + "],\"Notify\":[" + notifies + "],\"Update\":[" + updates
                + "],\"SettingOthers\":[]}";
    }
}
