package com.google.android.exoplayer2;

/** Stand-in for the media player library (see SimpleExoPlayer): the load control; MediaPlayer buffers by itself. */
public class DefaultLoadControl {
}
