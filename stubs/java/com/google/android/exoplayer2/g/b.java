package com.google.android.exoplayer2.g;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.j.f;

import java.io.IOException;

/** Stand-in for the media player library (see r): the media source of one Uri, read through a data source factory. */
public class b implements e {
    private final Uri uri;
    private final f.a dataSourceFactory;

    public b(Uri uri, f.a dataSourceFactory, com.google.android.exoplayer2.d.c_2 extractorsFactory,
             Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void a(MediaPlayer player) throws IOException {
        dataSourceFactory.a().a(player, uri);
    }
}
