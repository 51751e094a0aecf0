package com.google.android.exoplayer2;

/** Stand-in for the media player library (see SimpleExoPlayer): the timeline handed to listeners. */
public class Timeline {
}
