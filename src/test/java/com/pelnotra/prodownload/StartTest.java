/*
 * Starts the home screen and checks its seven page titles in order and that three views are shown.
 * It then draws the window's root view into a bitmap and saves it as PNG. Last, it selects a page,
 * pauses and stops that screen, and checks that a freshly started home screen opens on the same
 * page.
 */
package com.pelnotra.prodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelnotra.prodownload.ui.activities.co;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the stand-ins and writes a picture of the main screen to
 * target/main-screen.png (the README's start command runs this test).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void startShowsTheSevenPagesAndTheBottomBar() throws Exception {
        ActivityController<co> home = startHome();
        co activity = home.get();
        // Idling the main looper runs the work that startup posted, so the pager's adapter and the
        // views exist before the lookups below.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.ey);
        String[] titles = { "Search", "Downloads", "Library", "Favourites", "Songs", "Artists", "Albums" };
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }
        assertTrue(activity.findViewById(R.id.dg).isShown());
        assertTrue(activity.findViewById(R.id.fh).isShown());
        assertTrue(activity.findViewById(R.id.gk).isShown());

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size; createBitmap throws on a zero width or
        // height, so the window must already be laid out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The page shown last is the start page next time
        pager.setCurrentItem(2, false);
        // Index 2 is "Library" in the titles above. The first screen is paused and stopped before
        // a second one is started, and the assertion depends on that order.
        home.pause().stop();
        ViewPager again = (ViewPager) startHome().get().findViewById(R.id.ey);
        assertEquals(2, again.getCurrentItem());
    }
}
