/*
 * Exercises the phone search screen. start() opens the home screen and keeps its fragment, list
 * and endless adapter in fields, and every test calls it first. search() selects an engine in the
 * spinner, submits a keyword and waits until loading ends. scrollToEnd() keeps selecting the last
 * row, which loads the following pages, until that row is a song or the error row. Tests cover
 * results per engine, hints, playback from a tapped row, paging to 20 or 21 rows, the no-result
 * and error rows, a search replaced mid-flight, and retry.
 */
package com.pelnotra.prodownload.ui.fragments.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.prodownload.AppTest;
import com.pelnotra.prodownload.Await;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.adapters.EndlessAdapter;
import com.pelnotra.prodownload.datasource.RequestFactory;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.SiteServer;

/**
 * Search on the engines of the search box's spinner, suggestions, previews; then
 * paging, "no result" and the error row.
 */
public class SearchTest extends AppTest {
    private co mHome;
    private MusicBrowserPhoneFragment mBrowser;
    private ListView mList;
    private EndlessAdapter mRows;

    private void start() {
        mHome = startHome().get();
        mBrowser = (MusicBrowserPhoneFragment) mHome.getSupportFragmentManager().findFragmentById(R.id.fz);
        mList = (ListView) mHome.findViewById(R.id.hs);
        // mRows is read once here and used by every later search in the same test.
        mRows = (EndlessAdapter) mList.getAdapter();
    }

    /** Picks the spinner's entry (0 is Automatic, n is Engine #n) and submits the keyword. */
    private void search(int engine, String keyword) {
        mBrowser.engineSpinner.setSelection(engine);
        mBrowser.searchView.setQuery(keyword, true);
        // Submitting with true runs the search; waiting until loading ends keeps the assertions
        // that follow from reading the previous results.
        Await.until(() -> !mRows.isLoading());
    }

