/*
 * Presents one 336-byte path set record in a shared ByteBuffer, reading each field at a fixed byte
 * offset from the record's start. Status and load-balance byte codes are turned into DataPathSet
 * enums. The load-balance modes, the LUN and the identifier can be written back into the same
 * buffer. The identifier's two-byte length is stored apart from its data, and setIdentifier keeps
 * the two in step.
 */
package com.pelravex.hba.mp;

import java.nio.ByteBuffer;

class MpIoctlPathSet extends MpIoctlStruct implements DataPathSet.Attributes {
    /**
     * Returned by getSize; the identifier starts at 80 and its length is capped at 256, so it ends
     * exactly at 336.
     */
    public static final int SIZE = 336;

    // Status codes
    private static final byte MPPS_STS_ONLINE = 0x00;      // MPP has all paths enabled
    private static final byte MPPS_STS_OFFLINE = 0x01;     // MPP has all paths disabled
    private static final byte MPPS_STS_DEGRADED = 0x02;    // MPP has at least one path disabled
    private static final byte MPPS_STS_CHANGED = 0x03;     // MPP has states with MULTIPLE attribute

    // Bits
    private static final byte MPPSF_HP_EVA = 0x04;

    // Load Balance Type for MPP
    private static final byte MPPS_LBP_QUEUE_DEPTH = 0x00;
    private static final byte MPPS_LBP_PRESSURE = 0x01;
    private static final byte MPPS_LBP_ROUND_ROBIN = 0x02;
    private static final byte MPPS_LBP_MULTIPLE = (byte)0xFF; // Indicates that not all paths are in the same state

    MpIoctlPathSet(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    public int getSize() {
        return SIZE;
    }

    public int getNumPaths() {
        // Byte 0 read unsigned, so the count ranges from 0 to 255.
        return buffer.get(0 + offset) & 0xFF;
    }

    public DataPathSet.Status getStatus() {
        // Byte 1 holds the status code, decoded by getStatus(byte).
        return getStatus(buffer.get(1 + offset));
    }

    public boolean isPersistent() {
        // Byte 2 holds flags laid out as in the path record's byte 3: bit 0 persistent, bit 1 set
        // means not configurable, bit 2 the profile.
        return (buffer.get(2 + offset) & 1) != 0;
    }

    public boolean isConfigurable() {
        // The test is inverted: a clear bit 1 means configurable.
        return (buffer.get(2 + offset) & 2) == 0;
    }

    public Profile getProfile() {
        return getProfile(buffer.get(2 + offset));
    }

    public DataPathSet.LoadBalanceMode getReadLoadBalanceMode() {
        return getBalanceMode(buffer.get(3 + offset));
    }

    MpIoctlPathSet setReadLoadBalanceMode(DataPathSet.LoadBalanceMode mode) {
        // Only QUEUE_DEPTH, PRESSURE and ROUND_ROBIN can be written; MULTIPLE or UNKNOWN throws
        // IllegalArgumentException.
        buffer.put(3 + offset, getBalanceMode(mode));
        return this;
    }

    public DataPathSet.LoadBalanceMode getWriteLoadBalanceMode() {
        return getBalanceMode(buffer.get(4 + offset));
    }

    MpIoctlPathSet setWriteLoadBalanceMode(DataPathSet.LoadBalanceMode mode) {
        buffer.put(4 + offset, getBalanceMode(mode));
        return this;
    }

    public int getLun() {
        return buffer.get(5 + offset) & 0xFF;
    }

    public MpIoctlPathSet setLun(int lun) {
        // Only the low 8 bits of lun are stored.
        buffer.put(5 + offset, (byte)lun);
        return this;
    }

    private int getIdentifierLength() {
        // The cap of 256 equals the space from byte 80 to SIZE.
        return Math.min(256,
                        buffer.getShort(6 + offset) & 0xFFFF);
    }

    private void setIdentifierLength(int length) {
        length = Math.min(256, length);
        buffer.putShort(6 + offset, (short)length);
    }

    public String getVendorID() {
        // Fixed-width text fields, vendor at bytes 8-15 and product at bytes 16-31, are decoded as
        // US-ASCII and trimmed of leading and trailing spaces and control characters such as NUL
        // padding.
        return super.getString(8 + offset, 8);
    }

    public String getProductID() {
        return super.getString(16 + offset, 16);
    }

    public byte getDeviceType() {
        // The raw signed byte, returned without translation.
        return buffer.get(32 + offset);
    }

    public byte[] getIdentifier() {
        return getByteArray(80 + offset, getIdentifierLength());
    }

    void setIdentifier(byte[] identifier) {
        // The data is written first and then its length, which later reads cap at 256.
        putByteArray(80 + offset, identifier);
        setIdentifierLength(identifier.length);
    }

    private static DataPathSet.Status getStatus(byte code) {
        // Unlisted codes give UNKNOWN rather than an exception.
        switch (code) {
            case MPPS_STS_ONLINE:
                return DataPathSet.Status.ONLINE;
            case MPPS_STS_OFFLINE:
                return DataPathSet.Status.OFFLINE;
            case MPPS_STS_DEGRADED:
                return DataPathSet.Status.DEGRADED;
            case MPPS_STS_CHANGED:
                return DataPathSet.Status.CHANGED;
            default:
                return DataPathSet.Status.UNKNOWN;
        }
    }

    private static DataPathSet.LoadBalanceMode getBalanceMode(byte mode) {
        switch (mode) {
            case MPPS_LBP_QUEUE_DEPTH:
                return DataPathSet.LoadBalanceMode.QUEUE_DEPTH;
            case MPPS_LBP_PRESSURE:
                return DataPathSet.LoadBalanceMode.PRESSURE;
            case MPPS_LBP_ROUND_ROBIN:
                return DataPathSet.LoadBalanceMode.ROUND_ROBIN;
            case MPPS_LBP_MULTIPLE:
                return DataPathSet.LoadBalanceMode.MULTIPLE;
            default:
                return DataPathSet.LoadBalanceMode.UNKNOWN;
        }
    }

    /**
     * Reverse of getBalanceMode(byte) for three modes; MULTIPLE, UNKNOWN and null fall to the else
     * branch and throw.
     */
    private static byte getBalanceMode(DataPathSet.LoadBalanceMode mode) {
        if (mode == DataPathSet.LoadBalanceMode.QUEUE_DEPTH)
            return MPPS_LBP_QUEUE_DEPTH;
        else if (mode == DataPathSet.LoadBalanceMode.PRESSURE)
            return MPPS_LBP_PRESSURE;
        else if (mode == DataPathSet.LoadBalanceMode.ROUND_ROBIN)
            return MPPS_LBP_ROUND_ROBIN;
        else
            throw new IllegalArgumentException("Unmapped load balance: " + mode);
    }

    private static Profile getProfile(byte flags) {
        // Tests bit 2 of the flag byte; when it is clear the result is null.
        if ((flags & MPPSF_HP_EVA) == MPPSF_HP_EVA) return Profile.HP_EVA;
        return null;
    }
}
