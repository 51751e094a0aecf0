package com.google.android.exoplayer2;

/** Stand-in for the media player library (see r): a playback error. */
public class d_2 extends Exception {
    public d_2(String message, Throwable cause) {
        super(message, cause);
    }
}
