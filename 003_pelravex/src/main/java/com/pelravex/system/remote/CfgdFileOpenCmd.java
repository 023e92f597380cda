package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * File open command: the file id at 0x00 (set by the agent), the mode at 0x02 (1 read, 2 write),
 * the location at 0x04 (0 temporary files, 1 support archives), the file size at 0x08 and the
 * transfer size at 0x10 (both set by the agent) and the file name (256 bytes) at 0x20.
 */
public class CfgdFileOpenCmd extends Struct<CfgdFileOpenCmd> {

    private static final int SIZE = 0x120;

    private static final int FILEID_OFFSET   = 0x00;
    private static final int MODE_OFFSET     = 0x02;
    private static final int LOCATION_OFFSET = 0x04;
    private static final int FILESIZE_OFFSET = 0x08;
    private static final int XFERSIZE_OFFSET = 0x10;
    private static final int NAME_OFFSET     = 0x20;
    private static final int NAME_LENGTH     = 0x100;

    private CfgdFileOpenCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdFileOpenCmd newInstance(int location, String name, short mode) {
        CfgdFileOpenCmd cmd = new CfgdFileOpenCmd(Struct.allocate(SIZE));
        cmd.putShort(MODE_OFFSET, mode);
        cmd.putInt(LOCATION_OFFSET, location);
        cmd.putString(NAME_OFFSET, name, NAME_LENGTH);
        return cmd;
    }

    public short getFileId() {
        return super.getShort(FILEID_OFFSET);
    }

    public short getMode() {
        return super.getShort(MODE_OFFSET);
    }

    public int getLocation() {
        return super.getInt(LOCATION_OFFSET);
    }

    public long getFileSize() {
        return super.getLong(FILESIZE_OFFSET);
    }

    public int getTransferSize() {
        return super.getInt(XFERSIZE_OFFSET);
    }

    /** The file name as stored in the command, cut to the field's length. */
    public String getFilename() {
        return super.getString(NAME_OFFSET, NAME_LENGTH);
    }
}
