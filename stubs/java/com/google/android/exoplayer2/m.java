package com.google.android.exoplayer2;

import java.io.IOException;

/** Stand-in for the media player library (see r): data that could not be parsed. */
public class m extends IOException {
    public m(String message, Throwable cause) {
        super(message, cause);
    }
}
