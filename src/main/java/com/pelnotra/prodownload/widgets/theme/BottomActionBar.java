package com.pelnotra.prodownload.widgets.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar at the bottom that holds the playback controls.
 */
public class BottomActionBar extends LinearLayout {

    public BottomActionBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
