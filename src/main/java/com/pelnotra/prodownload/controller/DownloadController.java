/*
 * Downloads songs to external storage and keeps their rows in the music table and the device media
 * library in step. downloadSong stores a row marked downloading and remembers its remote id so the
 * song cannot be queued twice. It then starts a DownloadTask that resolves the stream URL through
 * the music controller, streams the bytes to a new file and reports progress. When the task ends
 * it marks the row downloaded or error and drops itself from the task map; on success it has the
 * media scanner index the file. Cancel, delete, archive and clear change rows and files, and each
 * change is broadcast to observers as a command.
 */
package com.pelnotra.prodownload.controller;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.provider.MusicTable;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.MusicUtils;
import com.pelnotra.prodownload.utils.Preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadController extends DataController {
    /**
     * Runs one download off the main thread; progress and the final result come back on the main
     * thread through onProgressUpdate and onPostExecute.
     */
    class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private SongEntity mSongEntity;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The boolean returned by the lookup is not checked here; if the URL is still
                // missing, new URL throws and the task returns false.
                if (!mSongEntity.hasStreamUrl()) {
                    mMusicController.getStreamUrl(mSongEntity);
                }

                URL url = new URL(mSongEntity.getStreamUrl());
                URLConnection conection = url.openConnection();
                conection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
                conection.connect();
                int lenghtOfFile = conection.getContentLength();
                // Input is buffered in 80 KB blocks, while each read below copies at most 10 KB.
                InputStream input = new BufferedInputStream(conection.getInputStream(), 8192 * 10);
                File file = createDonwloadFile(mSongEntity);
                // The path is saved to the row before any bytes arrive, so cancelling or deleting
                // a partly fetched song can still find and delete its file.
                mSongEntity.setLocalPath(file.getAbsolutePath());
                mMusicTable.updateSong(mSongEntity.getId(), mSongEntity);

                OutputStream output = new FileOutputStream(file);

                byte buffer[] = new byte[1024 * 10];
                long total = 0;
                int count = -1;
                // A cancelled download stops at its next read (the read itself ignores the
                // interrupt).
                while (!isCancelled() && (count = input.read(buffer)) != -1) {
                    total += count;
                    // Long arithmetic keeps total * 100 from overflowing on large files; 5120 of
                    // 10240 bytes gives 50. With no length given (-1) no progress is shown.
                    if (lenghtOfFile > 0) {
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }
                    output.write(buffer, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // A cancelled task also gets here, but AsyncTask then calls onCancelled instead of
                // onPostExecute, so this true never sets a status.
                return true;
            } catch (Exception e) {
                // Any failure, whether in the lookup, the network or the file, is logged and turns
                // into false.
                Log.e("", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a failed download frees its remote id for another downloadSong call; a finished
            // one keeps it so the same song is not fetched twice.
            if (!result) {
                mAddedUrl.remove(mSongEntity.getRemoteId());
            }
            mSongEntity.setStatus(result ? SongEntity.STATUS_DOWNLOADED : SongEntity.STATUS_ERROR);
            mMusicTable.updateSong(mSongEntity.getId(), mSongEntity);
            mTaskMap.remove(mSongEntity);
            notifyObservers(Command.UPDATE_DOWNLOAD_LIST, null);
            if(result) {
                notifyObservers(Command.UPDATE_LIBRARY, null);
                // Once the scanner has indexed the new file, the media store id is looked up by
                // path and saved on the row.
                updateAndroidLibrary(mSongEntity, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        long id = MusicUtils.getSongId(mContext, path);
                        mSongEntity.setAndroidId(id);
                        mMusicTable.updateSong(mSongEntity.getId(), mSongEntity);
                    }
                });
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Updates the shared entity in place, so a list from getDownloadList that holds this
            // same instance shows the new percentage.
            mSongEntity.setProgress(values[0]);
            notifyObservers(Command.UPDATE_DOWNLOAD_PROGRESS, mSongEntity);
        }

        public SongEntity getSongEntity() {
            return mSongEntity;
        }

        public void setSongEntity(SongEntity songEntity) {
            this.mSongEntity = songEntity;
        }
    }


    private Preferences mPreferences = Preferences.getInstance();
    private MusicTable mMusicTable;
    private MusicController mMusicController = ControllerFactory.getMusicController();
    /**
     * Live tasks, keyed by the entity returned from addNewSong. Other methods find a task only if
     * the entity they pass matches that key under SongEntity's equals and hashCode.
     */
    private Map<SongEntity, DownloadTask> mTaskMap = new HashMap<SongEntity, DownloadTask>();
    /**
     * Used as a set of remote ids that are queued or already downloaded; key and value are the
     * same string.
     */
    private Map<String, String> mAddedUrl = new HashMap<String, String>();

    public DownloadController(Context context) {
        super(context);

        mMusicTable = (MusicTable) mDataManager.getTable("music");
    }

    /**
     * The old row, and the file the failed try had begun, are deleted so addNewSong creates a
     * fresh one. downloadSong still refuses if the remote id is in mAddedUrl, which failed tasks
     * have already cleared.
     */
    public void retryDownloadSong(SongEntity songEntity) {
        deleteSong(songEntity);
        downloadSong(songEntity);
    }

    /**
     * Returns false and does nothing when the remote id is already in mAddedUrl. Otherwise the
     * entity is replaced by what addNewSong returns, which need not be the caller's object. That
     * instance becomes the task's key and is the one the task updates.
     */
    public boolean downloadSong(SongEntity songEntity) {
        boolean added = false;
        String songUrl = songEntity.getRemoteId();
        if (!mAddedUrl.containsKey(songUrl)) {
            // The id is claimed before the row or task exists, so a second call with the same
            // remote id returns false even while the first is still in progress.
            mAddedUrl.put(songUrl, songUrl);

            songEntity.setStatus(SongEntity.STATUS_DOWNLOADING);
            songEntity = mMusicTable.addNewSong(songEntity);

            DownloadTask downloadTask = new DownloadTask();
            downloadTask.setSongEntity(songEntity);
            mTaskMap.put(songEntity, downloadTask);
            downloadTask.execute();

            notifyObservers(Command.UPDATE_DOWNLOAD_LIST, null);
            added = true;
        }

        return added;
    }

    /**
     * Only a task in the RUNNING state is cancelled. In every case the row and any partial file
     * are deleted and the remote id is freed.
     */
    public void cancelDownload(SongEntity songEntity) {
        DownloadTask downloadTask = mTaskMap.get(songEntity);
        if (downloadTask != null) {
            if (downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                // cancel(true) interrupts the worker thread. The read loop sees isCancelled on its
                // next pass, and AsyncTask then calls onCancelled rather than onPostExecute.
                downloadTask.cancel(true);
            }
        }
        deleteSong(songEntity);
    }

    public void cancelAllDownload() {
        // Fetches every downloading row by asking for as many rows as the current downloading
        // count, starting at offset 0.
        ArrayList<SongEntity> songs = mMusicTable.getDownloadingSongs(0, getDownloadCount());
        for (SongEntity songEntity : songs) {
            DownloadTask downloadTask = mTaskMap.get(songEntity);
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
            deleteSong(songEntity);
        }
        // Tasks whose entity was not in that list are dropped from the map here as well.
        mTaskMap.clear();

        notifyObservers(Command.UPDATE_DOWNLOAD_LIST, null);
    }

    /**
     * Deletes the local file if a path is recorded, frees the remote id and removes the row. When
     * a file existed, its path is rescanned so the device library can catch up with the deletion.
     */
    public void deleteSong(SongEntity songEntity) {
        String localPath = songEntity.getLocalPath();
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            file.delete();
        }

        mAddedUrl.remove(songEntity.getRemoteId());
        mMusicTable.deleteSong(songEntity.getId());

        notifyObservers(Command.UPDATE_LIBRARY, null);
        notifyObservers(Command.UPDATE_DOWNLOAD_LIST, null);
        if (!TextUtils.isEmpty(localPath)) {
            updateAndroidLibrary(songEntity, null);
        }
    }

    /**
     * Only the status changes; the file and the remote id stay, so the song still cannot be queued
     * again.
     */
    public void archiveSong(SongEntity songEntity) {
        songEntity.setStatus(SongEntity.STATUS_ARCHIVED);
        mMusicTable.updateSong(songEntity.getId(), songEntity);

        notifyObservers(Command.UPDATE_DOWNLOAD_LIST, null);
    }

    public void clearLibrary() {
        // Clearing the remote ids lets every song be downloaded again once the table is cleared.
        mAddedUrl.clear();
        mMusicTable.clearLibrary();

        notifyObservers(Command.UPDATE_LIBRARY, null);
        notifyObservers(Command.UPDATE_DOWNLOAD_LIST, null);
    }

    /**
     * Rows that have a live task are swapped for the task's own entity, which carries the current
     * progress; the list is changed in place and returned.
     */
    public ArrayList<SongEntity> getDownloadList(int offset, int count) {
        ArrayList<SongEntity> downloadingSongs = mMusicTable.getDownloadingSongs(offset, count);
        int size = downloadingSongs.size();
        for (int i = 0; i < size; i++) {
            SongEntity songEntity = downloadingSongs.get(i);
            DownloadTask downloadTask = mTaskMap.get(songEntity);
            if (downloadTask != null) {
                downloadingSongs.set(i, downloadTask.getSongEntity());
            } else if (songEntity.getStatus() == SongEntity.STATUS_DOWNLOADING) {
                // marked as downloading but no task is running: mark as error
                songEntity.setStatus(SongEntity.STATUS_ERROR);
                mMusicTable.updateSong(songEntity.getId(), songEntity);
            }
        }

        return downloadingSongs;
    }

    /**
     * cancelAllDownload uses this count as its page size so that one query returns every
     * downloading row.
     */
    public int getDownloadCount() {
        return mMusicTable.getDownloadingCount();
    }

    public ArrayList<SongEntity> getLibraryList(int offset, int count) {
        return mMusicTable.getLibrarySongs(offset, count);
    }

    public int getLibraryCount() {
        return mMusicTable.getLibraryCount();
    }

    public long[] getLibraryIds() {
        return mMusicTable.getLibraryIds();
    }

    private void updateAndroidLibrary(SongEntity songEntity, MediaScannerConnection.OnScanCompletedListener listener) {
        // The one-element MIME array holds null, so the scanner infers the type from the file
        // extension. The wrapper always broadcasts UPDATE_ANDROID_LIBRARY after any caller's
        // listener has run.
        MediaScannerConnection.scanFile(mContext, new String[]{songEntity.getLocalPath()}, new String[1], new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (listener != null) {
                    listener.onScanCompleted(path, uri);
                }

                notifyObservers(Command.UPDATE_ANDROID_LIBRARY, null);
            }
        });
    }

    /**
     * Picks a file name that does not yet exist in the configured folder under external storage,
     * creating the folder if it is missing.
     */
    private File createDonwloadFile(SongEntity song) {
        File root = Environment.getExternalStorageDirectory();
        File externalFolder = new File(root, mPreferences.getDownloadFolder());
        if (!externalFolder.exists()) {
            externalFolder.mkdirs();
        }

        String name = song.getTitle();
        if (TextUtils.isEmpty(name)) {
            // An empty or null title falls back to a fixed base name.
            name = "music";
        }
        // Each run of characters other than letters, digits, dot and underscore becomes one
        // underscore: "My Song!" becomes "My_Song_".
        name = name.replaceAll("[^a-zA-Z0-9\\._]+", "_");
        File file = new File(externalFolder, name + ".mp3");
        // On a clash a counter starting at 0 is appended: if My_Song_.mp3 exists, the next tries
        // are My_Song_0.mp3, My_Song_1.mp3 and so on until one is free.
        if (file.exists()) {
            int index = 0;
            do {
                file = new File(externalFolder, name + index + ".mp3");
                index++;
            } while (file.exists());
        }

        return file;
    }
}
