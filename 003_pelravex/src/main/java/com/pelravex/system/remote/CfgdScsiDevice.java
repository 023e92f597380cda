/*
 * Reads the SCSI-specific fields of a device record whose first 0x30 bytes are decoded by
 * `CfgdSysObj`. The text fields are fixed-width strings, and the numeric fields are returned
 * exactly as stored, with no masking. `toString` prefixes the base object's text to all of these
 * fields.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

public class CfgdScsiDevice extends CfgdSysObj {

    private static final int PRODUCT_OFFSET   = 0x30;     // Product identification
    private static final int VENDOR_OFFSET    = 0x40;      // Vendor identification
    private static final int REVISION_OFFSET  = 0x48;    // Product revision
    private static final int DEVTYPE_OFFSET   = 0x4C;     // Device type
    private static final int SCSIBUS_OFFSET   = 0x4E;       // SCSI bus
    private static final int SCSILUN_OFFSET   = 0x50;      // SCSI LUN
    private static final int SCSITARG_OFFSET  = 0x58;      // SCSI target
    private static final int BLOCKSZ_OFFSET   = 0x5C;      // Block size
    private static final int CAPACITY_OFFSET  = 0x60;     // Capacity
    private static final int OSNAME_OFFSET    = 0x70;     // OS symbolic name

    CfgdScsiDevice(ByteBuffer data, int length) {
        super(data, length);
    }

    public String getVendor() {
        // Text widths differ by field: vendor 8 bytes, product 16, revision 4 and symbolic name
        // 32; unlike the PCI slot, an empty string is returned as is rather than converted to
        // null.
        String vendor = super.getString(VENDOR_OFFSET, 0x08);
        return vendor;
    }

    public String getProduct() {
        String product = super.getString(PRODUCT_OFFSET, 0x10);
        return product;
    }

    public String getRevision() {
        String revision = super.getString(REVISION_OFFSET, 0x04);
        return revision;
    }

    public short getDevType() {
        // Returned signed, so a stored value with its high bit set reads as negative; the same
        // holds for the bus, LUN, target, block size and capacity getters.
        return super.getShort(DEVTYPE_OFFSET);
    }

    public short getScsiBus() {
        return super.getShort(SCSIBUS_OFFSET);
    }

    public long getScsiLun() {
        // The LUN is a full 8-byte field, while the target is only 4 bytes.
        return super.getLong(SCSILUN_OFFSET);
    }

    public int getScsiTarget() {
        return super.getInt(SCSITARG_OFFSET);
    }

    public int getBlockSize() {
        return super.getInt(BLOCKSZ_OFFSET);
    }

    public long getCapacity() {
        return super.getLong(CAPACITY_OFFSET);
    }

    public String getSymbolicName() {
        String symbolicName = super.getString(OSNAME_OFFSET, 0x20);
        return symbolicName;
    }

    @Override
    public String toString() {
        // B:T:L prints bus, then target, then LUN, which differs from the order of the fields in
        // the record.
        return String.format("SCSI Device: {%s},%n" +
                             "  Product -> %s, Vendor -> %s, Rev -> %s,%n" +
                             "  Type -> %d, B:T:L -> %d:%d:%d, Block Size -> %d, Capacity -> %d, OS Name -> %s",
                                                        super.toString(),
                                                        getProduct(),
                                                        getVendor(),
                                                        getRevision(),
                                                        getDevType(),
                                                        getScsiBus(),
                                                        getScsiTarget(),
                                                        getScsiLun(),
                                                        getBlockSize(),
                                                        getCapacity(),
                                                        getSymbolicName());
    }

} // End class
