package com.google.android.exoplayer2.extractor;

/** Stand-in for the media player library (see SimpleExoPlayer): the extractors factory; MediaPlayer picks its own. */
public class DefaultExtractorsFactory {
}
