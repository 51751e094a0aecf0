package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** Stand-in for the media player library (see SimpleExoPlayer): the player view; MediaPlayer here plays without a surface, so it shows nothing. */
public class SimpleExoPlayerView extends FrameLayout {
    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
    }

    /**
     * Both setters do nothing here; the library's view attaches the player's video and shows
     * playback controls.
     */
    public void setPlayer(SimpleExoPlayer player) {
    }
}
