package com.pelnotra.prodownload;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelnotra.prodownload.utils.ApolloUtils;

/**
 * Handles the "in progress" notification for Apollo.
 */
@SuppressLint("NewApi")
public class NotificationHelper {

    /**
     * A {@link NotificationManager} instance
     */
    private final NotificationManager mNotificationManager;

    /**
     * The {@link MusicService} where the notification is assigned to
     */
    private final MusicService mService;

    /**
     * The {@link RemoteViews} for the notification
     */
    private RemoteViews mNotificationTemplate;

    /**
     * Expanded notifications {@link RemoteViews}
     */
    private RemoteViews mExpandedView;

    /**
     * The identifier for the notification
     */
    private static final int APOLLO_MUSIC_SERVICE = 1;

    /**
     * The notification it self
     */
    private Notification mNotification = null;

    /**
     * Constructor of <code>NotificationHelper</code>
     *
     * @param service The {@link MusicService} to use
     */
    public NotificationHelper(final MusicService service) {
        mService = service;
        mNotificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the notification
     *
     * @param apolloTrackName The track name
     * @param apolloAlbumName The album name
     * @param apolloArtistName The artist name
     * @param albumId The album Id
     * @param albumArt The albumArt
     */
    public void buildNotification (final String apolloAlbumName, final String apolloArtistName,
                                   final String apolloTrackName, final Long albumId, final Bitmap albumArt) {

        // The collapsed view is rebuilt on every call, so no text, art or button state carries
        // over from an earlier track.
        mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.in);

        initCollapsedLayout(apolloTrackName, apolloArtistName, albumArt);

        // Pre-Honeycomb devices take the else branch: a plain Notification with the custom view
        // but no playback buttons wired up.
        if (ApolloUtils.hasHoneycomb()) {
            mNotification = new NotificationCompat.Builder(mService)
                    .setSmallIcon(R.drawable.stat_notify_music)
                    .setContentIntent(getPendingIntent())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContent(mNotificationTemplate).build();

            // Button intents are set after build(). They still take effect because the built
            // notification refers to this same RemoteViews object.
            initPlaybackActions();

            if (ApolloUtils.hasJellyBean()) {
                // The expanded view is Jelly Bean only. It is attached before its actions and text
                // are filled in, which works because the object is shared, not copied.
                mExpandedView = new RemoteViews(mService.getPackageName(), R.layout.notification_template_expanded_base);

                mNotification.bigContentView = mExpandedView;

                initExpandedPlaybackActions();

                initExpandedLayout(apolloTrackName, apolloAlbumName, apolloArtistName, albumArt);

            }

            // The fixed id means each rebuild replaces the same foreground notification instead of
            // adding another one.
            mService.startForeground(APOLLO_MUSIC_SERVICE, mNotification);

        } else {
            mNotification = new Notification();
            mNotification.contentView = mNotificationTemplate;
            // The ongoing flag keeps the legacy notification from being swiped away.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.icon = R.drawable.stat_notify_music;
            mNotification.contentIntent = getPendingIntent();
            mService.startForeground(APOLLO_MUSIC_SERVICE, mNotification);
        }
    }

