package com.google.android.exoplayer2.util;

/**
 * Stand-in for the media player library (see SimpleExoPlayer): parses an H.264 sequence parameter set for its
 * picture size and pixel aspect ratio (ITU-T H.264, 7.3.2.1.1 and E.1.1).
 */
public class NalUnitUtil {
    // Table E-1: sample aspect ratios of aspect_ratio_idc 1 to 16, width and height.
    private static final int[][] ASPECT_RATIOS = {
            {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
            {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
    private static final int EXTENDED_SAR = 255;

    /** What the parse gives. */
    public static final class SpsData {
        /**
         * Only size and aspect ratio are kept; the library's SpsData also carries fields such as
         * seqParameterSetId, frameNumLength and picOrderCountType.
         */
        public final int width;
        public final int height;
        public final float pixelWidthAspectRatio;

        SpsData(int width, int height, float pixelWidthAspectRatio) {
            this.width = width;
            this.height = height;
            this.pixelWidthAspectRatio = pixelWidthAspectRatio;
        }
    }

    /**
     * Parses the SPS NAL unit that starts at offset (its one-byte header first) and ends before
     * limit.
     */
    public static SpsData parseSpsNalUnit(byte[] data, int offset, int limit) {
        BitReader bits = new BitReader(unescape(data, offset, limit));
        bits.skip(8); // forbidden_zero_bit, nal_ref_idc, nal_unit_type
        int profileIdc = bits.read(8);
        bits.skip(16); // constraint flags, level_idc
        bits.readUnsignedExpGolomb(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
                || profileIdc == 135) {
            chromaFormatIdc = bits.readUnsignedExpGolomb();
            if (chromaFormatIdc == 3) {
                separateColourPlane = bits.read(1) == 1;
            }
            bits.readUnsignedExpGolomb(); // bit_depth_luma_minus8
            bits.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
            bits.skip(1); // qpprime_y_zero_transform_bypass_flag
            if (bits.read(1) == 1) { // seq_scaling_matrix_present_flag
                int lists = chromaFormatIdc != 3 ? 8 : 12;
                for (int list = 0; list < lists; list++) {
                    if (bits.read(1) == 1) {
                        skipScalingList(bits, list < 6 ? 16 : 64);
                    }
                }
            }
        }
        bits.readUnsignedExpGolomb(); // log2_max_frame_num_minus4
        int picOrderCntType = bits.readUnsignedExpGolomb();
        if (picOrderCntType == 0) {
            bits.readUnsignedExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            bits.skip(1); // delta_pic_order_always_zero_flag
            bits.readUnsignedExpGolomb(); // offset_for_non_ref_pic
            bits.readUnsignedExpGolomb(); // offset_for_top_to_bottom_field
            int cycle = bits.readUnsignedExpGolomb();
            for (int n = 0; n < cycle; n++) {
                bits.readUnsignedExpGolomb(); // offset_for_ref_frame
            }
        }
        bits.readUnsignedExpGolomb(); // max_num_ref_frames
        bits.skip(1); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = bits.readUnsignedExpGolomb() + 1;
        int heightInMapUnits = bits.readUnsignedExpGolomb() + 1;
        boolean frameMbsOnly = bits.read(1) == 1;
        if (!frameMbsOnly) {
            bits.skip(1); // mb_adaptive_frame_field_flag
        }
        bits.skip(1); // direct_8x8_inference_flag
        int width = widthInMbs * 16;
        int height = (frameMbsOnly ? 1 : 2) * heightInMapUnits * 16;
        if (bits.read(1) == 1) { // frame_cropping_flag
            int left = bits.readUnsignedExpGolomb();
            int right = bits.readUnsignedExpGolomb();
            int top = bits.readUnsignedExpGolomb();
            int bottom = bits.readUnsignedExpGolomb();
            int cropUnitX = 1;
            int cropUnitY = frameMbsOnly ? 1 : 2;
            if (chromaFormatIdc != 0 && !separateColourPlane) {
                cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
                cropUnitY *= chromaFormatIdc == 1 ? 2 : 1;
            }
            width -= (left + right) * cropUnitX;
            height -= (top + bottom) * cropUnitY;
        }
        float pixelWidthHeightRatio = 1;
        if (bits.read(1) == 1 && bits.read(1) == 1) { // vui present, aspect_ratio_info_present
            int aspectRatioIdc = bits.read(8);
            if (aspectRatioIdc == EXTENDED_SAR) {
                int sarWidth = bits.read(16);
                int sarHeight = bits.read(16);
                if (sarWidth != 0 && sarHeight != 0) {
                    pixelWidthHeightRatio = (float) sarWidth / sarHeight;
                }
            } else if (aspectRatioIdc >= 1 && aspectRatioIdc <= ASPECT_RATIOS.length) {
                int[] ratio = ASPECT_RATIOS[aspectRatioIdc - 1];
                pixelWidthHeightRatio = (float) ratio[0] / ratio[1];
            }
        }
        return new SpsData(width, height, pixelWidthHeightRatio);
    }

    private static void skipScalingList(BitReader bits, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                int deltaScale = bits.readSignedExpGolomb();
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }

    // Drops each emulation-prevention byte: the 3 in a 00 00 03 sequence.
    private static byte[] unescape(byte[] data, int offset, int limit) {
        byte[] out = new byte[limit - offset];
        int length = 0;
        int zeros = 0;
        for (int n = offset; n < limit; n++) {
            if (zeros >= 2 && data[n] == 3) {
                zeros = 0;
                continue;
            }
            zeros = data[n] == 0 ? zeros + 1 : 0;
            out[length++] = data[n];
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }

    // Reads big-endian bits; reading past the end throws ArrayIndexOutOfBoundsException.
    private static final class BitReader {
        private final byte[] data;
        private int bitPosition;

        BitReader(byte[] data) {
            this.data = data;
        }

        void skip(int count) {
            bitPosition += count;
        }

        int read(int count) {
            int value = 0;
            for (int n = 0; n < count; n++) {
                int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
                value = (value << 1) | bit;
                bitPosition++;
            }
            return value;
        }

        int readUnsignedExpGolomb() {
            int leadingZeros = 0;
            while (read(1) == 0) {
                leadingZeros++;
            }
            return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? read(leadingZeros) : 0);
        }

        int readSignedExpGolomb() {
            int code = readUnsignedExpGolomb();
            return (code % 2 == 0 ? -1 : 1) * ((code + 1) / 2);
        }
    }
}
