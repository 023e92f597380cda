package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * Event sent by the agent without a request: the event type at 0x00, the system object it
 * concerns at 0x04 and the length of its data at 0x08, then the data from 0x10. For device added
 * and driver loaded the data is the object's record, for a VDA event the driver's event data, for
 * a health event a {@link CfgdHealthEvt}.
 */
public class CfgdEvent extends Struct<CfgdEvent> {

    static final int DEVICE_ADDED    = 1;
    static final int DEVICE_REMOVED  = 2;
    static final int DRIVER_LOADED   = 3;
    static final int DRIVER_UNLOADED = 4;
    static final int VDA             = 5;
    static final int MULTIPATH       = 6;
    static final int HEALTH          = 10;

    static final int DATA_OFFSET = 0x10;

    private static final int TYPE_OFFSET   = 0x00;
    private static final int OBJID_OFFSET  = 0x04;
    private static final int LENGTH_OFFSET = 0x08;

    CfgdEvent(ByteBuffer data) {
        super(data);
    }

    public int getType() {
        return super.getInt(TYPE_OFFSET);
    }

    public int getObjectId() {
        return super.getInt(OBJID_OFFSET);
    }

    /** A view of the event's data. */
    ByteBuffer getData() {
        ByteBuffer data = super.slice(DATA_OFFSET);
        data.limit(Math.max(0, Math.min(super.getInt(LENGTH_OFFSET), data.capacity())));
        return data;
    }

    public CfgdSysObj getSysObj() {
        return CfgdSysObj.newInstance(getData());
    }

    public CfgdHealthEvt getHealthEvent() {
        return new CfgdHealthEvt(getData());
    }
}
