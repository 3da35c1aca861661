/*
 * An image button that advances the repeat mode through MusicUtils on each click. It then redraws
 * from the mode MusicUtils reports, so the image follows the service's actual mode rather than a
 * local copy.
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
 * Steps the repeat mode (none, all, current) and shows it.
 */
public class RepeatButton extends ImageButton implements View.OnClickListener {

    public RepeatButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        MusicUtils.cycleRepeat();
        updateRepeatState();
    }

    public void updateRepeatState() {
        switch (MusicUtils.getRepeatMode()) {
            case MusicService.REPEAT_ALL:
                setImageResource(R.drawable.btn_playback_repeat_all);
                break;
            case MusicService.REPEAT_CURRENT:
                setImageResource(R.drawable.btn_playback_repeat_one);
                break;
            // Any mode other than REPEAT_ALL and REPEAT_CURRENT, including an unknown value, falls
            // to the plain repeat image.
            default:
                setImageResource(R.drawable.btn_playback_repeat);
                break;
        }
    }
}
