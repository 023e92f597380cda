package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Driver information of a system object: name (32 bytes) at 0x00, vendor (64) at 0x20,
 * description (64) at 0x60, file name (64) at 0xA0 and version (32) at 0xE0. An empty field is
 * returned as null.
 */
public class CfgdDriverInfo extends Struct<CfgdDriverInfo> {

    static final int SIZE = 0x100;

    private static final int NAME_OFFSET        = 0x00;
    private static final int VENDOR_OFFSET      = 0x20;
    private static final int DESCRIPTION_OFFSET = 0x60;
    private static final int FILENAME_OFFSET    = 0xA0;
    private static final int VERSION_OFFSET     = 0xE0;

    CfgdDriverInfo(ByteBuffer data) {
        super(data, SIZE);
    }

    public String getName() {
        return field(NAME_OFFSET, 0x20);
    }

    public String getVendor() {
        return field(VENDOR_OFFSET, 0x40);
    }

    public String getDescription() {
        return field(DESCRIPTION_OFFSET, 0x40);
    }

    public String getFilename() {
        return field(FILENAME_OFFSET, 0x40);
    }

    public String getVersion() {
        return field(VERSION_OFFSET, 0x20);
    }

    private String field(int offset, int length) {
        String s = super.getString(offset, length);
        return s.length() > 0 ? s : null;
    }
}
