/*
 * Reads and writes a 48-byte device-health request and reply block at the start of a shared
 * ByteBuffer. Callers set the request type first: the status getter and setter assert GET_STAT or
 * SET_STAT. The SMART getters return null unless the qualifier byte has the SMART bit. SMART
 * entries start at a caller-given index and are read as little-endian VdaDhSmart views over the
 * same memory.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VdaDhInfo extends VdaStruct{
    public static final int SIZE = 48;

    /**
     * Values for the request type byte at index 0.
     */
    public  static final byte VDADH_RQTYPE_CACHE      = 1;
    public  static final byte VDADH_RQTYPE_FETCH      = 2;
    public  static final byte VDADH_RQTYPE_SET_STAT   = 3;
    public  static final byte VDADH_RQTYPE_GET_STAT   = 4;
    
    private static final byte VDADH_RQQUAL_SMART      = 1;
    private static final byte VDADH_STAT_ENABLE       = 1;

    /**
     * Absolute buffer index where the SMART attribute array starts.
     */
    private final int dataOffset;

    VdaDhInfo(ByteBuffer buffer, int dataOffset) {
        super(buffer, 0);
        this.dataOffset = dataOffset;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    public byte getRequestType() {
        return this.buffer.get(0);
    }
    
    public VdaDhInfo setRequestType(byte request)
    {
        this.buffer.put(0, request);
        return this;
    }
    
    private byte getRequestQualifier() {
        return this.buffer.get(1);
    }
    
    private int getNumSmartAttrs() {
        return this.buffer.get(2) & 0xFF; // unsigned
    }
    
    private byte getStatusField() {
        return this.buffer.get(3);
    }

    private VdaDhInfo setStatusField(byte status)
    {
        this.buffer.put(3, status);
        return this;
    }

    /**
     * A zero byte at index 12 reads as TRUE and any other value as FALSE; null means the block
     * holds no SMART data.
     */
    public Boolean getSmartStatus() {
        if ((getRequestQualifier() & VDADH_RQQUAL_SMART) != 0)
            return (this.buffer.get(12) == 0) ? Boolean.TRUE : Boolean.FALSE;
        return null;
    }

    public VdaDhSmart[] getSmartAttrs()
    {
        if ((getRequestQualifier() & VDADH_RQQUAL_SMART) != 0){
            int offset = 0;
            // Duplicating leaves the shared buffer's position untouched, and the slice puts index
            // 0 at dataOffset. Example: with 3 attributes the entries start at slice offsets 0, 16
            // and 32.
            ByteBuffer buffer = this.buffer.duplicate();
            buffer = ((ByteBuffer)buffer.position(dataOffset)).slice().order(ByteOrder.LITTLE_ENDIAN);
            // The length comes from the unsigned count at index 2, so there are 0-255 entries, and
            // a count of zero gives an empty array.
            VdaDhSmart[] smart = new VdaDhSmart[getNumSmartAttrs()];
            for (int i = 0; i < smart.length; i++, offset += VdaDhSmart.SIZE)
                smart[i] = new VdaDhSmart(buffer, offset);
            return smart;
        }
        return null;
    }

    public boolean getHealthEnabled() {
        // Assertions run only when enabled in the JVM; otherwise the bit is read whatever the
        // request type.
        assert(getRequestType() == VDADH_RQTYPE_GET_STAT);
        return (getStatusField() & VDADH_STAT_ENABLE) != 0;
    }

    public VdaDhInfo setHealthEnabled(boolean enabled)
    {
        assert(getRequestType() == VDADH_RQTYPE_SET_STAT);
        // Only bit 0 of the status byte changes, and the other bits are kept.
        int status = (enabled ? (getStatusField() | VDADH_STAT_ENABLE) : (getStatusField() & ~VDADH_STAT_ENABLE));
        return setStatusField((byte)status);
    }
}
