package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * File read or write command: the file id at 0x00, the operation at 0x02 (1 read, 2 write) and
 * the amount at 0x04 (requested, then transferred as set by the agent), then the data from 0x10.
 */
public class CfgdFileIoCmd extends Struct<CfgdFileIoCmd> {

    static final short OP_READ  = 1;
    static final short OP_WRITE = 2;

    static final int DATA_OFFSET = 0x10;

    private static final int FILEID_OFFSET = 0x00;
    private static final int OP_OFFSET     = 0x02;
    private static final int AMOUNT_OFFSET = 0x04;

    private CfgdFileIoCmd(ByteBuffer data) {
        super(data);
    }

    /**
     * The data space is sized from the segment's remaining bytes; a write carries them.
     */
    static CfgdFileIoCmd newInstance(short fileId, short op, ByteBuffer segment) {
        CfgdFileIoCmd cmd = new CfgdFileIoCmd(Struct.allocate(DATA_OFFSET + segment.remaining()));
        cmd.putShort(FILEID_OFFSET, fileId);
        cmd.putShort(OP_OFFSET, op);
        cmd.putInt(AMOUNT_OFFSET, segment.remaining());
        if (op == OP_WRITE) {
            cmd.getData().put(segment.duplicate());
        }
        return cmd;
    }

    public short getFileId() {
        return super.getShort(FILEID_OFFSET);
    }

    public int getAmount() {
        return super.getInt(AMOUNT_OFFSET);
    }

    /** A view of the data. */
    ByteBuffer getData() {
        return super.slice(DATA_OFFSET);
    }
}
