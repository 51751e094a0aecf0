package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Stand-in for the media player library (see SimpleExoPlayer): the adaptive track selection. */
public class AdaptiveTrackSelection {

    public static class Factory {
        /**
         * The bandwidth meter is ignored here.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
