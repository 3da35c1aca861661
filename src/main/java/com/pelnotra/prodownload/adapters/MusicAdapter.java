/*
 * Holds a list of songs and turns each one into a list row: a subclass-supplied row layout into
 * which a source-specific detail layout is inserted once, when the row is first inflated. Each
 * song's source number doubles as its view type, so the list only hands back recycled rows built
 * for the same source, and the inserted detail layout stays valid. Subclasses call getView here to
 * get the row and then call showSongInfo to fill the title, thumbnail and source fields, casting
 * the song to the entity class of its source. A separate observer channel lets row buttons report
 * a command with a song to registered observers.
 */
package com.pelnotra.prodownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.model.EmpWorldSongEntity;
import com.pelnotra.prodownload.model.GoearJsonSongEntity;
import com.pelnotra.prodownload.model.GoearSongEntity;
import com.pelnotra.prodownload.model.GrooveSongEntity;
import com.pelnotra.prodownload.model.IyynJsonSongEntity;
import com.pelnotra.prodownload.model.JamendoJsonSongEntity;
import com.pelnotra.prodownload.model.KogouJsonSongEntity;
import com.pelnotra.prodownload.model.PleerJsonSongEntity;
import com.pelnotra.prodownload.model.PoiskSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Constant;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Observable;
import com.pelnotra.prodownload.utils.Observer;
import com.pelnotra.prodownload.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Subclasses supply the row layout through getLayout. In their own getView they call this getView
 * and then showSongInfo, since the base getView only creates or reuses a row and binds no data.
 */
