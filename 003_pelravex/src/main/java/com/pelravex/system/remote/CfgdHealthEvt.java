package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Health event data: the serial number (64 bytes) of the device at 0x00, then the record that
 * was added, from 0x40.
 */
public class CfgdHealthEvt extends Struct<CfgdHealthEvt> {

    private static final int SERIAL_OFFSET = 0x00;
    private static final int RECORD_OFFSET = 0x40;

    CfgdHealthEvt(ByteBuffer data) {
        super(data);
    }

    public String getSerialNumber() {
        return super.getString(SERIAL_OFFSET, 0x40);
    }

    public CfgdHealthRecord getRecord() {
        return new CfgdHealthRecord(super.slice(RECORD_OFFSET));
    }
}
