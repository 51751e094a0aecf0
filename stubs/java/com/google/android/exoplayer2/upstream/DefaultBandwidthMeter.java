package com.google.android.exoplayer2.upstream;

/** Stand-in for the media player library (see SimpleExoPlayer): the bandwidth meter. */
public class DefaultBandwidthMeter {
}
