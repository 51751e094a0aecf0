package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

/** Stand-in for the media player library (see SimpleExoPlayer): a media source. */
public interface MediaSource {
    /** Sets this source on an idle MediaPlayer. */
    void applyTo(MediaPlayer player) throws IOException;
}
