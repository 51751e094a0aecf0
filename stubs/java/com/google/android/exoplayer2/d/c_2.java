package com.google.android.exoplayer2.d;

/** Stand-in for the media player library (see r): the extractors factory; MediaPlayer picks its own. */
public class c_2 {
}
