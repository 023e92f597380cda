package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Flash update command: the system object of the adapter at 0x00 and the name (256 bytes) of the
 * image file, already transferred to the agent's temporary files, at 0x10.
 */
public class CfgdFlashCmd extends Struct<CfgdFlashCmd> {

    private static final int SIZE = 0x110;

    private static final int OBJID_OFFSET = 0x00;
    private static final int NAME_OFFSET  = 0x10;
    private static final int NAME_LENGTH  = 0x100;

    private CfgdFlashCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdFlashCmd newInstance(int device, String filename) {
        CfgdFlashCmd cmd = new CfgdFlashCmd(Struct.allocate(SIZE));
        cmd.putInt(OBJID_OFFSET, device);
        cmd.putString(NAME_OFFSET, filename, NAME_LENGTH);
        return cmd;
    }

    public int getDevice() {
        return super.getInt(OBJID_OFFSET);
    }

    public String getFilename() {
        return super.getString(NAME_OFFSET, NAME_LENGTH);
    }
}
