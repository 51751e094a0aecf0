package com.google.android.exoplayer2.source;

/** Stand-in for the media player library (see SimpleExoPlayer): the track groups handed to listeners. */
public class TrackGroupArray {
}
