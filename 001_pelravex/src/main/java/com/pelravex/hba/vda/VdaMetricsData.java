/*
 * Reads one device metrics record in place from a shared ByteBuffer at a byte offset, without
 * copying. The record is a short device index, a 16-bit length word, a 32-bit flags word and
 * seventeen 64-bit counters from byte 8 to byte 136, 144 bytes in all. The length word carries
 * both the record length and a last-record marker. getSize takes the record's extent from that
 * length whenever it is nonzero.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

class VdaMetricsData extends VdaStruct {
    
    /**
     * VDAMDF_RUN is the union of the three RUN_* bits (0x01 | 0x02 | 0x04), and VdaMetrics tests
     * it.
     */
    public static final int VDAMDF_RUN = 0x07;
    public static final int VDAMDF_RUN_READ = 0x01;
    public static final int VDAMDF_RUN_WRITE = 0x02;
    public static final int VDAMDF_RUN_ALL = 0x04;
    public static final int VDAMDF_READ = 0x10;
    public static final int VDAMDF_WRITE = 0x20;
    public static final int VDAMDF_ALL = 0x40;
    public static final int VDAMDF_DRIVETEST = 0x40000000;
    public static final int VDAMDF_NEW_METRICS = 0x80000000;
    
    public static final int SIZE = 144;
    
    /**
     * In the length word, the low 12 bits give the length and bit 15 marks the last record; bits
     * 12–14 are ignored by both readers.
     */
    private static final int VDAMD_LENGTH_LAST = 0x8000;
    private static final int VDAMD_LENGTH_MASK = 0x0fff;
    
    public VdaMetricsData(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }
    
    public short getDeviceIndex() {
        return buffer.getShort(offset + 0);
    }
    
    private short getLengthField() {
        return buffer.getShort(offset + 2);
    }
    
    /**
     * The short is sign-extended before masking, but the 0x0fff mask drops those bits: a word of
     * 0x8090 gives length 144, and isLastMetric returns true.
     */
    public short getMetricsLength() {
        return (short) (getLengthField() & VDAMD_LENGTH_MASK);
    }
    
    public boolean isLastMetric() {
        return ((getLengthField() & VDAMD_LENGTH_LAST) != 0);
    }
    
    public int getFlags() {
        return buffer.getInt(offset + 4);
    }
    
    public long getTotalReadData() {
        return buffer.getLong(offset + 8);
    }
    
    public long getTotalWriteData() {
        return buffer.getLong(offset + 16);
    }
    
    public long getTotalReadIO() {
        return buffer.getLong(offset + 24);
    }
    
    public long getTotalWriteIO() {
        return buffer.getLong(offset + 32);
    }
    
    public long getReadStartTime() {
        return buffer.getLong(offset + 40);
    }
    
    public long getReadStopTime() {
        return buffer.getLong(offset + 48);
    }
    
    public long getWriteStartTime() {
        return buffer.getLong(offset + 56);
    }
    
    public long getWriteStopTime() {
        return buffer.getLong(offset + 64);
    }
    
    public long getReadMaxIOTime() {
        return buffer.getLong(offset + 72);
    }
    
    public long getWriteMaxIOTime() {
        return buffer.getLong(offset + 80);
    }
    
    public long getReadTotalIOTime() {
        return buffer.getLong(offset + 88);
    }
    
    public long getWriteTotalIOTime() {
        return buffer.getLong(offset + 96);
    }
    
    public long getTotalReadErrors() {
        return buffer.getLong(offset + 104);
    }
    
    public long getTotalWriteErrors() {
        return buffer.getLong(offset + 112);
    }
    
    public long getRecoveredReadErrors() {
        return buffer.getLong(offset + 120);
    }
    
    public long getRecoveredWriteErrors() {
        return buffer.getLong(offset + 128);
    }
    
    public long getMiscompares() {
        return buffer.getLong(offset + 136);
    }
    
    @Override
    public int getSize() {
        // A zero length falls back to the fixed 144 bytes; otherwise the encoded length, up to
        // 4095, is returned as it is.
        int size = getMetricsLength();
        return (size != 0 ? size : SIZE);
    }
}
