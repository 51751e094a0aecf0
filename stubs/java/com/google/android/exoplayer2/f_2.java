package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for the media player library (see r): the player factory. */
public class f_2 {
    public static r a(Context context, com.google.android.exoplayer2.i.c trackSelector, c_2 loadControl) {
        return new r();
    }
}
