package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.r;

/** Stand-in for the media player library (see r): the player view; MediaPlayer here plays without a surface, so it shows nothing. */
public class b extends FrameLayout {
    public b(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
    }

    public void setPlayer(r player) {
    }
}
