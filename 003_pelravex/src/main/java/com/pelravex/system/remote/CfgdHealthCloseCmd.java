/*
 * Builds the 16-byte command that closes a health profile on the agent; newInstance allocates the
 * buffer and writes the profile id at its start.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Health profile close command: the profile id at 0x00.
 */
public class CfgdHealthCloseCmd extends Struct<CfgdHealthCloseCmd> {

    private static final int SIZE = 0x10;

    private static final int PROFILE_OFFSET = 0x00;

    private CfgdHealthCloseCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdHealthCloseCmd newInstance(int profileId) {
        CfgdHealthCloseCmd cmd = new CfgdHealthCloseCmd(Struct.allocate(SIZE));
        // The id is an int, as CfgdHealthOpenCmd reads it from the open's answer.
        cmd.putInt(PROFILE_OFFSET, profileId);
        return cmd;
    }
}
