package com.google.android.exoplayer2.g;

/** Stand-in for the media player library (see r): the track groups handed to listeners. */
public class j {
}
