package com.google.android.exoplayer2.util;

/** Stand-in for the media player library (see SimpleExoPlayer): a byte reader over an array; reading past its end throws ArrayIndexOutOfBoundsException. */
public class ParsableByteArray {
    public byte[] data;
    private int position;

    public ParsableByteArray(byte[] data) {
        this.data = data;
    }

    public int getPosition() {
        return position;
    }

    public void skipBytes(int bytes) {
        position += bytes;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    /** Big-endian. */
    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }
}
