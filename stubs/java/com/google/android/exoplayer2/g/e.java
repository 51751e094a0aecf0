package com.google.android.exoplayer2.g;

import android.media.MediaPlayer;

import java.io.IOException;

/** Stand-in for the media player library (see r): a media source. */
public interface e {
    /** Sets this source on an idle MediaPlayer. */
    void a(MediaPlayer player) throws IOException;
}
