/*
 * Backs a spinner whose entries are the given strings. The closed spinner shows a short label
 * built from the position, while the open drop-down shows each full string. Each view is inflated
 * only when the framework passes no view to reuse.
 */
package com.pelnotra.prodownload.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class EngineAdapter extends BaseAdapter {
    private String[] mEngines;
    private LayoutInflater mInflater;

    public EngineAdapter(Context context, String[] engines) {
          mEngines = engines;
          mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mEngines.length;
    }

    @Override
    public Object getItem(int position) {
        return mEngines[position];
    }

    @Override
    public long getItemId(int position) {
        // Every entry reports id -1, so ids cannot tell entries apart.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        // collapsed spinner shows only a short label for the source
        String displayString = (position == 0) ? "Src?" : ("#" + position);
        // The root of the platform spinner item layout is itself a TextView, so the row is cast
        // directly rather than searched for a child.
        TextView view = (TextView)row;
        view.setText(displayString);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
          TextView view = (TextView) (convertView == null ? mInflater.inflate(android.R.layout.
                  simple_spinner_dropdown_item, parent, false) : convertView);
            view.setText(mEngines[position]);
            return view;

    }
}
