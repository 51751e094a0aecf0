package com.google.android.exoplayer2.j;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Stand-in for the media player library (see r): a data source, opened into a MediaPlayer. */
public interface f {
    void a(MediaPlayer player, Uri uri) throws IOException;

    interface a {
        f a();
    }
}
