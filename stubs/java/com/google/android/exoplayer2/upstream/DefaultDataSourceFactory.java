package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Stand-in for the media player library (see SimpleExoPlayer): the data source factory for files and asset:/// Uris. */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        // The user agent is ignored; the library sends it on HTTP requests.
        this.context = context;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public void open(MediaPlayer player, Uri uri) throws IOException {
                if ("asset".equals(uri.getScheme())) {
                    AssetFileDescriptor afd = context.getAssets().openFd(uri.getPath().substring(1));
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    player.setDataSource(context, uri);
                }
            }
        };
    }
}
