/*
 * Puts two players behind one set of static calls: the bound playback service, reached through
 * mService, and a local MediaPlayer for streams. Each playback query checks the stream first, and
 * while sStreamPlayer exists the service is not asked. A RemoteException or a missing service
 * falls back to a neutral value: false, -1, null or the none mode. playAll and stop release the
 * stream, and createStreamPlayer replaces any earlier one, so at most one stream player exists at
 * a time.
 */
package com.pelnotra.prodownload.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.pelnotra.prodownload.IApolloService;
import com.pelnotra.prodownload.MusicService;
import com.pelnotra.prodownload.controller.ControllerFactory;

import java.util.Random;

/**
 * Static front of the playback service and of the player that streams a search result. While a
 * result streams, the playback calls speak of the stream player.
 */
public final class MusicUtils {

	/**
	 * Public and checked for null before each use; while it is null the calls below return their
	 * fallback values.
	 */
	public static IApolloService mService = null;

	private static MediaPlayer sStreamPlayer;

	/**
	 * True while the stream prepares. In that time position and duration read 0, and seek and play
	 * or pause do nothing, since a preparing MediaPlayer may not be queried.
	 */
	private static boolean sPreparingStream = false;

	public static final class ServiceToken {
		private final Context mContext;
		private final ServiceConnection mConnection;

		private ServiceToken(final Context context, final ServiceConnection connection) {
			mContext = context;
			mConnection = connection;
		}
	}

	public static final ServiceToken bindToService(final Activity activity, final ServiceConnection callback) {
		final Intent intent = new Intent(activity, MusicService.class);
		// Started before binding so the service keeps running after the activity unbinds; the bind
		// flags are 0, so binding alone does not create it.
		activity.startService(intent);
		if (activity.bindService(intent, callback, 0)) {
			return new ServiceToken(activity, callback);
		}
		// Null when binding failed; unbindFromService dereferences the token, so only a non-null
		// one can be passed to it.
		return null;
	}

	public static void unbindFromService(final ServiceToken token) {
		token.mContext.unbindService(token.mConnection);
	}

	/**
	 * The app is in front again: the notification goes.
	 */
	public static void killForegroundService(final Context context) {
		try {
			if (mService != null) {
				mService.stopBackground();
			}
		} catch (final RemoteException ignored) {
		}
	}

	/**
	 * The app went to the background while playing: the notification stands for it.
	 */
	public static void startBackgroundService(final Context context) {
		try {
			if (mService != null) {
				mService.startBackground();
			}
		} catch (final RemoteException ignored) {
		}
	}

	private static boolean isStreaming() {
		return sStreamPlayer != null;
	}

	public static boolean isPlaying() {
		if (isStreaming()) {
			// A stream that is still preparing counts as not playing.
			return !sPreparingStream && sStreamPlayer.isPlaying();
		}
		try {
			return mService != null && mService.isPlaying();
		} catch (final RemoteException ignored) {
		}
		return false;
	}

	public static long position() {
		if (isStreaming()) {
			return sPreparingStream ? 0 : sStreamPlayer.getCurrentPosition();
		}
		try {
			if (mService != null) {
				return mService.position();
			}
		} catch (final RemoteException ignored) {
		}
		// -1 means there is no player to ask, while 0 means a stream is still preparing.
		return -1;
	}

	public static long duration() {
		if (isStreaming()) {
			return sPreparingStream ? 0 : sStreamPlayer.getDuration();
		}
		try {
			if (mService != null) {
				return mService.duration();
			}
		} catch (final RemoteException ignored) {
		}
		return -1;
	}

	public static void seek(final long position) {
		if (isStreaming()) {
			if (!sPreparingStream) {
				// MediaPlayer.seekTo takes an int of milliseconds, hence the cast.
				sStreamPlayer.seekTo((int) position);
			}
			return;
		}
		try {
			if (mService != null) {
				mService.seek(position);
			}
		} catch (final RemoteException ignored) {
		}
	}

