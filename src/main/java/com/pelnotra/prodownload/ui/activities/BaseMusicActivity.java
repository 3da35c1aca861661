/*
 * Base activity that drives the bottom playback bar for the music screens and plays streamed songs
 * through a separate MediaPlayer. onCreate binds the music service, builds the subclass layout and
 * then looks up the bar views. onStart registers a receiver whose broadcasts refresh the bar and
 * are relayed to registered MusicStateListeners. A handler loop reposts itself every second while
 * music plays to move the seek bar. Stream playback runs play, then an async URL lookup when the
 * song has no stream URL, then prepareAsync, and finally onPrepared or onError. The static
 * mCurrentSong and HEADERS are shared by every instance of the class.
 */
package com.pelnotra.prodownload.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelnotra.prodownload.IApolloService;
import com.pelnotra.prodownload.MusicStateListener;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.ApolloUtils;
import com.pelnotra.prodownload.utils.AppConfig;
import com.pelnotra.prodownload.utils.Constant;
import com.pelnotra.prodownload.utils.Lists;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.NavUtils;
import com.pelnotra.prodownload.utils.ThemeUtils;
import com.pelnotra.prodownload.utils.Utils;
import com.pelnotra.prodownload.widgets.PlayPauseButton;
import com.pelnotra.prodownload.widgets.RepeatButton;
import com.pelnotra.prodownload.widgets.ShuffleButton;
import com.pelnotra.prodownload.widgets.theme.BottomActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnalytics;
import com.startapp.android.publish.StartAppAd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base activity that hosts the bottom playback bar and plays streamed songs.
 */
