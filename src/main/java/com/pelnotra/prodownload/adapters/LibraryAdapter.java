/*
 * Lists saved songs using the song-row binding of the parent adapter and gives each row a button
 * that opens a two-choice dialog. The first choice deletes that row's song and the second clears
 * the whole library. Both act through the download controller taken from the factory at
 * construction.
 */
package com.pelnotra.prodownload.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.controller.DownloadController;
import com.pelnotra.prodownload.model.SongEntity;

public class LibraryAdapter extends MusicAdapter {
    private Activity mActivity;
    private DownloadController mDownloadController;

    public LibraryAdapter(Activity activity) {
        super(activity);
        mDownloadController = ControllerFactory.getDownloadController();
        mActivity = activity;
    }

    @Override
    protected int getLayout() {
        return R.layout.js;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final SongEntity songEntity = mSongs.get(position);

        // Runs on every call, not only when a row is first inflated, because a recycled row still
        // shows the previous song's details.
        showSongInfo(songEntity, row);

        View extendLayout = row.findViewById(R.id.he);
        createButtonListener(extendLayout, position);
        return row;
    }

    private void createButtonListener(View row, final int position) {
        ImageButton extendButton = (ImageButton) row.findViewById(R.id.hm);
        // A focusable button inside a list row keeps the list from receiving clicks on the row
        // itself, so the button is made non-focusable.
        extendButton.setFocusable(false);

        extendButton.setOnClickListener(new View.OnClickListener() {
           @Override
          public void onClick(View view) {

              // create context menu
              createContextMenu(position);
            }
        });
    }

    private void createContextMenu(final int position) {
        String[] itemMenus = new String[] { mActivity.getString(R.string.delete),
                mActivity.getString(R.string.clear_library) };
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.app_name).setItems(itemMenus, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into itemMenus, so 0 means delete and 1 means clear library.
                if(which == 0) {
                    // The song is looked up when the choice is made, using the position captured
                    // when the row was bound, so it reflects mSongs at click time.
                    SongEntity songEntity = mSongs.get(position);
                    mDownloadController.deleteSong(songEntity);
                } else if(which == 1) {
                    mDownloadController.clearLibrary();
                }
            }
        });
        AlertDialog menuDialog = builder.create();
        menuDialog.show();
    }
}
