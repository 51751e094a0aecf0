package com.google.android.exoplayer2.j;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** Stand-in for the media player library (see r): the data source factory for files and asset:/// Uris. */
public class l implements f.a {
    private final Context context;

    public l(Context context, String userAgent) {
        this.context = context;
    }

    @Override
    public f a() {
        return new f() {
            @Override
            public void a(MediaPlayer player, Uri uri) throws IOException {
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
