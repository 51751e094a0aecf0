package com.google.android.exoplayer2;

/** Stand-in for the media player library (see r): the player's event listener. */
public interface e_2 {

    interface a {
        /** Position discontinuity. */
        void a();

        /** Timeline changed. */
        void a(s timeline, Object manifest);

        /** Tracks changed. */
        void a(com.google.android.exoplayer2.g.j trackGroups, com.google.android.exoplayer2.i.g trackSelections);

        /** Loading changed. */
        void a(boolean isLoading);

        /** Player state changed. */
        void a(boolean playWhenReady, int playbackState);

        /** Player error. */
        void a(d_2 error);
    }
}
