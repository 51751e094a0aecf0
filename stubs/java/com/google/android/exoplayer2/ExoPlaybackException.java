package com.google.android.exoplayer2;

/** Stand-in for the media player library (see SimpleExoPlayer): a playback error. */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
