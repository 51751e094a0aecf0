package com.google.android.exoplayer2.j;

/** Stand-in for the media player library (see r): the bandwidth meter. */
public class j {
}
