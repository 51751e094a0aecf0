package com.google.android.exoplayer2.i;

/** Stand-in for the media player library (see r): the track selections handed to listeners. */
public class g {
}
