package com.google.android.exoplayer2.i;

/** Stand-in for the media player library (see r): the adaptive track selection. */
public class a {

    public static class a_2 {
        public a_2(com.google.android.exoplayer2.j.j bandwidthMeter) {
        }
    }
}
