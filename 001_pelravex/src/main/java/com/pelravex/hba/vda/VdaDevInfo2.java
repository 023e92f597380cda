package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

class VdaDevInfo2 extends VdaDevInfo
{
    /**
     * 112 + 40 = 152 bytes.
     */
    public static final int SIZE = VdaDevInfo.SIZE + 40;

    /**
     * The record always starts at buffer offset 0, so the getters below use absolute offsets
     * (116-147) within the 152 bytes.
     */
    public VdaDevInfo2(int devIdx, ByteBuffer buffer) {
        super(devIdx, buffer, 0);
    }

    /**
     * Version 0 gives the base 112. Every other version, including unknown or negative ones, gives the full
     * 152.
     */
    public static int getSize(int version) {
        switch (version) {
            case 0:  return VdaDevInfo.SIZE;
            case 1:  return SIZE;
            default: return SIZE;
        }
    }

    @Override
    public int getSize() {
        return getSize(getVersion());
    }

    @Override
    int getVersion() {
        return VdaDevInfo.getVersion(buffer);
    }

    /**
     * Sets the version of the record layout wanted, in the version byte after the version-0
     * record.
     */
    public VdaDevInfo2 setVersion(int version) {
        this.buffer.put(VdaDevInfo.SIZE, (byte) version);
        return this;
    }

    public long getCurrScanErrs() {
        // Masked to unsigned, so 0xFFFFFFFF reads as 4294967295 rather than -1.
        return this.buffer.getInt(116) & 0xFFFFFFFFL;
    }

    public long getCurrScanned() {
        return this.buffer.getLong(120);
    }

    public long getCurrRecoveredScanErrs() {
        return this.buffer.getInt(128) & 0xFFFFFFFFL;
    }

    public int getScanLength() {
        return this.buffer.getInt(132);
    }

    public long getTotalScanErrs() {
        return this.buffer.getInt(136) & 0xFFFFFFFFL;
    }

    public long getTotalRecoveredScanErrs() {
        return this.buffer.getInt(140) & 0xFFFFFFFFL;
    }

    public int getScanCount() {
        return this.buffer.getInt(144);
    }
}
