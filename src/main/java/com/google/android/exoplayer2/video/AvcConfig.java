package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.CodecSpecificDataUtil;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * AVC 配置数据类（AVCDecoderConfigurationRecord）
 */
public final class AvcConfig {

    /**Parses AVC configuration data.
     * @param data A {@link ParsableByteArray} with the AVC configuration data positioned at the start of the AVCDecoderConfigurationRecord.
     * @return The result of parsing.
     * @throws ParserException If the data could not be parsed.
     */
    public static AvcConfig parse(ParsableByteArray data) throws ParserException {
        // Only ArrayIndexOutOfBoundsException, such as from truncated input, is turned into ParserException.
        // Every other exception propagates unchanged.
        try {
            // Skip configurationVersion (1), AVCProfileIndication (1), profile_compatibility (1), AVCLevelIndication (1)
            data.skipBytes(4);

            // lengthSizeMinusOne + 1: NALU长度字段所占的字节数，不支持 3
            int nalUnitLengthFieldLength = (data.readUnsignedByte() & 0x03) + 1;
            // lengthSizeMinusOne is the low 2 bits, so the field is 1, 2, 3 or 4 bytes. A value of
            // 3 is rejected with an unchecked IllegalStateException. The catch below does not wrap
            // it in ParserException.
            if (nalUnitLengthFieldLength == 3) {
                throw new IllegalStateException();
            }

            // SPS entries are added before PPS entries, so index 0 is the first SPS whenever there
            // is at least one.
            List<byte[]> initializationData = new ArrayList<>();
            // 序列参数集合的个数（低5位）
            int numSequenceParameterSets = data.readUnsignedByte() & 0x1F;
            for (int i = 0; i < numSequenceParameterSets; i++) {
                initializationData.add(readNalUnit(data));
            }
            //页面参数集合的个数
            int numPictureParameterSets = data.readUnsignedByte();
            for (int i = 0; i < numPictureParameterSets; i++) {
                initializationData.add(readNalUnit(data));
            }

            // With no SPS, width and height stay -1 and the ratio stays 1.
            int width = -1;
            int height = -1;
            float pixelWidthHeightRatio = 1;
            if (numSequenceParameterSets > 0) {
                byte[] sps = initializationData.get(0);
                // Only the first SPS supplies the dimensions. Any further SPS entries are kept in
                // initializationData only. The unit starts after the 4-byte start code that
                // readNalUnit puts in front, whatever the length field's size.
                NalUnitUtil.SpsData spsInfo = NalUnitUtil.parseSpsNalUnit(initializationData.get(0), 4, sps.length);
                width = spsInfo.width;
                height = spsInfo.height;
                pixelWidthHeightRatio = spsInfo.pixelWidthAspectRatio;
            }

            return new AvcConfig(initializationData, nalUnitLengthFieldLength, width, height, pixelWidthHeightRatio);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ParserException("Error parsing AVC config", e);
        }
    }

    /**
     * 序列参数集合（sps）和页面参数集合（pps）的 NAL 单元，sps 在前
     */
    public final List<byte[]> initializationData;

    public final int nalUnitLengthFieldLength; // NAL 单元长度字段所占的字节数

    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;//像素的宽高比

    private AvcConfig(List<byte[]> initializationData, int nalUnitLengthFieldLength,int width, int height, float pixelWidthHeightRatio) {
        this.initializationData = initializationData;
        this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    private static byte[] readNalUnit(ParsableByteArray data) {
        // The offset is taken after the length prefix and before skipping, so the copy starts at
        // the unit's first byte. The reader is left at the next length prefix.
        int length = data.readUnsignedShort();
        int offset = data.getPosition();
        data.skipBytes(length);
        return CodecSpecificDataUtil.buildNalUnit(data.data, offset, length);
    }

}
