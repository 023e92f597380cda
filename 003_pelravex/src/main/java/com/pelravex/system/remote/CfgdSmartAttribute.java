package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * SMART attribute: the attribute id at 0x00, the current value at 0x01, the worst value at 0x02,
 * the threshold at 0x03, the raw data (6 bytes) at 0x04 and the status flags at 0x0A.
 */
public class CfgdSmartAttribute extends Struct<CfgdSmartAttribute> {

    static final int SIZE = 0x10;

    private static final int ID_OFFSET        = 0x00;
    private static final int CURRENT_OFFSET   = 0x01;
    private static final int WORST_OFFSET     = 0x02;
    private static final int THRESHOLD_OFFSET = 0x03;
    private static final int RAW_OFFSET       = 0x04;
    private static final int RAW_LENGTH       = 6;
    private static final int STATUS_OFFSET    = 0x0A;

    CfgdSmartAttribute(ByteBuffer data) {
        super(data, SIZE);
    }

    public int getAttributeID() {
        return super.getByte(ID_OFFSET) & 0xFF;
    }

    public byte getCurrentVal() {
        return super.getByte(CURRENT_OFFSET);
    }

    public byte getWorstVal() {
        return super.getByte(WORST_OFFSET);
    }

    public byte getThreshold() {
        return super.getByte(THRESHOLD_OFFSET);
    }

    public byte[] getRawData() {
        byte[] raw = new byte[RAW_LENGTH];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = super.getByte(RAW_OFFSET + i);
        }
        return raw;
    }

    public int getStatus() {
        return super.getShort(STATUS_OFFSET) & 0xFFFF;
    }
}
