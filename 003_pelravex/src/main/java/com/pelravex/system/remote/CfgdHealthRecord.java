package com.pelravex.system.remote;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Health record: the sequence number at 0x00, the SMART status at 0x04 (non-zero when the
 * device reports a failure), the attribute count at 0x06, the time in milliseconds since 1970
 * at 0x08 and up to 30 SMART attributes from 0x10, each {@link CfgdSmartAttribute#SIZE} bytes.
 */
public class CfgdHealthRecord extends Struct<CfgdHealthRecord> {

    static final int MAX_ATTRIBUTES = 30;
    static final int SIZE = 0x10 + MAX_ATTRIBUTES * CfgdSmartAttribute.SIZE;

    private static final int SEQNUM_OFFSET = 0x00;
    private static final int STATUS_OFFSET = 0x04;
    private static final int COUNT_OFFSET  = 0x06;
    private static final int TIME_OFFSET   = 0x08;
    private static final int ATTRS_OFFSET  = 0x10;

    CfgdHealthRecord(ByteBuffer data) {
        super(data, SIZE);
    }

    public int getSequenceNo() {
        return super.getInt(SEQNUM_OFFSET);
    }

    /** True when the device's SMART status is good. */
    public boolean getSmartStatus() {
        return super.getShort(STATUS_OFFSET) == 0;
    }

    public Date getDate() {
        return new Date(super.getLong(TIME_OFFSET));
    }

    public CfgdSmartAttribute[] getSmartAttributes() {
        int count = Math.max(0, Math.min(super.getShort(COUNT_OFFSET), MAX_ATTRIBUTES));
        CfgdSmartAttribute[] attrs = new CfgdSmartAttribute[count];
        for (int i = 0; i < count; i++) {
            attrs[i] = new CfgdSmartAttribute(super.slice(ATTRS_OFFSET + i * CfgdSmartAttribute.SIZE));
        }
        return attrs;
    }
}
