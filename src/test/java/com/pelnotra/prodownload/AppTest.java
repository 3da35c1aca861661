package com.pelnotra.prodownload;

import android.app.Application;

import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.MusicUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

/**
 * Brings the stand-ins up before each test; the app itself is started by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application mApp;

    /** The playback service the home screen binds to. */
    protected MusicService mService;

    @Before
    public void upHost() {
        // The app's statics outlive a test; a new app starts without a service or a stream.
        MusicUtils.mService = null;
        MusicUtils.stop();
        mApp = RuntimeEnvironment.getApplication();
        mService = Host.up(mApp);
    }

    /** Starts the home screen, bound to the playback service. */
    protected ActivityController<co> startHome() {
        ActivityController<co> home = Robolectric.buildActivity(co.class).setup();
        Await.until(() -> MusicUtils.mService != null);
        return home;
    }
}
