package com.pelravex.system.remote;

import java.nio.ByteBuffer;

/**
 * System object record, as sent by discovery and by device events. The common part takes the
 * first 0x30 bytes: identifier at 0x00, parent identifier at 0x04 (0 is the root), object type at
 * 0x08, the offset of the driver information at 0x0A (0 when no driver is loaded), the record
 * length at 0x0C and the object's OS name (32 bytes) at 0x10. The fields of each type follow
 * from 0x30.
 */
public class CfgdSysObj extends Struct<CfgdSysObj> {

    /** The object types. */
    static final short TYPE_PCI = 1;
    static final short TYPE_SCSI = 2;
    static final short TYPE_BUS = 3;

    private static final int ID_OFFSET      = 0x00;
    private static final int PARENT_OFFSET  = 0x04;
    private static final int TYPE_OFFSET    = 0x08;
    private static final int DRIVER_OFFSET  = 0x0A;
    private static final int LENGTH_OFFSET  = 0x0C;
    private static final int NAME_OFFSET    = 0x10;

    CfgdSysObj(ByteBuffer data, int length) {
        super(data, length);
    }

    /**
     * Makes the view that matches the record's type: a PCI or SCSI device, or a plain object. The
     * record starts at the buffer's position, and its length is taken from the record.
     */
    static CfgdSysObj newInstance(ByteBuffer data) {
        CfgdSysObj obj = new CfgdSysObj(data, data.remaining());
        int length = Math.min(obj.getInt(LENGTH_OFFSET), data.remaining());
        switch (obj.getType()) {
            case TYPE_PCI: return new CfgdPciDevice(data, length);
            case TYPE_SCSI: return new CfgdScsiDevice(data, length);
            default: return new CfgdSysObj(data, length);
        }
    }

    public int getIdentifier() {
        return super.getInt(ID_OFFSET);
    }

    public int getParentId() {
        return super.getInt(PARENT_OFFSET);
    }

    public short getType() {
        return super.getShort(TYPE_OFFSET);
    }

    public String getName() {
        return super.getString(NAME_OFFSET, 0x20);
    }

    /**
     * The driver information, or null when no driver is loaded for the object.
     */
    public CfgdDriverInfo getDriverInfo() {
        int offset = super.getShort(DRIVER_OFFSET) & 0xFFFF;
        return offset != 0 ? new CfgdDriverInfo(super.slice(offset)) : null;
    }

    @Override
    public String toString() {
        CfgdDriverInfo driver = getDriverInfo();
        return String.format("Id -> %d, Parent -> %d, Type -> %d, Name -> %s, Driver -> %s",
                             getIdentifier(),
                             getParentId(),
                             getType(),
                             getName(),
                             driver == null ? null : driver.getName());
    }
}
