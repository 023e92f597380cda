/*
 * Builds and reads a management ioctl request held in the inherited data buffer. The constructors
 * write the management function, scan generation and payload length into the header. They then cut
 * a payload view starting at byte 32 and, when the buffer runs past byte 272, a little-endian view
 * from there on. Callers fill the payload from a VdaStruct through the structure constructor and
 * read the reply through one of the as...() views. Those views share bytes with data rather than
 * copying them; copyPartInfo is the only method that copies.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class IoctlMgtCmd
    extends HwVdaIoctl
{
    /**
     * Byte position in data where the payload structure begins; vda and the views built on data
     * all start here.
     */
    private static final int   VDA_OFFSET = 32;
    
    private final ByteBuffer vda;
    private final ByteBuffer dma;
    
    IoctlMgtCmd(byte func, Class<? extends VdaStruct> type, int scanGen) {
        this(func, type, 0, scanGen);
    }

    IoctlMgtCmd(byte func, Class<? extends VdaStruct> type, int dataLength, int scanGen) {
        super(0, HwVdaFunc.MGT, 128, dataLength);
        setMgtFunc(func);
        setScanGen((byte)scanGen);
        updateLength(type);
        // Slices are taken from a duplicate so that moving its position leaves data's own position
        // and limit untouched; a slice does not inherit byte order, hence the explicit order call.
        ByteBuffer tmp = (ByteBuffer) data.duplicate();
        vda = ((ByteBuffer)tmp.position(VDA_OFFSET)).slice();
        vda.order(data.order());
        // data beyond offset 272 is a little-endian DMA area
        if( tmp.limit() > 272)
        {
            tmp.position(272);
            dma = tmp.slice().order(ByteOrder.LITTLE_ENDIAN);
        }
        else
        {
            // Without the little-endian area, asDevInfo falls back to the fixed layout read from
            // data at byte 32.
            dma = null;
        }        
    }
    
    /**
     * With a null structure the length field is set to 0 and nothing is copied; otherwise
     * updateLength sets a length by type, and setData then overwrites it with the structure's own
     * getSize().
     */
    IoctlMgtCmd(byte func, VdaStruct structure, int scanGen)
    {
        this( func, (structure!=null)?structure.getClass():null, scanGen);
        if( structure != null) {
            setData(structure);
        }
    }
    
    /**
     * Version 0 uses the fixed VdaDevInfo layout with no extra data length. Any other version asks
     * for VdaDevInfo2.getSize(version) extra bytes and leaves the length field at 0.
     */
    static IoctlMgtCmd newDevInfoCmd(byte func, int version, int scanGen)
    {
        if( version == 0)
        {
            return new IoctlMgtCmd(func, VdaDevInfo.class, scanGen);
        }
        else
        {
            return new IoctlMgtCmd(func, VdaDevInfo2.class, VdaDevInfo2.getSize(version), scanGen);
        }
    }

    /**
     * Reports the whole capacity of data, not its limit or the length field at byte 20.
     */
    @Override
    public int getLength()
    {
        return data.capacity();
    }
    
 
    private void setMgtFunc(byte func)
    {
        data.put(16, func);
    }

    
    /**
     * Masks the signed byte at 17, so a stored 0xFF reads back as 255 rather than -1.
     */
    public int getScanGen()
    {
        return data.get(17) & 0xFF;
    }

    
    void setScanGen(byte gen)
    {
        data.put(17, gen);
    }


    void setDevIndex(short index)
    {
        data.putShort(18, index);
    }
    
    /**
     * Reads the unsigned 16-bit value at byte 18; 0xFFFF gives 65535.
     */
    public int getDevIndex()
    {
        return data.getShort(18)&0xFFFF;
    }
    
    /**
     * Copies 88 bytes starting at byte 32 out of data's backing array, so the result stays fixed
     * when the command buffer is reused; it needs data to be backed by an accessible array.
     */
    public VdaPartInfo  copyPartInfo()
    {
        byte[] partInfo = new byte[88];
        System.arraycopy(data.array(), VDA_OFFSET, partInfo, 0, partInfo.length);
        return new VdaPartInfo(ByteBuffer.wrap(partInfo).order(data.order()), 0);
    }

    public VdaDevInfo asDevInfo()
    {
        if(dma == null)
        {
            return new VdaDevInfo(getDevIndex(), data, VDA_OFFSET);
        }
        else
        {
            return new VdaDevInfo2(getDevIndex(), dma);
        }
    }

    public VdaGrpInfo asGrpInfo()
    {
        return new VdaGrpInfo(data, VDA_OFFSET);
    }

    public VdaPartInfo asPartInfo()
    {
        return new VdaPartInfo(data, VDA_OFFSET);
    }

    /**
     * Passes the int at byte 20, the structure length field, along with the view.
     */
    public VdaErrInfo asErrInfo()
    {
        return new VdaErrInfo(data.getInt(20), data, VDA_OFFSET);
    }
    
    /**
     * These views sit on the vda slice, so offsets inside them count from byte 32 of data.
     */
    public VdaDhInfo asDhInfo()
    {
        return new VdaDhInfo(vda, 240);
    }
    
    public VdaMetricsInfo asMetricsInfo()
    {
        return new VdaMetricsInfo(vda, 240);
    }
    
    public VdaScheduleInfo asScheduleInfo()
    {
        return new VdaScheduleInfo(vda);
    }

    public VdaNvCacheInfo asNvCacheInfo()
    {
        return new VdaNvCacheInfo(vda);
    }

    public VdaBuzzerInfo asBuzzerInfo()
    {
        return new VdaBuzzerInfo(vda);
    }
    
    /**
     * Writes the payload length for a structure type. For example, VdaPartInfo gives 88 and
     * VdaDhInfo gives 48, while VdaDevInfo2 and null give 0; any type not listed throws
     * IllegalArgumentException.
     */
    void updateLength(Class<? extends VdaStruct> type)
    {
        if(type == null)
        {
            setStructLength(0);
        }
        else if( VdaDevInfo.class.equals(type) )
        {
            setStructLength(112);
        }
        else if(VdaDevInfo2.class.equals(type))
        {
            setStructLength(0);
        }
        else if( VdaGrpInfo.class.equals(type) )
        {
            setStructLength(112);
        }
        else if( VdaPartInfo.class.equals(type)  )
        {
            setStructLength(88);
        }
        else if( VdaErrInfo.class.equals(type)   )
        {
            setStructLength(112);
        }
        else if( VdaDhInfo.class.equals(type)  )
        {
            setStructLength(48);
        }
        else if( VdaMetricsInfo.class.equals(type)  )
        {
            setStructLength(80);
        }
        else if( VdaScheduleInfo.class.equals(type)  )
        {
            setStructLength(112);
        }
        else if( VdaNvCacheInfo.class.equals(type)  )
        {
            setStructLength(112);
        }
        else if( VdaBuzzerInfo.class.equals(type)  )
        {
            setStructLength(VdaBuzzerInfo.SIZE);
        }
        else
        {
            throw new IllegalArgumentException("Unknown structure: " + type);
        }
    }

    private void setStructLength(int length)
    {
        data.putInt(20, length);
    }

    /**
     * Copies size bytes of the structure's buffer, from its offset, into the start of vda. vda.put
     * throws BufferOverflowException when size exceeds the room after byte 32. clear then resets
     * vda's position and limit, so the next copy writes from byte 32 again.
     */
    private IoctlMgtCmd setData(VdaStruct structure)
    {
        if( structure instanceof VdaDevInfo2 )
            throw new IllegalArgumentException("can't set devinfo2");
        else
        {
            int size = structure.getSize();
            setStructLength(size);
            ByteBuffer src = structure.buffer.duplicate();
            if(structure.offset != 0)
            {
                // Example: offset 32 and size 88 copy bytes 32 to 119 of the source buffer.
                src.position(structure.offset).limit(structure.offset + size);
            }
            else {
                src.limit(size);
            }
            vda.put(src).clear();
            return this;
        }
    }
}
