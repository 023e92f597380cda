/*
 * Builds and reads a little-endian request buffer: a 16-byte header followed by a payload whose
 * size depends on the payload type. The header holds the function code at byte 1, the
 * target-or-LUN subfunction at byte 2, the returned status at byte 3, the virtual target at bytes
 * 4–5, the LUN at byte 6 and the path index at byte 7. The typed accessors wrap the same buffer at
 * the header's end, so their writes reach the bytes that getBytes returns.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Multipathed IOCTL wrapper.
 */
class MultipathIoctl implements IoctlProvider.HwIoctl {

    static final byte MPIO_FUNC_GET_CTRL_INFO =  0;
    static final byte MPIO_FUNC_GET_PATHSET   =  1;
    static final byte MPIO_FUNC_SET_PATHSET   =  2;
    static final byte MPIO_FUNC_RMV_PATHSET   =  3;
    static final byte MPIO_FUNC_GET_PATH      =  4;
    static final byte MPIO_FUNC_SET_PATH      =  5;
    static final byte MPIO_FUNC_RMV_PATH      =  6;
    static final byte MPIO_FUNC_CTRL_INIT     =  7;
    static final byte MPIO_FUNC_IDENT_START   =  8;
    static final byte MPIO_FUNC_IDENT_STOP    =  9;
    static final byte MPIO_FUNC_RST_PATHSET   = 10;
    static final byte MPIO_FUNC_RST_PATH      = 11;
    static final byte MPIO_FUNC_DEF_PATHSET   = 12;
    static final byte MPIO_FUNC_DEF_PATH      = 13;
    static final byte MPIO_FUNC_COM_PATHSET   = 14;
    
    static final int  MPIO_IDENT_MAX_LEN      = 256;
    
    private static final byte MPIO_SUBFUNC_TARGET = 0;
    private static final byte MPIO_SUBFUNC_LUN    = 1;
    
    static final byte MPIO_STS_SUCCESS          = 0;
    static final byte MPIO_STS_FAILED           = 1;
    static final byte MPIO_STS_INV_VERSION      = 2;
    static final byte MPIO_STS_NOT_FOUND        = 3;
    static final byte MPIO_STS_INV_PARAM        = 4;
    static final byte MPIO_STS_RESCAN           = 5;
    static final byte MPIO_STS_INV_FUNC         = 6;
    static final byte MPIO_STS_INV_SUBFUNC      = 7;
    static final byte MPIO_STS_OUT_OF_RSRC      = 8;
    static final byte MPIO_STS_INV_ADAP_TYPE    = 9;
    
    // Size of the IOCTL header preceding the payload structure
    private static final int  DATA_OFFSET = 16;
    
    private ByteBuffer data;
    private final Class type;
    
    /**
     * The payload sizes are path 768, pathset 336 and control info 96, each plus the header, so a
     * path request is 784 bytes. Any other type throws before any byte is written. setVirtualLun
     * must run because it also picks the subfunction.
     */
    MultipathIoctl(byte func, Class type, int vTarget, int vLun) {
        int len = DATA_OFFSET;
        if (MpIoctlPath.class.equals(type)) {
            len += 768;
        } else if (MpIoctlPathSet.class.equals(type)) {
            len += 336;
        } else if (MpIoctlCtrlInfo.class.equals(type)) {
            len += 96;
        } else {
            throw new IllegalArgumentException("Unsupported data type: " + type);
        }
        this.type = type;
        this.data = ByteBuffer.wrap(new byte[len]).order(ByteOrder.LITTLE_ENDIAN);
        this.data.put(0, (byte) 1);
        this.data.put(1, func);
        setVirtualTarget(vTarget);
        setVirtualLun(vLun);
        setPathIndex(0);
    }
    
    MultipathIoctl(ByteBuffer data) {
        // order() changes the caller's buffer in place. No payload type is recorded, so the typed
        // accessors' assertions cannot match.
        this.data = data.order(ByteOrder.LITTLE_ENDIAN);
        this.type = null;
    }
    
    MultipathIoctl(MultipathIoctl copy, byte func) {
        // Copies the source's bytes from its position to its limit into an equal-capacity buffer,
        // then swaps in the new function code. flip() rewinds to 0 so the copy reads from the
        // start.
        this.data = ByteBuffer.allocate(copy.data.capacity()).order(copy.data.order());
        this.data.put(copy.data.asReadOnlyBuffer());
        this.data.put(1, func);
        this.type = copy.type;
        this.data.flip();
    }
    
    public int getVirtualTarget() {
        // The mask keeps 0xFFFF as 65535 rather than -1.
        return data.getShort(4) & 0xFFFF;
    }
    
    public void setVirtualTarget(int target) {
        data.putShort(4, (short) target);
    }
    
    public int getVirtualLun() {
        // This returns -1 under the target subfunction, which matches the -1 sentinel the setter
        // accepts.
        return (getSubFunction() == MPIO_SUBFUNC_LUN) ? data.get(6) & 0xFF : -1;
    }
    
    public void setVirtualLun(int lun) {
        // -1 picks the target subfunction but still stores 0xFF at byte 6. Other values are
        // truncated to a byte, so 300 stores 44.
        setSubFunction((lun == -1) ? MPIO_SUBFUNC_TARGET : MPIO_SUBFUNC_LUN);
        data.put(6, (byte) lun);
    }
    
    /**
     * The index is stored as a single byte. Returning this lets calls be chained after
     * construction.
     */
    public MultipathIoctl setPathIndex(int path) {
        data.put(7, (byte) path);
        return this;
    }
    
    public MpIoctlCtrlInfo asCtrlInfo() {
        // This check runs only when the JVM enables assertions.
        assert(type == MpIoctlCtrlInfo.class);
        return new MpIoctlCtrlInfo(data, DATA_OFFSET);
    }
    
    public MpIoctlPath asPath() {
        assert(type == MpIoctlPath.class);
        return new MpIoctlPath(data, DATA_OFFSET);
    }
    
    public MpIoctlPathSet asPathSet() {
        assert(type == MpIoctlPathSet.class);
        return new MpIoctlPathSet(data, DATA_OFFSET);
    }
    
    private byte getSubFunction() {
        return data.get(2);
    }
    
    private void setSubFunction(byte sub) {
        data.put(2, sub);
    }
    
    public byte getMpStatus() {
        return data.get(3);
    }

    @Override
    public void verify() throws IOException { }

    @Override
    public int getCmdStatus() { return 0; }

    @Override
    public int getDriverError() { return 0; }

    /**
     * Both length and capacity count the header as well as the payload.
     */
    @Override
    public int getStructLength() { return data.capacity(); }

    @Override
    public int getCapacity() { return data.capacity(); }

    /**
     * This returns the live buffer, not a copy.
     */
    @Override
    public ByteBuffer getBytes() { return data; }
}
