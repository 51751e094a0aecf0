package com.google.android.exoplayer2;

/** Stand-in for the media player library (see r): the timeline handed to listeners. */
public class s {
}
