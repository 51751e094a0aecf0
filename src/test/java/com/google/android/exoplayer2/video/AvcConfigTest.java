/*
 * Checks AvcConfig.parse against records built from hex text. It must read the frame size, pixel
 * aspect ratio and NAL length field size, and return each parameter set behind a start code. It
 * must also refuse a cut-short record or an unsupported length size. bytes turns hex into a byte
 * array and record wraps one SPS and one PPS in the record layout.
 */
package com.google.android.exoplayer2.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.Test;

import java.util.Arrays;

/** J11 the AVC decoder configuration record, with SPS and PPS made by x264. */
public class AvcConfigTest {
    // 1280x720, High profile, sample aspect ratio 4:3.
    private static final String SPS_720 = "6764001facd9405005bb0e1000000300100000030328f1831960";
    private static final String PPS_720 = "68ebe3cb22c0";
    // 1920x1080 (1088 coded, cropped), Baseline profile, square pixels.
    private static final String SPS_1080 = "6742c028d900780227e584000003000400000300ca3c60c920";
    private static final String PPS_1080 = "68cb83cb20";

    /**
     * Each pair of hex digits becomes one byte, so "e1" gives (byte) 0xE1, which is -31. An odd
     * final digit is dropped, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    // configurationVersion, profile, compatibility, level, lengthSizeMinusOne, one SPS, one PPS.
    private static String record(String lengthByte, String sps, String pps) {
        return "0164001f" + lengthByte + "e1" + String.format("%04x", sps.length() / 2) + sps
                + "01" + String.format("%04x", pps.length() / 2) + pps;
    }

    @Test
    public void parsesSizeRatioAndParameterSets() throws Exception {
        AvcConfig config = AvcConfig.parse(new ParsableByteArray(bytes(record("ff", SPS_720, PPS_720))));
        assertEquals(1280, config.width);
        assertEquals(720, config.height);
        assertEquals(4f / 3f, config.pixelWidthHeightRatio, 1e-6f);
        assertEquals(4, config.nalUnitLengthFieldLength);
        assertEquals(2, config.initializationData.size());
        // Parameter sets come back with a 00000001 start code in front, not with the record's
        // length prefix.
        assertArrayEquals(bytes("00000001" + SPS_720), config.initializationData.get(0));
        assertArrayEquals(bytes("00000001" + PPS_720), config.initializationData.get(1));

        config = AvcConfig.parse(new ParsableByteArray(bytes(record("fd", SPS_1080, PPS_1080)))); // 2-byte lengths
        assertEquals(2, config.nalUnitLengthFieldLength);
        assertEquals(1920, config.width);
        assertEquals(1080, config.height);
        assertEquals(1f, config.pixelWidthHeightRatio, 0f);
    }

    @Test
    public void badRecordsAreRefused() {
        byte[] whole = bytes(record("ff", SPS_720, PPS_720));
        // The record opens with 6 header bytes and 2 length bytes, so keeping 20 bytes ends 12
        // bytes into the 26-byte SPS, which must raise ParserException.
        assertThrows(ParserException.class, () -> AvcConfig.parse(new ParsableByteArray(Arrays.copyOf(whole, 20))));
        // A 3-byte length field is refused with IllegalStateException rather than ParserException.
        assertThrows(IllegalStateException.class, () -> AvcConfig.parse(new ParsableByteArray(bytes(record("fe", SPS_720, PPS_720)))));
    }
}
