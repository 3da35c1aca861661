/*
 * Lists search results with the song-row binding of the parent adapter and gives each row a
 * download button. The button reports a download command, with that row's song, to the adapter's
 * observers.
 */
package com.pelnotra.prodownload.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;

public class SearchAdapter extends MusicAdapter {

  public SearchAdapter(Context context) {
    super(context);
  }

  @Override
  protected int getLayout() {
    return R.layout.kf;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View row = super.getView(position, convertView, parent);
    final SongEntity songEntity = mSongs.get(position);

    showSongInfo(songEntity, row);

    View extendLayout = row.findViewById(R.id.he);
    createButtonListener(extendLayout, songEntity);
    return row;
  }

  private void createButtonListener(View row, final SongEntity songEntity) {
    ImageButton songDownload = (ImageButton) row.findViewById(R.id.gw);
    // Kept non-focusable so that clicks on the row itself still reach the list.
    songDownload.setFocusable(false);
    songDownload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Sends the song captured when the row was last bound, not one looked up at click time.
        notifyObservers(Command.DOWNLOAD_SONG, songEntity);
      }
    });
  }
}
