package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/** Stand-in for the media player library (see SimpleExoPlayer): the player's event listener. */
public interface ExoPlayer {

    /**
     * Only the listener is declared; the library's ExoPlayer also declares the player's own
     * methods.
     */
    interface EventListener {
        void onPositionDiscontinuity();

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }
}
