package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * SCSI pass-through command: the system object of the SCSI device at 0x00, the data phase at
 * 0x04, the CDB length at 0x05, the service response at 0x06 and the SCSI status at 0x07 (both
 * set by the agent), the timeout in seconds at 0x08, the transfer length at 0x0C, the CDB (16
 * bytes) at 0x10, the sense data (32 bytes) at 0x20 and the data from 0x40.
 */
public class CfgdScsiPassthruCmd extends Struct<CfgdScsiPassthruCmd> {

    static final int DATA_OFFSET = 0x40;

    private static final int OBJID_OFFSET    = 0x00;
    private static final int PHASE_OFFSET    = 0x04;
    private static final int CDBLEN_OFFSET   = 0x05;
    private static final int RESPONSE_OFFSET = 0x06;
    private static final int STATUS_OFFSET   = 0x07;
    private static final int TIMEOUT_OFFSET  = 0x08;
    private static final int XFERLEN_OFFSET  = 0x0C;
    private static final int CDB_OFFSET      = 0x10;
    private static final int SENSE_OFFSET    = 0x20;
    private static final int SENSE_LENGTH    = 0x20;

    private CfgdScsiPassthruCmd(ByteBuffer data) {
        super(data);
    }

    /**
     * The data space is sized from the buffer's remaining bytes; data going out is copied in.
     */
    static CfgdScsiPassthruCmd newInstance(int device, byte[] cdb, ByteBuffer data, DataPhase phase, int timeout) {
        CfgdScsiPassthruCmd cmd = new CfgdScsiPassthruCmd(Struct.allocate(DATA_OFFSET + data.remaining()));
        cmd.putInt(OBJID_OFFSET, device);
        cmd.putByte(PHASE_OFFSET, (byte) phase.ordinal());
        cmd.putByte(CDBLEN_OFFSET, (byte) cdb.length);
        cmd.putInt(TIMEOUT_OFFSET, timeout);
        cmd.putInt(XFERLEN_OFFSET, data.remaining());
        for (int i = 0; i < cdb.length && i < 16; i++) {
            cmd.putByte(CDB_OFFSET + i, cdb[i]);
        }
        if (phase == DataPhase.OUT) {
            cmd.getData().put(data.duplicate());
        }
        return cmd;
    }

    public int getServiceResponse() {
        return super.getByte(RESPONSE_OFFSET) & 0xFF;
    }

    public byte getScsiStatus() {
        return super.getByte(STATUS_OFFSET);
    }

    public long getTransferLength() {
        return super.getInt(XFERLEN_OFFSET) & 0xFFFFFFFFL;
    }

    public byte[] getSenseData() {
        byte[] sense = new byte[SENSE_LENGTH];
        for (int i = 0; i < sense.length; i++) {
            sense[i] = super.getByte(SENSE_OFFSET + i);
        }
        return sense;
    }

    /** A view of the data. */
    ByteBuffer getData() {
        return super.slice(DATA_OFFSET);
    }
}
