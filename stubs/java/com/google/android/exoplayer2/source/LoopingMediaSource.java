package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

/** Stand-in for the media player library (see SimpleExoPlayer): a source played in a loop. */
public class LoopingMediaSource implements MediaSource {
    private final MediaSource source;

    public LoopingMediaSource(MediaSource source) {
        this.source = source;
    }

    @Override
    public void applyTo(MediaPlayer player) throws IOException {
        source.applyTo(player);
        player.setLooping(true);
    }
}
