/*
 * Reads the PCI-specific fields of a device record whose first 0x30 bytes are decoded by
 * `CfgdSysObj`. Identifiers and bus coordinates are masked to unsigned int values, and the slot
 * label is a fixed-width string, so each getter returns plain numbers ready for hex formatting.
 * `toString` prefixes the base object's text to these fields.
 */
package com.pelravex.system.remote;

import java.nio.ByteBuffer;

public class CfgdPciDevice extends CfgdSysObj {

    private static final int SLOT_OFFSET   = 0x30;     // PCI slot. card label
    private static final int VID_OFFSET    = 0x40;      // PCI Vendor ID
    private static final int DID_OFFSET    = 0x42;      // PCI Device ID
    private static final int SSVID_OFFSET  = 0x44;    // Subsystem Vendor ID
    private static final int SSDID_OFFSET  = 0x46;    // Subsystem Device ID
    private static final int CC_OFFSET     = 0x48;       // Class Code
    private static final int REV_OFFSET    = 0x4B;      // Revision
    private static final int BUS_OFFSET    = 0x4C;      // Bus number
    private static final int DEV_OFFSET    = 0x4D;      // Device number
    private static final int FUNC_OFFSET   = 0x4E;     // Function

    CfgdPciDevice(ByteBuffer data, int length) {
        super(data, length);
    }

    public String getSlot() {
        // The slot label occupies 16 bytes; an empty label returns null, so callers must handle a
        // missing slot.
        String slot = super.getString(SLOT_OFFSET, 0x10);
        return slot.length() > 0 ? slot : null;
    }

    public int getVendorID() {
        // Masking removes sign extension; an ID stored as 0x8086 reads as the short -32634 but
        // returns 32902, and the same mask applies to the three IDs below.
        return super.getShort(VID_OFFSET) & 0xFFFF;
    }

    public int getDeviceID() {
        return super.getShort(DID_OFFSET) & 0xFFFF;
    }

    public int getSubsysVID() {
        return super.getShort(SSVID_OFFSET) & 0xFFFF;
    }

    public int getSubsysDID() {
        return super.getShort(SSDID_OFFSET) & 0xFFFF;
    }

    public int getClassCode() {
        // The class code is three bytes at 0x48–0x4A; the four bytes starting at 0x47 are read,
        // and the unsigned shift drops the low byte and zero-fills the top, keeping the result
        // within 0–0xFFFFFF.
        return super.getInt(CC_OFFSET - 1) >>> 8;
    }

    public int getRevision() {
        // Single bytes are masked to 0–255, so a revision or bus number of 0xFF does not come back
        // as -1.
        return super.getByte(REV_OFFSET) & 0xFF;
    }

    public int getBusNumber() {
        return super.getByte(BUS_OFFSET) & 0xFF;
    }

    public int getDevNumber() {
        return super.getByte(DEV_OFFSET) & 0xFF;
    }

    public int getFuncNumber() {
        return super.getByte(FUNC_OFFSET) & 0xFF;
    }

    @Override
    public String toString() {
        // The function number is printed as one hex digit, matching the usual bus:device.function
        // notation.
        return String.format("PCI Device: {%s},%n  Slot -> %s, VID -> %04x, DID -> %04x, SSVID -> %04x, SSDID -> %04x,%n  CC -> %06x, Rev -> %02x, Bus:Dev:Fnc -> %02x:%02x:%01x",
                                                            super.toString(),
                                                            getSlot(),
                                                            getVendorID(),
                                                            getDeviceID(),
                                                            getSubsysVID(),
                                                            getSubsysDID(),
                                                            getClassCode(),
                                                            getRevision(),
                                                            getBusNumber(),
                                                            getDevNumber(),
                                                            getFuncNumber());
    }
 }
