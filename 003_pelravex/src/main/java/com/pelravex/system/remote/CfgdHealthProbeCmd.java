package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Health profile probe command: the profile id at 0x00; in the answer the number of records
 * the profile holds at 0x04.
 */
public class CfgdHealthProbeCmd extends Struct<CfgdHealthProbeCmd> {

    private static final int SIZE = 0x10;

    private static final int PROFILE_OFFSET = 0x00;
    private static final int COUNT_OFFSET   = 0x04;

    private CfgdHealthProbeCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdHealthProbeCmd newInstance(int profileId) {
        CfgdHealthProbeCmd cmd = new CfgdHealthProbeCmd(Struct.allocate(SIZE));
        cmd.putInt(PROFILE_OFFSET, profileId);
        return cmd;
    }

    public int getRecordCount() {
        return super.getInt(COUNT_OFFSET);
    }
}
