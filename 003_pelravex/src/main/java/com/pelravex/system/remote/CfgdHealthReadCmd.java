package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Health record read command: the profile id at 0x00, the sequence number of the first record at
 * 0x04 and the record count at 0x08 (in the answer, the number of records that follow). The
 * records follow from 0x10, each {@link CfgdHealthRecord#SIZE} bytes.
 */
public class CfgdHealthReadCmd extends Struct<CfgdHealthReadCmd> {

    static final int SIZE = 0x10;

    private static final int PROFILE_OFFSET = 0x00;
    private static final int SEQNUM_OFFSET  = 0x04;
    private static final int COUNT_OFFSET   = 0x08;

    CfgdHealthReadCmd(ByteBuffer data) {
        super(data);
    }

    static CfgdHealthReadCmd newInstance(int profileId, int seqNum, int count) {
        CfgdHealthReadCmd cmd = new CfgdHealthReadCmd(Struct.allocate(SIZE));
        cmd.putInt(PROFILE_OFFSET, profileId);
        cmd.putInt(SEQNUM_OFFSET, seqNum);
        cmd.putInt(COUNT_OFFSET, count);
        return cmd;
    }

    /**
     * The records of the answer, oldest first; only as many as the answer holds.
     */
    public CfgdHealthRecord[] getRecords() {
        int count = Math.max(0, Math.min(super.getInt(COUNT_OFFSET),
                                         (getStructSize() - SIZE) / CfgdHealthRecord.SIZE));
        CfgdHealthRecord[] records = new CfgdHealthRecord[count];
        for (int i = 0; i < count; i++) {
            records[i] = new CfgdHealthRecord(super.slice(SIZE + i * CfgdHealthRecord.SIZE));
        }
        return records;
    }
}
