package com.pelnotra.prodownload;

import android.app.Application;

import com.pelnotra.prodownload.ui.activities.co;
import com.pelnotra.prodownload.utils.MusicUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.Host;

/**
 * Brings the stand-ins up before each test; the app itself is started by Robolectric.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    /**
     * Loads the stand-in server once for the JVM, as the ports it holds are: a test class with
     * another configuration (StartTest's graphics mode) runs in a sandbox of its own, whose own
     * copy of the server could neither bind the ports nor stop the first copy.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("standin.SiteServer").build();
        }
    }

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