    /**
     * Used to update widgets and notification information once the app has
     * gone idle.
     *
     * @param isPlaying If {@code true} the music is playing, {@code false}
     *            otherwise.
     */
    public void goToIdleState(boolean isPlaying) {
        // Does nothing until buildNotification has run at least once.
        if (mNotification != null && mNotificationManager != null) {
            if (ApolloUtils.hasHoneycomb() && mNotificationTemplate != null) {
                mNotificationTemplate.setImageViewResource(R.id.gp_play, isPlaying
                        ? R.drawable.btn_playback_pause
                        : R.drawable.btn_playback_play);
            }

            if (ApolloUtils.hasJellyBean() && mExpandedView != null) {
                if (ApolloUtils.hasJellyBean()) {
                    mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, isPlaying
                            ? R.drawable.btn_playback_pause
                            : R.drawable.btn_playback_play);
                }
            }

            // Posting again with the same id updates the existing notification in place. An
            // IllegalStateException is logged and dropped so going idle never crashes.
            try {
                mNotificationManager.notify(APOLLO_MUSIC_SERVICE, mNotification);
            } catch (IllegalStateException e) {
                Log.e("NotificationHelper", "goToIdleState - "+e);
            }
        }
    }

    /**
     * Opens an the app when the notification is tapped.
     */
    private PendingIntent getPendingIntent() {
        final Intent nowPlayingIntent = new Intent("com.pelnotra.prodownload.AUDIO_PLAYER");
        // Needed because the activity is started from a notification, outside any existing
        // activity task.
        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(mService, 0, nowPlayingIntent, 0);
    }

    /**
     * Initialize the playback actions for the expanded notification
     */
    private void initExpandedPlaybackActions() {
        // Codes 1 to 4 select toggle pause, next, previous and stop in retreivePlaybackActions.
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play, retreivePlaybackActions(1));
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next, retreivePlaybackActions(2));
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, retreivePlaybackActions(3));
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, retreivePlaybackActions(4));
        mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                R.drawable.btn_playback_pause);
    }

    /**
     * Initializes the playback actions for the collapsed notification
     */
    private void initPlaybackActions() {
        mNotificationTemplate.setOnClickPendingIntent(R.id.gp_play, retreivePlaybackActions(1));
        mNotificationTemplate.setOnClickPendingIntent(R.id.gp_next, retreivePlaybackActions(2));
        mNotificationTemplate.setOnClickPendingIntent(R.id.gp_previous, retreivePlaybackActions(3));
        mNotificationTemplate.setOnClickPendingIntent(R.id.gp_collapse, retreivePlaybackActions(4));
        // The play button starts with the pause icon. goToIdleState swaps the icon later.
        mNotificationTemplate.setImageViewResource(R.id.gp_play, R.drawable.btn_playback_pause);
    }

    /**
     * Creates the service intent for a playback action
     *
     * @param which Used to determine which action was tapped
     */
    private final PendingIntent retreivePlaybackActions(final int which) {
        // Maps 1 to toggle pause, 2 to next, 3 to previous and 4 to stop, each as a service
        // PendingIntent. Any other value returns null.
        Intent action;
        // An explicit component, so every action is delivered to MusicService only.
        final ComponentName serviceName = new ComponentName(mService, MusicService.class);
        switch (which) {
            case 1:
                action = new Intent("com.pelnotra.prodownload.togglepause");
                action.setComponent(serviceName);
                // Each action gets its own request code 1 to 4 as well as its own action string,
                // so the four PendingIntents stay separate.
                return PendingIntent.getService(mService, 1, action, 0);
            case 2:
                action = new Intent("com.pelnotra.prodownload.next");
                action.setComponent(serviceName);
                return PendingIntent.getService(mService, 2, action, 0);
            case 3:
                action = new Intent("com.pelnotra.prodownload.previous");
                action.setComponent(serviceName);
                return PendingIntent.getService(mService, 3, action, 0);
            case 4:
                action = new Intent("com.pelnotra.prodownload.stop");
                action.setComponent(serviceName);
                return PendingIntent.getService(mService, 4, action, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * Initializes the collapsed notification layout
     */
    private void initCollapsedLayout(final String apolloTrackName, final String apolloArtistName, final Bitmap albumArt) {
        // Default notification layout

        // Track name
        mNotificationTemplate.setTextViewText(R.id.ep, apolloTrackName);

        // Artist name
        mNotificationTemplate.setTextViewText(R.id.em, apolloArtistName);

        // Setup the album art
        mNotificationTemplate.setImageViewBitmap(R.id.fk, albumArt);
    }

    /**
     * Initializes the expanded notification layout
     *
     * @param apolloTrackName The track name
     * @param apolloAlbumName The album name
     * @param apolloArtistName The artist name
     * @param albumArt The album art
     */
    private void initExpandedLayout(final String apolloTrackName, final String apolloAlbumName, String apolloArtistName, final Bitmap albumArt) {
        // Track name
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_one, apolloTrackName);

        // Album name
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_two, apolloAlbumName);

        // Artist name
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_three, apolloArtistName);

        // Setup the album art
        mExpandedView.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
    }
}
