package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** Stand-in for the media player library (see SimpleExoPlayer): the media source of one Uri, read through a data source factory. */
public class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                Object eventListener) {
        // The extractors factory, event handler and event listener are ignored here; the library
        // parses with the first and reports load events to the others.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void applyTo(MediaPlayer player) throws IOException {
        dataSourceFactory.createDataSource().open(player, uri);
    }
}
