package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Answer to a request that makes the agent create a file to read (the system log, the MIB
 * archive): the file id at 0x00, the transfer size at 0x04 and the file size at 0x08.
 */
public class CfgdCreateFileArgs extends Struct<CfgdCreateFileArgs> {

    private static final int SIZE = 0x10;

    private static final int FILEID_OFFSET   = 0x00;
    private static final int XFERSIZE_OFFSET = 0x04;
    private static final int FILESIZE_OFFSET = 0x08;

    private CfgdCreateFileArgs(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdCreateFileArgs newInstance() {
        return new CfgdCreateFileArgs(Struct.allocate(SIZE));
    }

    public short getFileId() {
        return super.getShort(FILEID_OFFSET);
    }

    public int getTransferSize() {
        return super.getInt(XFERSIZE_OFFSET);
    }

    public long getFileSize() {
        return super.getLong(FILESIZE_OFFSET);
    }
}
