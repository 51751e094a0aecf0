package com.google.android.exoplayer2.k;

/** Stand-in for the media player library (see r): a byte reader over an array; reading past its end throws ArrayIndexOutOfBoundsException. */
public class k {
    public byte[] a_4;
    private int position;

    public k(byte[] data) {
        this.a_4 = data;
    }

    /** The position. */
    public int d() {
        return position;
    }

    /** Skips bytes. */
    public void d(int bytes) {
        position += bytes;
    }

    /** Reads an unsigned byte. */
    public int f() {
        return a_4[position++] & 0xFF;
    }

    /** Reads an unsigned big-endian short. */
    public int g() {
        return (f() << 8) | f();
    }
}
