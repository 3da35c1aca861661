/*
 * An image button that toggles playback through MusicUtils on each click and then redraws itself.
 * It shows the pause image while MusicUtils reports playing and the play image otherwise;
 * updateState can also be called from outside to resync it.
 */
package com.pelnotra.prodownload.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pelnotra.prodownload.R;
import com.pelnotra.prodownload.utils.MusicUtils;

/**
 * Plays or pauses the current track or stream, and shows which it would do.
 */
public class PlayPauseButton extends ImageButton implements View.OnClickListener {

    public PlayPauseButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        MusicUtils.playOrPause(getContext());
        updateState();
    }

    public void updateState() {
        setImageResource(MusicUtils.isPlaying() ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
    }
}
