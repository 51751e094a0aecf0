package com.google.android.exoplayer2.i;

/** Stand-in for the media player library (see r): the track selector; MediaPlayer selects its own tracks. */
public class c {
    public c(a.a_2 trackSelectionFactory) {
    }
}
