/*
 * Views one 16-byte SMART attribute entry at an offset in a buffer supplied by VdaDhInfo. Each
 * getter reads straight from that buffer, so values reflect its contents at call time, and byte
 * values come back signed.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;

class VdaDhSmart {
    public static final int SIZE = 16;

    private final ByteBuffer buffer;
    private final int        offset;

    VdaDhSmart(ByteBuffer buffer, int offset)
    {
        this.offset = offset;
        this.buffer = buffer;
    }

    public int getSize() {
        return SIZE;
    }

    public byte getAttributeID() {
        return this.buffer.get(this.offset + 0);
    }

    public byte getCurrentVal() {
        return this.buffer.get(this.offset + 1);
    }

    public byte getWorstVal() {
        return this.buffer.get(this.offset + 2);
    }

    public byte getThreshold() {
        return this.buffer.get(this.offset + 3);
    }

    // Raw value is stored little-endian; return it most significant byte first
    public byte[] getRawData()
    {
        byte[] data = new byte[6];
        for (int i = 0; i < data.length; i++)
            data[-(i + 1 - data.length)] = buffer.get(this.offset + 4 + i);
        return data;
    }

    public byte getStatus() {
        return this.buffer.get(this.offset + 10);
    }

}
