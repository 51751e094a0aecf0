package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Stand-in for the media player library (see SimpleExoPlayer): a data source, opened into a MediaPlayer. */
public interface DataSource {
    void open(MediaPlayer player, Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
