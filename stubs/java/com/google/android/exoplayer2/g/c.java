package com.google.android.exoplayer2.g;

import android.media.MediaPlayer;

import java.io.IOException;

/** Stand-in for the media player library (see r): a source played in a loop. */
public class c implements e {
    private final e source;

    public c(e source) {
        this.source = source;
    }

    @Override
    public void a(MediaPlayer player) throws IOException {
        source.a(player);
        player.setLooping(true);
    }
}
