package com.google.android.exoplayer2.util;

/** Stand-in for the media player library (see SimpleExoPlayer): NAL unit helpers. */
public class CodecSpecificDataUtil {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    /** A copy of a NAL unit with a start code in front. */
    public static byte[] buildNalUnit(byte[] data, int offset, int length) {
        byte[] unit = new byte[START_CODE.length + length];
        System.arraycopy(START_CODE, 0, unit, 0, START_CODE.length);
        System.arraycopy(data, offset, unit, START_CODE.length, length);
        return unit;
    }
}
