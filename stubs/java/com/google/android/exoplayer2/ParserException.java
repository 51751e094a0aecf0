package com.google.android.exoplayer2;

import java.io.IOException;

/** Stand-in for the media player library (see SimpleExoPlayer): data that could not be parsed. */
public class ParserException extends IOException {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
