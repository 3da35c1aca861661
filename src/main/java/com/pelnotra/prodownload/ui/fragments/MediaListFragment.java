package com.pelnotra.prodownload.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelnotra.prodownload.MusicStateListener;
import com.pelnotra.prodownload.ui.activities.BaseMusicActivity;

/**
 * A page of the device's music: a MediaStore cursor shown as a simple or detailed list, or as a
 * grid.
 */
public abstract class MediaListFragment extends SherlockFragment implements AdapterView.OnItemClickListener,
        MusicStateListener {

    protected AbsListView mListView;

    protected SimpleCursorAdapter mAdapter;

    /**
     * The rows, with _id and the two columns of getColumns().
     */
    protected abstract Cursor makeCursor();

    /**
     * The column shown first, then the one the detailed and grid layouts add.
     */
    protected abstract String[] getColumns();

    /**
     * "simple", "detailed" or "grid".
     */
    protected abstract String getLayout();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's refresh broadcast reaches the page through restartLoader.
        ((BaseMusicActivity) getActivity()).setMusicStateListenerListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final String layout = getLayout();
        if (layout.equals("grid")) {
            final GridView grid = new GridView(getActivity());
            grid.setNumColumns(2);
            mListView = grid;
        } else {
            mListView = new ListView(getActivity());
        }
        final boolean simple = layout.equals("simple");
        final String[] columns = getColumns();
        mAdapter = new SimpleCursorAdapter(getActivity(),
                simple ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2, makeCursor(),
                simple ? new String[] { columns[0] } : columns,
                simple ? new int[] { android.R.id.text1 } : new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onDestroyView() {
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    public void refresh() {
        if (mAdapter != null) {
            mAdapter.changeCursor(makeCursor());
        }
    }

    /**
     * The rows show no playing state, so a new track changes nothing.
     */
    @Override
    public void onMetaChanged() {
    }

    /**
     * The media store changed: the page queries it again.
     */
    @Override
    public void restartLoader() {
        refresh();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    }

    /**
     * Scrolls to the first row whose column holds the value.
     */
    protected void scrollTo(final String column, final String value) {
        final Cursor cursor = mAdapter != null ? mAdapter.getCursor() : null;
        if (cursor == null || value == null) {
            return;
        }
        final int index = cursor.getColumnIndexOrThrow(column);
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (value.equals(cursor.getString(index))) {
                mListView.setSelection(i);
                return;
            }
        }
    }
}