    /** Scrolls down until the list ends in a song or in the error row; returns that last row. */
    private View scrollToEnd() {
        Await.until(() -> {
            int last = mRows.getCount() - 1;
            mList.setSelection(last);
            // Each poll selects the last row, which may start loading the next page. A row whose
            // view type equals the source count is the loading row, so the wait lasts until the
            // last row is real, loading has ended and the row is visible.
            boolean loadingRow = mRows.getItemViewType(last) == SongEntity.getSourceCount();
            return !loadingRow && !mRows.isLoading() && mList.getLastVisiblePosition() == last;
        });
        // The list was scrolled until the last row was the last visible position, so the last
        // child view is that row.
        return mList.getChildAt(mList.getChildCount() - 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        mList.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds views only for visible rows, so the child index is the position minus the
        // first visible position.
        mList.performItemClick(mList.getChildAt(position - mList.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String error() {
        return mHome.getString(R.string.error_search);
    }

    @Test
    public void submittedKeywordListsTheChosenEnginesResults() {
        start();
        // Eleven entries: Automatic at 0, then Engine #1 to Engine #10.
        assertEquals(11, mBrowser.engineSpinner.getAdapter().getCount());
        assertEquals("Engine #10", mBrowser.engineSpinner.getAdapter().getItem(10));
        search(3, "taylor");
        View first = mList.getChildAt(0);
        assertEquals("Beloved Harbor", text(first, R.id.hr));
        assertEquals("Wren Taylor", text(first, R.id.hl));
        View last = scrollToEnd();
        // Engine 3 gives 5 rows for "taylor", all of them songs; the last one, at index 4, has the
        // IYYN JSON source.
        assertEquals(5, mRows.getCount());
        assertEquals("Beloved Stranger", text(last, R.id.hr));
        assertEquals(SongEntity.SOURCE_IYYN_JSON, ((SongEntity) mRows.getItem(4)).getSource());

        // A keyword with a character the query string reserves is sent as typed.
        search(2, "100% sunshine");
        // A single result titled "100% Sunshine" shows that the % reached the server unchanged.
        assertEquals("100% Sunshine", text(scrollToEnd(), R.id.hr));
    }

    @Test
    public void typedTextAsksForHintsAndAPickedHintIsSearched() {
        start();
        // Setting the plate's text, without submitting, asks for hints; the wait is for exactly
        // three of them.
        mBrowser.searchPlate.setText("lovel");
        CursorAdapter hints = mBrowser.searchView.getSuggestionsAdapter();
        Await.until(() -> hints.getCount() == 3);
        // A hint reads the artist followed by the title, and the search for hint 0 returns the
        // song "Lovelight Avenue".
        assertEquals("Clover Hart Lovelight Avenue", ((TextView) hints.getView(0, null, mList)).getText().toString());
        assertEquals("Odette Lume Loveless Radio", ((TextView) hints.getView(2, null, mList)).getText().toString());

        ((AutoCompleteTextView) mBrowser.searchPlate).getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Picking hint 0 through the plate's item listener puts the hint text into the plate and
        // starts a search for it.
        assertEquals("Clover Hart Lovelight Avenue", mBrowser.searchPlate.getText().toString());
        Await.until(() -> !mRows.isLoading());
        View row = scrollToEnd();
        assertEquals(1, mRows.getCount());
        assertEquals("Lovelight Avenue", text(row, R.id.hr));
    }

    @Test
    public void tappedResultStreamsInTheBottomBarAndGrooveOffersTheDownload() {
        start();
        View screen = mHome.getWindow().getDecorView();
        search(3, "taylor");
        scrollToEnd();
        tap(0);
        // Playback starts asynchronously, so the bottom bar's texts are read only after isPlaying
        // becomes true.
        Await.until(MusicUtils::isPlaying);
        assertEquals("Beloved Harbor", text(screen, R.id.eq));
        assertEquals("Wren Taylor", text(screen, R.id.eo));
        ImageButton playPause = (ImageButton) mHome.findViewById(R.id.gk);
        // The button's drawable is identified by the resource id it was created from.
        assertEquals(R.drawable.btn_playback_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Kogou results carry no stream URL: it is looked up before the stream starts.
        search(10, "taylor");
        scrollToEnd();
        tap(0);
        // This time the bar reads artist and title joined by a dash; the stream URL read
        // afterwards is the one the lookup filled in.
        Await.until(() -> MusicUtils.isPlaying()
                && text(screen, R.id.eq).equals("Wren Taylor - Beloved Harbor"));
        assertEquals("http://m.kugou.com/audio/1003.mp3", ((SongEntity) mRows.getItem(0)).getStreamUrl());

        // Groove results are download-only: the dialog's download button queues the song.
        search(4, "taylor");
        scrollToEnd();
        tap(0);
        // Tapping a Groove row shows a dialog instead of playing; its negative button is the one
        // that queues the download.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Added to downloads: Beloved Harbor", ShadowToast.getTextOfLatestToast());
        // The bar still shows the Kogou song from before, so the download did not replace what is
        // playing.
        assertEquals("Wren Taylor - Beloved Harbor", text(screen, R.id.eq));
    }

    @Test
    public void everyEngineListsAllItsPagesAndSaysWhenNothingMatches() {
        start();
        // sources[i] is the source expected from Engine #(i + 1), matching the spinner's
        // numbering.
        int[] sources = { SongEntity.SOURCE_GOEAR, SongEntity.SOURCE_PLEER_JSON, SongEntity.SOURCE_IYYN_JSON,
                SongEntity.SOURCE_GROOVE, SongEntity.SOURCE_EMP3WORLD, SongEntity.SOURCE_POISK,
                SongEntity.SOURCE_GOEAR_JSON, SongEntity.SOURCE_JAMENDO_JSON, SongEntity.SOURCE_OLIMPZ,
                SongEntity.SOURCE_KOGOU_JSON };
        for (int server = 0; server < sources.length; server++) {
            String engine = "Engine #" + (server + 1);
            // emp3world, poisk and olimp answer one page of 20; the others page on to the 21st.
            boolean onePage = server == 4 || server == 5 || server == 8;
            search(server + 1, "love");
            View last = scrollToEnd();
            // The count is taken after scrollToEnd has loaded every page: 20 rows for the
            // single-page engines, 21 for the others.
            assertEquals(engine, onePage ? 20 : 21, mRows.getCount());
            assertEquals(engine, sources[server], ((SongEntity) mRows.getItem(0)).getSource());
            assertTrue(engine, text(last, R.id.hr).endsWith(onePage ? "Love Theory for Beginners" : "Snow Lovers Parade"));
            // The first active request must be the one that produced the first song.
            assertTrue(engine, RequestFactory.getActiveRequests().get(0).isReponseFor((SongEntity) mRows.getItem(0)));

            search(server + 1, "xylophone");
            // A keyword with no match leaves a single row that holds the no-result text.
            assertEquals(engine, 1, mRows.getCount());
            assertEquals(engine, mHome.getString(R.string.no_result), text(scrollToEnd(), R.id.hd));
        }
        // Automatic searches on the first engine.
        search(0, "taylor");
        // Spinner entry 0 gives songs whose source is Goear, the source of Engine #1.
        assertEquals(SongEntity.SOURCE_GOEAR, ((SongEntity) mRows.getItem(0)).getSource());
    }

    @Test
    public void aNewSearchCancelsTheOneStillUnderWay() throws Exception {
        start();
        for (int engine : new int[] { 2, 7, 8, 10 }) {
            // Both searches are held on their way (a slow network) until the second has started.
            List<Runnable> held = new ArrayList<>();
            // The love search and then the taylor search are queued. Because taylor is submitted
            // last, only its 5 rows may show once both tasks have run.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            mBrowser.engineSpinner.setSelection(engine);
            mBrowser.searchView.setQuery("love", true);
            mBrowser.searchView.setQuery("taylor", true);
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The held tasks run in the order they were queued, on a separate thread, after the
            // default executor has been restored.
            Thread network = new Thread(() -> held.forEach(Runnable::run));
            network.start();
            network.join();
            scrollToEnd();
            // Five rows is the taylor result; for these engines, love would give 21 after
            // scrolling.
            assertEquals("Engine #" + engine, 5, mRows.getCount());
        }
    }

    @Test
    public void failedSearchShowsTheErrorRowWhoseRetryRepeatsTheSearchOrThePage() throws Exception {
        start();
        try {
            // The outer finally starts the server again even if an assertion here fails.
            SiteServer.stop();
            search(3, "love");
            View row = scrollToEnd();
            // With the server down the list holds only the error row, and that row carries the
            // retry button.
            assertEquals(1, mRows.getCount());
            assertEquals(error(), text(row, R.id.hd));
            SiteServer.start();
            // With the server back, retry repeats the whole first search.
            row.findViewById(R.id.hj).performClick();
            Await.until(() -> !mRows.isLoading());
            assertEquals("Lovelight Avenue", text(mList.getChildAt(0), R.id.hr));

            // The next page fails: the 20 songs stay, also while retry asks for that page again.
            SiteServer.stop();
            row = scrollToEnd();
            // The 20 songs are kept, and the 21st row is the error row for the failed next page.
            assertEquals(21, mRows.getCount());
            assertEquals(error(), text(row, R.id.hd));
            assertEquals("Lovelight Avenue", ((SongEntity) mRows.getItem(0)).getTitle());
            SiteServer.start();
            row.findViewById(R.id.hj).performClick();
            // Right after retry the count is still 21, so the songs are kept; after scrolling, the
            // 21st row is a song.
            assertEquals(21, mRows.getCount());
            row = scrollToEnd();
            assertEquals(21, mRows.getCount());
            assertEquals("Snow Lovers Parade", text(row, R.id.hr));

            // A body the JSON engines cannot parse is the error too, not "no result".
            SiteServer.stop();
            // A server that answers every path with status 200 and an HTML body, while the site
            // server is stopped.
            HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 0);
            busy.createContext("/", exchange -> {
                byte[] body = "<html>Busy, try later</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            busy.start();
            try {
                // Goear's page without its song count is no result, and the search ends there.
                search(1, "love");
                assertEquals(mHome.getString(R.string.no_result), text(scrollToEnd(), R.id.hd));
                // The JSON engines show the error row for that body rather than the no-result row.
                for (int engine : new int[] { 2, 3, 4, 7, 8, 10 }) {
                    search(engine, "love");
                    assertEquals("Engine #" + engine, error(), text(scrollToEnd(), R.id.hd));
                }
            } finally {
                // stop(0) gives open exchanges no time to finish before the server closes.
                busy.stop(0);
            }
        } finally {
            SiteServer.start();
        }
    }
}
