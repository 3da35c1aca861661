// Stand-in for the device's part under Robolectric, which is the host here: it brings up the site
// server, registers the media-store stand-in, gives MediaPlayer's shadow the media info of what the
// app plays (Robolectric decodes nothing), and hands the app's MusicService to bindService as the
// system would. Tests and the start command call it before the app's screens start.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.pelnotra.prodownload.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
    /** Length of the served audio files, which the server makes about three seconds long. */
    public static final int AUDIO_MS = 3000;

    public static MusicService up(Application app) {
        SiteServer.start();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(null));
        return service;
    }
}