	/**
	 * Plays or pauses whichever player is current. A stream says so itself, as the service does by
	 * its broadcast.
	 */
	public static void playOrPause(final Context context) {
		try {
			if (isStreaming()) {
				if (sPreparingStream) {
					return;
				}
				if (sStreamPlayer.isPlaying()) {
					sStreamPlayer.pause();
				} else {
					sStreamPlayer.start();
				}
				context.sendBroadcast(new Intent(MusicService.PLAYSTATE_CHANGED));
			} else if (mService != null) {
				if (mService.isPlaying()) {
					mService.pause();
				} else {
					mService.play();
				}
			}
		} catch (final RemoteException ignored) {
		}
	}

	/**
	 * Stops both the stream and the service's playback.
	 */
	public static void stop() {
		// The stream is released first, so after stop no stream is current and later queries go to
		// the service again.
		releaseStreamPlayer();
		try {
			if (mService != null) {
				mService.stop();
			}
		} catch (final RemoteException ignored) {
		}
	}

	public static MediaPlayer createStreamPlayer() {
		// Any earlier stream is released before the new one is made, and the preparing flag is
		// cleared with it.
		releaseStreamPlayer();
		sStreamPlayer = new MediaPlayer();
		sStreamPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Returned unprepared; the preparing flag is what keeps the other calls off it until
		// preparation ends.
		return sStreamPlayer;
	}

	public static MediaPlayer getStreamPlayer() {
		return sStreamPlayer;
	}

	public static void setPreparingStream(final boolean preparing) {
		sPreparingStream = preparing;
	}

	private static void releaseStreamPlayer() {
		if (sStreamPlayer != null) {
			sStreamPlayer.release();
			sStreamPlayer = null;
		}
		// Cleared even when there was no player, so the next stream starts unflagged.
		sPreparingStream = false;
	}

	public static int getShuffleMode() {
		try {
			if (mService != null) {
				return mService.getShuffleMode();
			}
		} catch (final RemoteException ignored) {
		}
		return MusicService.SHUFFLE_NONE;
	}

	public static void cycleShuffle() {
		try {
			if (mService != null) {
				// Toggles between none and normal; any other mode also becomes none.
				mService.setShuffleMode(mService.getShuffleMode() == MusicService.SHUFFLE_NONE
						? MusicService.SHUFFLE_NORMAL : MusicService.SHUFFLE_NONE);
			}
		} catch (final RemoteException ignored) {
		}
	}

	public static int getRepeatMode() {
		try {
			if (mService != null) {
				return mService.getRepeatMode();
			}
		} catch (final RemoteException ignored) {
		}
		return MusicService.REPEAT_NONE;
	}

	/**
	 * None, then all, then the current track, then none again.
	 */
	public static void cycleRepeat() {
		try {
			if (mService != null) {
				switch (mService.getRepeatMode()) {
				case MusicService.REPEAT_NONE:
					mService.setRepeatMode(MusicService.REPEAT_ALL);
					break;
				case MusicService.REPEAT_ALL:
					mService.setRepeatMode(MusicService.REPEAT_CURRENT);
					break;
				// REPEAT_CURRENT and any unknown mode go back to none.
				default:
					mService.setRepeatMode(MusicService.REPEAT_NONE);
					break;
				}
			}
		} catch (final RemoteException ignored) {
		}
	}

	public static String getTrackName() {
		try {
			if (mService != null) {
				return mService.getTrackName();
			}
		} catch (final RemoteException ignored) {
		}
		return null;
	}

	public static String getArtistName() {
		try {
			if (mService != null) {
				return mService.getArtistName();
			}
		} catch (final RemoteException ignored) {
		}
		return null;
	}

	public static String getAlbumName() {
		try {
			if (mService != null) {
				return mService.getAlbumName();
			}
		} catch (final RemoteException ignored) {
		}
		return null;
	}

	/**
	 * -1 when no track is current.
	 */
	public static long getCurrentAudioId() {
		try {
			if (mService != null) {
				return mService.getAudioId();
			}
		} catch (final RemoteException ignored) {
		}
		// Also -1 when no service is bound or the call fails.
		return -1;
	}