public abstract class MusicAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    /**
     * Backs every position; setSongs swaps in the caller's list itself, while addSongs copies
     * elements into whichever list is current.
     */
    protected ArrayList<SongEntity> mSongs;
    /**
     * Each adapter creates its own notifier, which carries the row commands handled by the
     * observer methods below.
     */
    protected Observable mNotifier = new Observable();

    // image loader
    protected ImageLoader mImageLoader;

    public MusicAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSongs = new ArrayList<SongEntity>();
        // The loader is the library's shared singleton; showSongInfo uses it to fetch thumbnails
        // for some sources.
        mImageLoader = ImageLoader.getInstance();
    }

    public void addSongs(ArrayList<SongEntity> songs) {
        // If the current list came from setSongs, this also grows the caller's list, since the two
        // are the same object.
        mSongs.addAll(songs);
        notifyDataSetChanged();
    }

    public void setSongs(ArrayList<SongEntity> songs) {
        // No copy is made, so changes the caller later makes to this list appear here on the next
        // refresh, and clear() empties the caller's list.
        mSongs = songs;
        notifyDataSetChanged();
    }

    public SongEntity getSong(int location) {
        // Like getItem, this throws IndexOutOfBoundsException for a position outside 0 to
        // getCount() - 1.
        return mSongs.get(location);
    }

    public void clear() {
        mSongs.clear();
        notifyDataSetChanged();
    }

    // override methods
    @Override
    public int getCount() {
        return mSongs.size();
    }

    @Override
    public Object getItem(int position) {
        return mSongs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
      // Android requires every value returned by getItemViewType to lie between 0 and this count
      // minus one, so each source number must be below getSourceCount().
      return SongEntity.getSourceCount();
    }

    @Override
    public int getItemViewType(int position) {
      SongEntity songEntity = mSongs.get(position);
      // Using the source as the view type means the list only passes back a recycled row built for
      // a song of the same source. That lets getView keep the detail layout it added earlier.
      return songEntity.getSource();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // With no parent given, the root's XML layout parameters are not applied at inflation.
            row = mInflater.inflate(getLayout(), null);

            // get type
            int viewType = getItemViewType(position);
            // The detail layout is added only on first inflation; adding it again to a reused row
            // would put a second copy in the container.
            addSongInfo(row, viewType);
        }
        return row;
    }

    /**
     * Compares viewType with each source constant in turn and adds the matching detail layout to
     * the R.id.hy container; for example, a SOURCE_POISK row receives R.layout.jn.
     */
    protected void addSongInfo(View row, int viewType) {
        View songInfo = null;
        LinearLayout songInfoContainer = (LinearLayout) row.findViewById(R.id.hy);

        // inflate the info layout matching the source
        if(viewType == SongEntity.SOURCE_GOEAR) {
          Log.d("inflate view type goear " + viewType);
          songInfo = mInflater.inflate(R.layout.jk, null);
        } else if(viewType == SongEntity.SOURCE_GOEAR_JSON) {
          songInfo = mInflater.inflate(R.layout.iu, null);
          Log.d("inflate view type goear json " + viewType);
        } else if (viewType == SongEntity.SOURCE_PLEER_JSON) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.jm, null);
        } else if (viewType == SongEntity.SOURCE_IYYN_JSON) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.jo, null);
        } else if (viewType == SongEntity.SOURCE_JAMENDO_JSON) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.jc, null);
        } else if (viewType == SongEntity.SOURCE_KOGOU_JSON) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.jl, null);
        } else if (viewType == SongEntity.SOURCE_POISK) {
            Log.d("inflate view type pleer json " + viewType);
            songInfo = mInflater.inflate(R.layout.jn, null);
        } else if (viewType == SongEntity.SOURCE_EMP3WORLD) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.iy, null);
        } else  if (viewType == SongEntity.SOURCE_OLIMPZ) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.jj, null);
        } else if (viewType == SongEntity.SOURCE_GROOVE) {
          Log.d("inflate view type pleer json " + viewType);
          songInfo = mInflater.inflate(R.layout.ji, null);
        } else {
          // unknown source
          Log.e("MusicAdapter unknown source: " + viewType);
        }

        // An unknown source only logs an error and leaves the container empty, so the row keeps
        // just the base layout.
        if(songInfo != null) {
          songInfoContainer.addView(songInfo);
        }
    }

    /**
     * Runs on every bind because rows are recycled. It sets the title for any source, loads a
     * thumbnail for four sources, and casts the song to its source's entity class, so a song whose
     * getSource does not match its class throws ClassCastException.
     */
    protected void showSongInfo(SongEntity songEntity, View row) {
        // thumb and title
        ImageView thumb = (ImageView) row.findViewById(R.id.ii);
        TextView title = (TextView) row.findViewById(R.id.hr);
        title.setText(songEntity.getTitle());

        int viewType = songEntity.getSource();

        // fill in the source specific info
        if(viewType == SongEntity.SOURCE_GOEAR) {
          Log.d("show view type goear");
          mImageLoader.displayImage(songEntity.getThumbnail(), thumb, Constant.IMAGE_DISPLAY_OPTIONS);
          showGoearInfo((GoearSongEntity)songEntity, row);
        } else if(viewType == SongEntity.SOURCE_GOEAR_JSON) {
          Log.d("show view type goear json");
            mImageLoader.displayImage(songEntity.getThumbnail(), thumb, Constant.IMAGE_DISPLAY_OPTIONS);
          showGoearJsonInfo((GoearJsonSongEntity)songEntity, row);
        }else if (viewType == SongEntity.SOURCE_PLEER_JSON) {
          Log.d("show view type pleer json");
          showPleerJsonInfo((PleerJsonSongEntity)songEntity, row);
        } else if (viewType == SongEntity.SOURCE_JAMENDO_JSON) {
          Log.d("show view type pleer json");
          mImageLoader.displayImage(songEntity.getThumbnail(), thumb, Constant.IMAGE_DISPLAY_OPTIONS);
          showJamendoJsonInfo((JamendoJsonSongEntity)songEntity, row);
        } else if (viewType == SongEntity.SOURCE_IYYN_JSON) {
          Log.d("show view type jamedo json");
          showIyynJsonInfo((IyynJsonSongEntity)songEntity, row);
        } else if (viewType == SongEntity.SOURCE_KOGOU_JSON) {
          Log.d("show view type kogou json");
          showKogouJsonInfo((KogouJsonSongEntity)songEntity, row);
        } else if (viewType == SongEntity.SOURCE_POISK) {
            Log.d("show view type kogou json");
            showPoiskInfo((PoiskSongEntity)songEntity, row);
        } else if (viewType == SongEntity.SOURCE_EMP3WORLD) {
          Log.d("show view type kogou json");
          showEmpWorldInfo((EmpWorldSongEntity)songEntity, row);
        } else if (viewType == SongEntity.SOURCE_OLIMPZ) {
          Log.d("show view type kogou json");
        } else if (viewType == SongEntity.SOURCE_GROOVE) {
          Log.d("show view type groove json");
          mImageLoader.displayImage(songEntity.getThumbnail(), thumb, Constant.IMAGE_DISPLAY_OPTIONS);
          showGrooveInfo((GrooveSongEntity)songEntity, row);
        }
    }

    // show different type of UI
    protected void showGoearInfo(GoearSongEntity songEntity, View row) {
      // These ids live in the detail layout that addSongInfo inserted, which matches this source
      // because view types follow sources.
      TextView artist = (TextView) row.findViewById(R.id.hl);
      TextView bitrate = (TextView) row.findViewById(R.id.ic);
      TextView downloadCount = (TextView) row.findViewById(R.id.ha);
      TextView duration = (TextView) row.findViewById(R.id.ia);

      artist.setText(songEntity.getArtist());
      bitrate.setText(String.valueOf(songEntity.getBitrate()) + " Kpbs");
      downloadCount.setText(String.valueOf(songEntity.getPlayCount()));
      duration.setText(Utils.getDurationString(songEntity.getDuration()));
    }

    protected void showGoearJsonInfo(GoearJsonSongEntity songEntity, View row) {
        TextView artist = (TextView) row.findViewById(R.id.hl);
        TextView downloadCount = (TextView) row.findViewById(R.id.ha);
        TextView duration = (TextView) row.findViewById(R.id.ia);

        artist.setText(songEntity.getArtist());
        duration.setText(Utils.getDurationString(songEntity.getDuration()));
    }

    protected void showPleerJsonInfo(PleerJsonSongEntity songEntity, View row) {
      TextView artist = (TextView) row.findViewById(R.id.hl);
      TextView bitrate = (TextView) row.findViewById(R.id.ic);
      TextView downloadCount = (TextView) row.findViewById(R.id.ha);
      TextView duration = (TextView) row.findViewById(R.id.ia);

      artist.setText(songEntity.getArtist());
      bitrate.setText(String.valueOf(songEntity.getBitrate()));
      duration.setText(Utils.getDurationString(songEntity.getDuration()));
    }

    protected void showIyynJsonInfo(IyynJsonSongEntity songEntity, View row) {
        TextView artist = (TextView) row.findViewById(R.id.hl);
        TextView bitrate = (TextView) row.findViewById(R.id.ic);
        TextView downloadCount = (TextView) row.findViewById(R.id.ha);
        TextView duration = (TextView) row.findViewById(R.id.ia);

        artist.setText(songEntity.getArtist());
        bitrate.setText(String.valueOf(songEntity.getBitrate()));
        duration.setText(songEntity.getDuration());
    }

    protected void showJamendoJsonInfo(JamendoJsonSongEntity songEntity, View row) {
      TextView artist = (TextView) row.findViewById(R.id.hl);
      TextView duration = (TextView) row.findViewById(R.id.ia);

      artist.setText(songEntity.getArtist());
      duration.setText(Utils.getDurationString(songEntity.getDuration()));
    }

    protected void showKogouJsonInfo(KogouJsonSongEntity songEntity, View row) {
      TextView bitrate = (TextView) row.findViewById(R.id.ic);
      TextView duration = (TextView) row.findViewById(R.id.ia);

      bitrate.setText(String.valueOf(songEntity.getBitrate()));
      duration.setText(Utils.getDurationString(songEntity.getDuration()));
    }

    protected void showPoiskInfo(PoiskSongEntity songEntity, View row) {
        TextView bitrate = (TextView) row.findViewById(R.id.ic);
        TextView duration = (TextView) row.findViewById(R.id.ia);

        bitrate.setText(songEntity.getBitrate() + " kbps");
        duration.setText(songEntity.getDuration());
    }

    protected void showEmpWorldInfo(EmpWorldSongEntity songEntity, View row) {

    }

    /**
     * Fills only the artist; the thumbnail for this source was already requested in showSongInfo.
     */
    protected void showGrooveInfo(GrooveSongEntity songEntity, View row) {
      TextView artist = (TextView) row.findViewById(R.id.hl);

      artist.setText(songEntity.getArtist());
    }

    // In order to notify the clicks on a specific item in list to Controllers,
    // implement Observable/Observer patterns.
    public Observable getNotifier() {
        // Exposes the notifier itself, so callers can register observers on it directly or through
        // addObserver.
        return mNotifier;
    }

    // notify the observers
    public void notifyObservers(Command cmd, Object data) {
        // Packs the command and its payload into one event; SearchAdapter's download button, for
        // example, sends DOWNLOAD_SONG with that row's song.
        DataEvent e = new DataEvent(cmd, data);
        mNotifier.notifyObservers(e);
    }

    public void notifyObservers(DataEvent event) {
        mNotifier.notifyObservers(event);
    }

    public void addObserver(Observer o) {
        mNotifier.addObserver(o);
    }

    public void deleteObserver(Observer o) {
        mNotifier.deleteObserver(o);
    }

    public void update(Observable o, DataEvent event) {
        // The sending observable is ignored, and the event is re-sent unchanged to this adapter's
        // own observers.
        notifyObservers(event);
    }

    /**
     * The returned layout must contain the R.id.hy container filled by addSongInfo, plus the
     * R.id.hr title and R.id.ii thumbnail views read by showSongInfo.
     */
    protected abstract int getLayout();
}
