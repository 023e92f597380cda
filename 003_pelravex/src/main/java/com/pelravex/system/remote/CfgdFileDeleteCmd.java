package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * File delete command: the id of an open file at 0x00 (-1 when the file is named instead), the
 * location at 0x04 and the file name (256 bytes) at 0x10.
 */
public class CfgdFileDeleteCmd extends Struct<CfgdFileDeleteCmd> {

    private static final int SIZE = 0x110;

    private static final int FILEID_OFFSET   = 0x00;
    private static final int LOCATION_OFFSET = 0x04;
    private static final int NAME_OFFSET     = 0x10;
    private static final int NAME_LENGTH     = 0x100;

    private CfgdFileDeleteCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdFileDeleteCmd newInstance(short fileId) {
        CfgdFileDeleteCmd cmd = new CfgdFileDeleteCmd(Struct.allocate(SIZE));
        cmd.putShort(FILEID_OFFSET, fileId);
        return cmd;
    }

    static CfgdFileDeleteCmd newInstance(int location, String name) {
        CfgdFileDeleteCmd cmd = newInstance((short) -1);
        cmd.putInt(LOCATION_OFFSET, location);
        cmd.putString(NAME_OFFSET, name, NAME_LENGTH);
        return cmd;
    }

    public short getFileId() {
        return super.getShort(FILEID_OFFSET);
    }
}