	public static long getCurrentAlbumId() {
		try {
			if (mService != null) {
				return mService.getAlbumId();
			}
		} catch (final RemoteException ignored) {
		}
		return -1;
	}

	public static String getFilePath() {
		try {
			if (mService != null) {
				return mService.getPath();
			}
		} catch (final RemoteException ignored) {
		}
		return null;
	}

	public static void toggleFavorite() {
		try {
			if (mService != null) {
				mService.toggleFavorite();
			}
		} catch (final RemoteException ignored) {
		}
	}

	public static boolean isFavorite() {
		try {
			return mService != null && mService.isFavorite();
		} catch (final RemoteException ignored) {
		}
		return false;
	}

	/**
	 * The device's songs, in the Songs page's order.
	 */
	public static Cursor makeSongCursor(final Context context, final String selection, final String[] selectionArgs) {
		// The caller's selection is ANDed onto IS_MUSIC=1, so "album=? AND artist=?" becomes
		// "is_music=1 AND album=? AND artist=?" and only music tracks show; _ID is projected for
		// getSongListForCursor and the adapters.
		return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.ALBUM },
				MediaStore.Audio.Media.IS_MUSIC + "=1" + (selection != null ? " AND " + selection : ""),
				selectionArgs, PreferenceUtils.getInstace(context).getSongSortOrder());
	}

	/**
	 * The ids of the cursor's rows, in order; the cursor is closed.
	 */
	public static long[] getSongListForCursor(final Cursor cursor) {
		if (cursor == null) {
			return new long[0];
		}
		// One slot per row; moveToPosition returns false past the last row, so 3 rows fill slots 0
		// to 2 and the loop stops at 3.
		final long[] list = new long[cursor.getCount()];
		final int column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		for (int i = 0; cursor.moveToPosition(i); i++) {
			list[i] = cursor.getLong(column);
		}
		cursor.close();
		return list;
	}

	/**
	 * Plays the list from the position; a forced shuffle turns shuffle on and starts anywhere.
	 */
	public static void playAll(final Context context, final long[] list, int position, final boolean forceShuffle) {
		// Checked before the stream is released, so an empty list or an unbound service leaves a
		// stream playing.
		if (list.length == 0 || mService == null) {
			return;
		}
		releaseStreamPlayer();
		try {
			if (forceShuffle) {
				mService.setShuffleMode(MusicService.SHUFFLE_NORMAL);
				// With a list of length 5 the start is 0 to 4, whatever position was passed.
				position = new Random().nextInt(list.length);
			}
			// The service takes the id list and the start index; the stream was released just
			// before, so service playback is current.
			mService.open(list, position);
		} catch (final RemoteException ignored) {
		}
	}

	public static void shuffleAll(final Context context) {
		// Every music track in the song sort order, shuffled from a random start.
		playAll(context, getSongListForCursor(makeSongCursor(context, null, null)), 0, true);
	}

	public static void playAllSongs(final Context context, final int position) {
		playAll(context, getSongListForCursor(makeSongCursor(context, null, null)), position, false);
	}

	public static void shuffleAllSongs(final Context context, final int position) {
		// forceShuffle replaces the position with a random one.
		playAll(context, getSongListForCursor(makeSongCursor(context, null, null)), position, true);
	}

	public static void playFavorites(final Context context) {
		playAll(context, PreferenceUtils.getInstace(context).getFavorites(), 0, false);
	}

	public static void shuffleFavorites(final Context context) {
		playAll(context, PreferenceUtils.getInstace(context).getFavorites(), 0, true);
	}

	/**
	 * The library's songs, newest first, as the Library page lists them.
	 */
	public static void playAllDownloadedSongs(final Context context, final int position, final boolean shuffle) {
		playAll(context, ControllerFactory.getDownloadController().getLibraryIds(), position, shuffle);
	}

	/**
	 * The MediaStore id of a file, -1 if it has none.
	 */
	public static long getSongId(final Context context, final String path) {
		// Matches the stored file path exactly; the first row's id wins.
		final Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?", new String[] { path },
				null);
		long id = -1;
		// A null cursor or no match keeps -1.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}
}
