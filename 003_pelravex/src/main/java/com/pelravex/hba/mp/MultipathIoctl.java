/*
 * Builds and reads a little-endian multipath ioctl buffer: a 16-byte header followed by a payload.
 * The payload size depends on which view type is requested. Header fields are read and written at
 * fixed offsets, and the asCtrlInfo, asPath and asPathSet views wrap the payload starting at
 * DATA_OFFSET. Instances come from a new request, from an existing buffer wrapped with a null
 * type, or as a copy with a different function code.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header bytes: 0 layout version, 1 function, 2 subfunction, 3 status, 4–5 virtual target, 6 LUN,
 * 7 path index.
 */
class MultipathIoctl implements IoctlProvider.HwIoctl
{
    static final byte MPIO_FUNC_GET_CTRL_INFO = 0;
    static final byte MPIO_FUNC_GET_PATHSET   = 1;
    static final byte MPIO_FUNC_SET_PATHSET   = 2;
    static final byte MPIO_FUNC_RMV_PATHSET   = 3;
    static final byte MPIO_FUNC_GET_PATH      = 4;
    static final byte MPIO_FUNC_SET_PATH      = 5;
    static final byte MPIO_FUNC_RMV_PATH      = 6;
    static final byte MPIO_FUNC_CTRL_INIT     = 7;
    static final byte MPIO_FUNC_IDENT_START   = 8;
    static final byte MPIO_FUNC_IDENT_STOP    = 9;
    static final byte MPIO_FUNC_RST_PATHSET  = 10;
    static final byte MPIO_FUNC_RST_PATH     = 11;
    static final byte MPIO_FUNC_DEF_PATHSET  = 12;
    static final byte MPIO_FUNC_DEF_PATH     = 13;
    static final byte MPIO_FUNC_COM_PATHSET  = 14;

    static final int  MPIO_IDENT_MAX_LEN     = 256;

    /**
     * Chooses whether a request addresses the whole target or one LUN; written only through
     * setVirtualLun.
     */
    private static final byte MPIO_SUBFUNC_TARGET = 0;
    private static final byte MPIO_SUBFUNC_LUN    = 1;

    static final byte MPIO_STS_SUCCESS       = 0;
    static final byte MPIO_STS_FAILED        = 1;
    static final byte MPIO_STS_INV_VERSION   = 2;
    static final byte MPIO_STS_NOT_FOUND     = 3;
    static final byte MPIO_STS_INV_PARAM     = 4;
    static final byte MPIO_STS_RESCAN        = 5;
    static final byte MPIO_STS_INV_FUNC      = 6;
    static final byte MPIO_STS_INV_SUBFUNC   = 7;
    static final byte MPIO_STS_OUT_OF_RSRC   = 8;
    static final byte MPIO_STS_INV_ADAP_TYPE = 9;

    /**
     * Offset of the payload; everything before it is header.
     */
    private static final int DATA_OFFSET = 16;

    private ByteBuffer data;
    private final Class type;

    MultipathIoctl( byte func, Class type, int vTarget, int vLun )
    {
        int len = DATA_OFFSET;

        // Example: MpIoctlPathSet gives 16 + 336 = 352 bytes. Any other class throws before a
        // buffer is allocated.
        if( MpIoctlPath.class.equals( type ) )
        {
            len += 768;
        }
        else if( MpIoctlPathSet.class.equals( type ) )
        {
            len += 336;
        }
        else if( MpIoctlCtrlInfo.class.equals( type ) )
        {
            len += 96;
        }
        else throw new IllegalArgumentException( "Unsupported data type: " + type );

        this.type = type;
        // The buffer starts zero-filled, and multi-byte fields are little-endian, so target 0x0301
        // is stored as bytes 01 03.
        data = ByteBuffer.wrap( new byte[len] ).order( ByteOrder.LITTLE_ENDIAN );
        // Header layout version
        data.put( 0, (byte)1 );
        data.put( 1, func );
        setVirtualTarget( vTarget );
        // setVirtualLun also sets the subfunction byte, so no separate call is needed.
        setVirtualLun( vLun );
        setPathIndex( 0 );
    }

    MultipathIoctl( ByteBuffer data )
    {
        // order() changes the byte order of the caller's buffer object itself; with a null type,
        // the view assertions fail when assertions are enabled.
        this.data = data.order( ByteOrder.LITTLE_ENDIAN );
        this.type = null;
    }

    MultipathIoctl( MultipathIoctl copy, byte func )
    {
        // Copies the source from its current position up to its limit. The absolute put does not
        // move the position, and flip then sets the limit to the number of bytes copied.
        data = ByteBuffer.allocate( copy.data.capacity() ).order( copy.data.order() );
        data.put( copy.data.asReadOnlyBuffer() );
        data.put( 1, func );
        this.type = copy.type;
        data.flip();
    }

    public int getVirtualTarget()
    {
        // Masked to unsigned, so a stored 0xFFFF reads as 65535 rather than -1.
        return data.getShort( 4 ) & 0xFFFF;
    }

    public void setVirtualTarget( int target )
    {
        data.putShort( 4, (short)target );
    }

    public int getVirtualLun()
    {
        // Returns -1 for a whole-target request; otherwise returns the LUN byte as 0–255.
        return getSubFunction() == MPIO_SUBFUNC_LUN ? (data.get( 6 ) & 0xFF) : -1;
    }

    public void setVirtualLun( int lun )
    {
        // Passing -1 selects the target subfunction and writes 0xFF to byte 6. Other values keep
        // only their low 8 bits.
        setSubFunction( (lun == -1) ? MPIO_SUBFUNC_TARGET : MPIO_SUBFUNC_LUN );
        data.put( 6, (byte)lun );
    }

    public MultipathIoctl setPathIndex( int path )
    {
        // Truncated to one byte; returns this so calls can be chained.
        data.put( 7, (byte)path );
        return this;
    }

    public byte getGeneration()
    {
        return data.get( 10 );
    }

    public MultipathIoctl setGeneration( byte gen )
    {
        data.put( 9, gen );
        return this;
    }

    public MpIoctlCtrlInfo asCtrlInfo()
    {
        // Checked only when assertions are enabled.
        assert( type == MpIoctlCtrlInfo.class );
        return new MpIoctlCtrlInfo( data, DATA_OFFSET );
    }

    public MpIoctlPath asPath()
    {
        assert( type == MpIoctlPath.class );
        return new MpIoctlPath( data, DATA_OFFSET );
    }

    public MpIoctlPathSet asPathSet()
    {
        assert( type == MpIoctlPathSet.class );
        return new MpIoctlPathSet( data, DATA_OFFSET );
    }

    private byte getSubFunction()
    {
        return data.get( 2 );
    }

    private void setSubFunction( byte sub )
    {
        data.put( 2, sub );
    }

    public byte getMpStatus()
    {
        // Compare against the MPIO_STS_ constants above.
        return data.get( 3 );
    }

    public void verify() throws IOException
    {
    }

    public int getCmdStatus() { return 0; }

    public int getDriverError() { return 0; }

    public int getStructLength()
    {
        // Same as getCapacity: the full size, header included.
        return data.capacity();
    }

    public int getCapacity()
    {
        return data.capacity();
    }

    public ByteBuffer getBytes()
    {
        // Returns the live buffer itself, so writes through it change this request.
        return data;
    }
}
