package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Discovery command: operation at 0x00 (open, next or close), flags at 0x02 and the object count
 * at 0x04. An open is answered with the number of objects the agent holds; each next is answered
 * with the next object's record, which follows this 16-byte header.
 */
public class CfgdDiscoveryCmd extends Struct<CfgdDiscoveryCmd> {

    static final int SIZE = 0x10;

    static final short OP_OPEN  = 1;
    static final short OP_NEXT  = 2;
    static final short OP_CLOSE = 3;

    private static final int OP_OFFSET    = 0x00;
    private static final int COUNT_OFFSET = 0x04;

    CfgdDiscoveryCmd(ByteBuffer data) {
        super(data);
    }

    static CfgdDiscoveryCmd newInstance(short op) {
        CfgdDiscoveryCmd cmd = new CfgdDiscoveryCmd(Struct.allocate(SIZE));
        cmd.putShort(OP_OFFSET, op);
        return cmd;
    }

    public short getOp() {
        return super.getShort(OP_OFFSET);
    }

    /** The number of objects the agent reports, in the answer to an open. */
    public int getCount() {
        return super.getInt(COUNT_OFFSET);
    }

    /**
     * The object record of a next answer, or null when the answer carries none.
     */
    CfgdSysObj getSysObj() {
        if (getStructSize() <= SIZE) {
            return null;
        }
        return CfgdSysObj.newInstance(super.slice(SIZE));
    }
}
