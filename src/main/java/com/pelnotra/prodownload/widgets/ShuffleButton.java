/*
 * An image button that advances the shuffle mode through MusicUtils on a click and redraws from
 * the mode it reports.
 */
package com.pelnotra.prodownload.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pelnotra.prodownload.MusicService;
import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.utils.MusicUtils;

/**
 * Turns shuffle on or off, and shows whether it is on.
 */
public class ShuffleButton extends ImageButton implements View.OnClickListener {

    public ShuffleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        MusicUtils.cycleShuffle();
        updateShuffleState();
    }

    public void updateShuffleState() {
        // Only SHUFFLE_NONE shows the plain image; every other mode shares the shuffle-all image.
        setImageResource(MusicUtils.getShuffleMode() == MusicService.SHUFFLE_NONE ? R.drawable.btn_playback_shuffle
                : R.drawable.btn_playback_shuffle_all);
    }
}
