/*
 * Builds the 16-byte command that closes a file on the agent: newInstance allocates the buffer and
 * writes the file id at its start.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * File close command: the file id at 0x00.
 */
public class CfgdFileCloseCmd extends Struct<CfgdFileCloseCmd> {

    private static final int SIZE = 0x10;

    private static final int FILEID_OFFSET = 0x00;

    private CfgdFileCloseCmd(ByteBuffer data) {
        super(data, SIZE);
    }

    static CfgdFileCloseCmd newInstance(short fileId) {
        CfgdFileCloseCmd cmd = new CfgdFileCloseCmd(Struct.allocate(SIZE));
        // The id is a short, as CfgdFileOpenCmd reads it from the open's answer.
        cmd.putShort(FILEID_OFFSET, fileId);
        return cmd;
    }

    public short getFileId() {
        return super.getShort(FILEID_OFFSET);
    }
}