public abstract class BaseMusicActivity extends SherlockFragmentActivity implements ServiceConnection,
        View.OnTouchListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Listeners added through setMusicStateListenerListener; nulls are rejected there but
     * duplicates are not, so adding a listener twice makes it fire twice. All are told about meta
     * changes and refresh broadcasts, and the list is cleared in onDestroy.
     */
    private final ArrayList<MusicStateListener> mMusicStateListener = Lists
            .newArrayList();

    /**
     * This class is used to update the {@link BaseMusicActivity} when the
     * meta data changed.
     */
    private final class PlaybackStatus extends BroadcastReceiver {
        /**
         * The activity is held weakly, and every branch of onReceive reaches it through get().
         */
        private final WeakReference<BaseMusicActivity> mReference;

        /**
         * Constructor of <code>PlaybackStatus</code>
         *
         */
        public PlaybackStatus(final BaseMusicActivity activity) {
            mReference = new WeakReference<BaseMusicActivity>(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only the action string is read. A meta change updates the bar text and art, rebuilds
            // the options menu and then notifies each non-null listener.
            if (action.equals("com.pelnotra.prodownload.metachanged")) {
                mReference.get().updateBottomActionBarInfo();
                mReference.get().invalidateOptionsMenu();
                for (MusicStateListener listener : mReference.get().mMusicStateListener) {
                    if (listener != null) {
                        listener.onMetaChanged();
                    }
                }
            } else if (action.equals("com.pelnotra.prodownload.playstatechanged")) {
                // startUpdateTrackProgress runs on the enclosing activity. Its flag guard means a
                // play-state broadcast only restarts the progress loop if the loop had stopped.
                mReference.get().mPlayPauseButton.updateState();
                startUpdateTrackProgress();
            } else if (action.equals("com.pelnotra.prodownload.repeatmodechanged")
                    || action.equals("com.pelnotra.prodownload.shufflemodechanged")) {
                // Either a repeat or a shuffle broadcast refreshes both buttons.
                mReference.get().mRepeatButton.updateRepeatState();
                mReference.get().mShuffleButton.updateShuffleState();
            } else if (action.equals("com.pelnotra.prodownload.refresh")) {
                // A refresh broadcast only asks each non-null listener to restart its loader; the
                // bar itself is left alone.
                for (MusicStateListener listener : mReference.get().mMusicStateListener) {
                    if (listener != null) {
                        listener.restartLoader();
                    }
                }
            }
        }
    };

    /**
     * Returns the layout resource that onCreate inflates. The layout must hold every view id
     * looked up in initBottomActionBar, or those lookups return null and the setter calls there
     * fail.
     */
    public abstract int setContentView();
    /**
     * Theme helper built in onCreate and open to subclasses; it styles the overflow menu and the
     * action bar.
     */
    protected ThemeUtils mResources;
    /**
     * Used to store the {@link MusicUtils.ServiceToken} in order to keep the
     * connection alive.
     */
    private MusicUtils.ServiceToken mToken;

    /**
     * Receives the playback state broadcasts.
     */
    private PlaybackStatus mPlaybackStatus;

    /**
     * The bottom bar holding the playback controls.
     */
    private BottomActionBar mAudioController;

    private PlayPauseButton mPlayPauseButton;

    private ShuffleButton mShuffleButton;

    private RepeatButton mRepeatButton;

    private TextView mTrackName;

    private TextView mArtistName;

    private ImageView mAlbumArt;

    private TextView mPositionTextView;

    private SeekBar mTrackProgress;

    private TextView mDurationTextView;

    /**
     * Created when the activity is constructed, so the posted progress runnables run on the thread
     * that built the activity.
     */
    private Handler mHandler = new Handler();

    /**
     * True while an updateTrackProgress chain is pending; it stops a second self-reposting chain
     * from starting.
     */
    private boolean mUpdatingProgress = false;

    /**
     * Set after a back press and read in onPause to decide whether playback moves to the
     * background service.
     */
    private boolean mIsBackPressed = false;

    /**
     * Ad helper that receives the onResume, onPause and onBackPressed calls.
     */
    protected StartAppAd startAppAd = new StartAppAd(this);
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        // The window feature must be requested before any content is set, and setContentView must
        // run before initBottomActionBar because the bar views only exist once the layout is
        // inflated.
        super.onCreate(icicle);
        // Do everything for pre-Honeycomb.
        if (!ApolloUtils.hasHoneycomb()) {
            // Hide the title bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        //Listening for parse Analytic
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        // Initialize the theme resources.
        mResources = new ThemeUtils(this);
        mResources.setOverflowStyle(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Bind Apollo's service
        mToken = MusicUtils.bindToService(this, this);
        // Initialize the broadcast receiver
        mPlaybackStatus = new PlaybackStatus(this);
        // Initialize the theme resources
        mResources.themeActionBar(getSupportActionBar(),getString(R.string.app_name));

        // The subclass layout id comes from the abstract method of the same name.
        setContentView(setContentView());

        initBottomActionBar();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder is stored in the static MusicUtils.mService, which the MusicUtils calls use.
        // Once it is set, the buttons, track info and menu are refreshed so they reflect the
        // service's current state.
        MusicUtils.mService = IApolloService.Stub.asInterface(service);
        // Set the playback drawables
        updatePlaybackControls();
        // Current info
        updateBottomActionBarInfo();
        // Refresh the options menu
        invalidateOptionsMenu();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Clearing the static reference leaves later MusicUtils calls with no service.
        MusicUtils.mService = null;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The shared menu is inflated first, then the superclass adds its own items.
        getSupportMenuInflater().inflate(R.menu.activity_base,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled. Only the rate item and unknown ids take the superclass
        // result instead.
        boolean retVal = true;
        switch (item.getItemId()){
            case R.id.menu_settings : NavUtils.openSettings(this); break;
            case R.id.menu_rate : Utils.openMarketToRate(this); retVal = super.onOptionsItemSelected(item); break;
            case R.id.menu_view:{
                // Toggles the bottom bar between VISIBLE and GONE, so a hidden bar takes no layout
                // space.
                if(mAudioController.getVisibility() == View.VISIBLE){
                    mAudioController.setVisibility(View.GONE);
                }else {
                    mAudioController.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.menu_share:{
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    String shareSub = getString(R.string.share_subject);
                    // The shared text is the subject string, a space, then the URL prefix followed
                    // by this app's package name.
                    String shareBody = Constant.APP_URL_PREFIX + getPackageName();
                    share.putExtra(android.content.Intent.EXTRA_TEXT, shareSub + " " + shareBody);
                    startActivity(Intent.createChooser(share, "Share"));
                }catch(Exception e){
                }
                break;
            }
            default:{
                retVal = super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The foreground service is stopped while a screen is in front, and the bar is refreshed
        // because broadcasts sent while paused may have been missed.
        MusicUtils.killForegroundService(this);
        updatePlaybackControls();
        updateBottomActionBarInfo();
        startAppAd.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The filter lists the same five actions that PlaybackStatus.onReceive handles.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnotra.prodownload.playstatechanged");
        filter.addAction("com.pelnotra.prodownload.shufflemodechanged");
        filter.addAction("com.pelnotra.prodownload.repeatmodechanged");
        filter.addAction("com.pelnotra.prodownload.metachanged");
        filter.addAction("com.pelnotra.prodownload.refresh");
        registerReceiver(mPlaybackStatus, filter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Because && binds tighter than ||, playback moves to the background service while playing
        // in two cases. Either the app went to the background, or back was pressed on a
        // HomeActivity.
        if (MusicUtils.isPlaying()
                && (ApolloUtils.isApplicationSentToBackground(this) || mIsBackPressed && this instanceof HomeActivity)) {
                MusicUtils.startBackgroundService(this);
        }
        startAppAd.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The token is unbound once and nulled, so this block is skipped if the service was never
        // bound.
        if (mToken != null) {
            MusicUtils.unbindFromService(mToken);
            mToken = null;
        }
        // Unregister the receiver
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed here.
            unregisterReceiver(mPlaybackStatus);
        } catch (final Throwable e) {
        }

        // Remove any music status listeners
        mMusicStateListener.clear();
        // The progress loop reposts itself while music plays: it ends with the screen.
        mHandler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onBackPressed(){
        // The back-press ad is skipped in debug builds.
        if (!AppConfig.getInstance().isDebug()) {
            startAppAd.onBackPressed();
        }
        super.onBackPressed();
        // The flag is set after super.onBackPressed, so the onPause triggered by finishing this
        // activity sees it.
        mIsBackPressed = true;
    }
    private void initBottomActionBar(){
        // The seek bar reports touches to onTouch. The album art opens the album profile, and the
        // rest of the bar runs mOpenNowPlaying.
        mAudioController = (BottomActionBar) findViewById(R.id.fh);
        mPositionTextView = (TextView) findViewById(R.id.gz);
        mDurationTextView =(TextView) findViewById(R.id.gv);
        mTrackProgress = (SeekBar) findViewById(R.id.gy);
        mTrackProgress.setOnTouchListener(this);
        mPlayPauseButton = (PlayPauseButton) findViewById(R.id.gk);
        mShuffleButton =  (ShuffleButton)findViewById(R.id.fu);
        mRepeatButton = (RepeatButton) findViewById(R.id.ga);
        mTrackName = (TextView) findViewById(R.id.eq);
        mArtistName =(TextView) findViewById(R.id.eo);
        mAlbumArt = (ImageView)findViewById(R.id.ek);
        mAlbumArt.setOnClickListener(mOpenCurrentAlbumProfile);
        LinearLayout bottomActionBar = (LinearLayout) findViewById(R.id.gq);
        bottomActionBar.setOnClickListener(mOpenNowPlaying);
    }
    /**
     * Sets the track name, artist name, and album art.
     */
    private void updateBottomActionBarInfo() {
        // The text comes from the bound service through MusicUtils, while the artwork is loaded by
        // the image fetcher.
        mTrackName.setText(MusicUtils.getTrackName());
        mArtistName.setText(MusicUtils.getArtistName());
        ApolloUtils.getImageFetcher(this).loadCurrentArtwork(mAlbumArt);
    }

    /**
     * Sets the correct drawable states for the playback controls.
     */
    private void updatePlaybackControls() {
        // Set the play and pause image
        mPlayPauseButton.updateState();
        // Set the shuffle image
        mShuffleButton.updateShuffleState();
        // Set the repeat image
        mRepeatButton.updateRepeatState();
        // Every control refresh also makes sure the progress loop is running.
        startUpdateTrackProgress();
    }

    private void startUpdateTrackProgress() {
        // Guards against stacking several self-reposting progress runnables. The flag is cleared
        // in updateTrackProgress once playback is no longer playing; onDestroy ends the loop.
        if (!mUpdatingProgress) {
            // The flag is set before the first update so a re-entrant call cannot start a second
            // loop.
            mUpdatingProgress = true;
            updateTrackProgress();
        }
    }

    private void updateTrackProgress() {
        // Negative position or duration values are clamped to 0 before use.
        long position = MusicUtils.position();
        long duration = MusicUtils.duration();
        if (position < 0) {
            position = 0;
        }
        if (duration < 0) {
            duration = 0;
        }
        // A zero duration skips the division and leaves the seek bar where it was, though both
        // time labels are still written.
        if(duration > 0 ){
            // Progress is a 0 to 100 percentage; multiplying before dividing keeps long division
            // from truncating. For example, 45000 ms of a 180000 ms track gives 100 * 45000 /
            // 180000 = 25.
            final long progress = 100 * position / duration;
            mTrackProgress.setProgress((int) progress);
        }
        mPositionTextView.setText(Utils.getClockDurationString(position));
        mDurationTextView.setText(Utils.getClockDurationString(duration));

        // While playing, the next update is posted one second later. Otherwise the flag is cleared
        // so a later startUpdateTrackProgress can start a fresh loop.
        if (MusicUtils.isPlaying()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTrackProgress();
                }
            }, 1000);
        } else {
            mUpdatingProgress = false;
        }
    }

    /**
     * Touch the {@link SeekBar} to skip, rewind, or fast forward through the
     * track.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Seeking happens only when the finger lifts. Returning false lets the SeekBar handle the
        // touch itself and move its thumb.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MusicUtils.position();
            long duration = MusicUtils.duration();
            if (duration < 0) {
                duration = 0;
            }
            if(duration > 0 ){
                // The thumb fraction is scaled to the track length. For example, progress 25 of
                // max 100 on a 180000 ms track seeks to 45000 ms.
                final long trackposition = MusicUtils.duration()
                        * mTrackProgress.getProgress() / mTrackProgress.getMax();
                MusicUtils.seek(trackposition);
            }
        }
        return false;
    }

    /**
     * Set the {@link MusicStateListener} that way we can relay turning the
     * MusicPlayback back to whoever is listening it from our owned
     * implementation.
     *
     * @param status The listener to add.
     */
    public void setMusicStateListenerListener(final MusicStateListener status) {
        // Null listeners are ignored, and the same listener is not checked for duplicates.
        if (status != null) {
            mMusicStateListener.add(status);
        }
    }
    /**
     * Static, so every instance shares it. play sets it, and onPrepared reads it to show the
     * prepared song.
     */
    private static SongEntity mCurrentSong;
    // Headers sent with the stream request
    private static Map<String ,String> HEADERS =  new HashMap<String, String>();
    static{
        // Sent as request headers with every stream in setDataSource.
        HEADERS.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
    }
    /*************************************** STREAM PLAY *********************************************************/
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The preparing flag is cleared before start, then the bar switches from the placeholder
        // text to the song's own info.
        MusicUtils.setPreparingStream(false);
        MusicUtils.getStreamPlayer().start();
        mPlayPauseButton.updateState();
        showTrackInfo(mCurrentSong);
        startUpdateTrackProgress();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled, and under the MediaPlayer contract
        // onCompletion is then called, which refreshes the play button.
        MusicUtils.setPreparingStream(false);
        showTrackInfo(R.string.error_play_song);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayPauseButton.updateState();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffering percent fills the secondary progress on the same 0 to 100 scale as the
        // main progress.
        mTrackProgress.setSecondaryProgress(percent);
    }

    private void prepare(){
        // Resets the stream player, shows the streaming placeholder and zeroes both progress
        // layers before the new source is set.
        MusicUtils.getStreamPlayer().reset();
        showTrackInfo(R.string.streaming);
        mPlayPauseButton.updateState();
        mTrackProgress.setProgress(0);
        mTrackProgress.setSecondaryProgress(0);
    }

    private void getStreamUrl(final SongEntity songEntity){
        // The URL lookup runs off the main thread. onPostExecute runs back on the main thread, so
        // it can touch views.
        Utils.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {
            @Override protected Boolean doInBackground(Void... params) {
                // The controller returns whether a stream URL was obtained for this entity.
                return ControllerFactory.getMusicController().getStreamUrl(songEntity);
            }

            @Override protected void onPostExecute(Boolean result) {
                if(result){
                   // The same entity is handed back to play, which checks hasStreamUrl again.
                   play(songEntity);
                }else{
                    showTrackInfo(R.string.error_play_song);
                }
            }
        });
    }
    public void play(final SongEntity songEntity){
        // Service playback is stopped first. A new stream player is then created with this
        // activity as its listener for prepared, buffering, completion and error events.
        MusicUtils.stop();
        final MediaPlayer mediaPlayer = MusicUtils.createStreamPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mCurrentSong = songEntity;
        if(songEntity.hasStreamUrl()){
            final String path = songEntity.getStreamUrl();
            try{
                prepare();
                // prepareAsync returns at once and onPrepared later starts playback. The preparing
                // flag is only set if both calls succeed, and onPrepared or onError clears it.
                mediaPlayer.setDataSource(this, Uri.parse(path),HEADERS);
                mediaPlayer.prepareAsync();
                MusicUtils.setPreparingStream(true);
            } catch (Exception e) {
                showTrackInfo(R.string.error_play_song);
            }
            //Per 1 min show 1 start app Ad
            if(AppConfig.checkFromLaunchedTime(60000L)){
                // This is reached only in the stream-URL branch; the ad shows when the check on
                // the 60000 ms interval since launch passes.
                showStartAppAd();
            }

        }else{
            // With no URL yet, the lookup runs first and re-enters play when it finishes.
            getStreamUrl(songEntity);
        }
    }
    private void showTrackInfo(final int resId){
        // A status message takes the title slot while the artist text and artwork are cleared.
        mTrackName.setText(resId);
        mArtistName.setText("");
        mAlbumArt.setImageBitmap(null);
    }
    private void showTrackInfo(final SongEntity song){
        // The title and artist come from the entity, and the thumbnail URL is loaded
        // asynchronously into the album art view.
        mTrackName.setText(song.getTitle());
        mArtistName.setText(song.getArtist());
        ImageLoader.getInstance().displayImage(song.getThumbnail(),mAlbumArt, Constant.IMAGE_DISPLAY_OPTIONS);
    }
    /*************************************** END STREAM PLAY *********************************************************/

    protected void showStartAppAd(){
        // No ad in debug builds. After showAd, loadAd fetches the next ad, and any exception is
        // only logged.
        try{
            if (!AppConfig.getInstance().isDebug()) {
                startAppAd.showAd();
                startAppAd.loadAd();
            }
        }catch(Exception e){
            Log.e("",e);
        }

    };
    /**
     * Opens the current album profile
     */
    private final View.OnClickListener mOpenCurrentAlbumProfile = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View v) {
            // An audio id of -1 means no current track, so everything is shuffled instead of
            // opening the album profile.
            if (MusicUtils.getCurrentAudioId() != -1) {
                NavUtils.openAlbumProfile(BaseMusicActivity.this,  MusicUtils.getAlbumName(), MusicUtils.getArtistName());
            } else {
                // Nothing is playing, so shuffle everything
                MusicUtils.shuffleAll(BaseMusicActivity.this);
            }
            // When the current screen is a ProfileActivity it is finished after the click.
            if(BaseMusicActivity.this instanceof ProfileActivity){
                finish();
            }
        }
    };

    /**
     * Shuffles all songs when nothing is playing
     */
    private final View.OnClickListener mOpenNowPlaying = new View.OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View v) {
            // The bar click only acts when there is no current track; otherwise it does nothing.
            if (MusicUtils.getCurrentAudioId() == -1) {
                // Nothing is playing, so shuffle everything
                MusicUtils.shuffleAll(BaseMusicActivity.this);
            }
        }
    };


}
