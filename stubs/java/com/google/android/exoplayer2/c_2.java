package com.google.android.exoplayer2;

/** Stand-in for the media player library (see r): the load control; MediaPlayer buffers by itself. */
public class c_2 {
}
