package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/** Stand-in for the media player library (see SimpleExoPlayer): utilities. */
public class Util {

    public static String getUserAgent(Context context, String applicationName) {
        // Leaves out the app version name and library version that the library's user agent
        // includes.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** The content type of a Uri, from its path. */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? 3 : inferContentType(path);
    }

    /** The content type of a file name: 0 DASH, 1 Smooth Streaming, 2 HLS, 3 other. */
    public static int inferContentType(String fileName) {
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
