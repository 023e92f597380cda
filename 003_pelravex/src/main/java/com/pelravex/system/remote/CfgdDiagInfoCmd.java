package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Diagnostics command: flags at 0x00; in the answer the archive's file id at 0x02, the transfer
 * size at 0x04, the file size at 0x08 and the archive's name (256 bytes) at 0x10.
 */
public class CfgdDiagInfoCmd extends Struct<CfgdDiagInfoCmd> {

    private static final int SIZE = 0x110;

    private static final int FLAGS_OFFSET    = 0x00;
    private static final int ARCHIVE_OFFSET  = 0x02;
    private static final int XFERSIZE_OFFSET = 0x04;
    private static final int FILESIZE_OFFSET = 0x08;
    private static final int NAME_OFFSET     = 0x10;
    private static final int NAME_LENGTH     = 0x100;

    private CfgdDiagInfoCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdDiagInfoCmd newInstance(short flags) {
        CfgdDiagInfoCmd cmd = new CfgdDiagInfoCmd(Struct.allocate(SIZE));
        cmd.putShort(FLAGS_OFFSET, flags);
        return cmd;
    }

    public short getArchiveId() {
        return super.getShort(ARCHIVE_OFFSET);
    }

    public int getTransferSize() {
        return super.getInt(XFERSIZE_OFFSET);
    }

    public long getFileSize() {
        return super.getLong(FILESIZE_OFFSET);
    }

    public String getFilename() {
        return super.getString(NAME_OFFSET, NAME_LENGTH);
    }
}
