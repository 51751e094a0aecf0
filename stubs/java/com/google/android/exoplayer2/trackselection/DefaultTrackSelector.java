package com.google.android.exoplayer2.trackselection;

/** Stand-in for the media player library (see SimpleExoPlayer): the track selector; MediaPlayer selects its own tracks. */
public class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
