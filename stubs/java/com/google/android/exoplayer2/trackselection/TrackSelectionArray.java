package com.google.android.exoplayer2.trackselection;

/** Stand-in for the media player library (see SimpleExoPlayer): the track selections handed to listeners. */
public class TrackSelectionArray {
}
