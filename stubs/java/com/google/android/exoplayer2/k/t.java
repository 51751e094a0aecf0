package com.google.android.exoplayer2.k;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/** Stand-in for the media player library (see r): utilities. */
public class t {

    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** The content type of a Uri, from its path. */
    public static int b(Uri uri) {
        String path = uri.getPath();
        return path == null ? 3 : g(path);
    }

    /** The content type of a file name: 0 DASH, 1 Smooth Streaming, 2 HLS, 3 other. */
    public static int g(String fileName) {
        String name = fileName.toLowerCase();
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")) {
            return 1;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
