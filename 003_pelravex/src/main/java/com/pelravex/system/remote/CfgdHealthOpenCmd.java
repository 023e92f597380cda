package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Health profile open command: the profile id at 0x00 (set by the agent) and the serial number
 * (64 bytes) of the device at 0x10.
 */
public class CfgdHealthOpenCmd extends Struct<CfgdHealthOpenCmd> {

    private static final int SIZE = 0x50;

    private static final int PROFILE_OFFSET = 0x00;
    private static final int SERIAL_OFFSET  = 0x10;

    private CfgdHealthOpenCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdHealthOpenCmd newInstance(String serial) {
        CfgdHealthOpenCmd cmd = new CfgdHealthOpenCmd(Struct.allocate(SIZE));
        cmd.putString(SERIAL_OFFSET, serial, 0x40);
        return cmd;
    }

    public int getProfileId() {
        return super.getInt(PROFILE_OFFSET);
    }
}
