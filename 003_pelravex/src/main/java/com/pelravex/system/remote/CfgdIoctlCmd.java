package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Ioctl pass-through command (hardware, VDA, multipath and NPIV): the system object of the
 * adapter at 0x00 and the ioctl length at 0x04, then the ioctl buffer from 0x10. The agent
 * answers with the same layout, the ioctl buffer as the driver left it.
 */
public class CfgdIoctlCmd extends Struct<CfgdIoctlCmd> {

    static final int DATA_OFFSET = 0x10;

    private static final int OBJID_OFFSET  = 0x00;
    private static final int LENGTH_OFFSET = 0x04;

    private CfgdIoctlCmd(ByteBuffer data) {
        super(data);
    }

    /**
     * Copies the remaining bytes of the ioctl buffer, without moving its position.
     */
    static CfgdIoctlCmd newInstance(int device, ByteBuffer ioctl) {
        CfgdIoctlCmd cmd = new CfgdIoctlCmd(Struct.allocate(DATA_OFFSET + ioctl.remaining()));
        cmd.putInt(OBJID_OFFSET, device);
        cmd.putInt(LENGTH_OFFSET, ioctl.remaining());
        cmd.getData().put(ioctl.duplicate());
        return cmd;
    }

    public int getDevice() {
        return super.getInt(OBJID_OFFSET);
    }

    public int getLength() {
        return super.getInt(LENGTH_OFFSET);
    }

    /** A view of the ioctl buffer. */
    ByteBuffer getData() {
        return super.slice(DATA_OFFSET);
    }
}
