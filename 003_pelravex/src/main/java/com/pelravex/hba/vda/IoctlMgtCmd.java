/*
 * Builds a management ioctl whose header holds the function code, scan generation, device index
 * and payload length, and exposes its payload region as typed structure views. The constructors
 * fill the header and set the payload length from the structure type. After execution the as*
 * methods wrap the same buffer, so they read the returned data, while copyPartInfo takes a
 * detached copy.
 */
package com.pelravex.hba.vda;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class IoctlMgtCmd extends HwVdaIoctl {

    /**
     * Payload offset in the command buffer; the vda slice starts here, and the legacy views pass
     * it as their base offset.
     */
    private static final int VDA_OFFSET = 32;


    private final ByteBuffer vda, dma;


    IoctlMgtCmd(byte func, Class<? extends VdaStruct> type, int scanGen) {
        this(func, type, 0, scanGen);
    }

    IoctlMgtCmd(byte func, Class<? extends VdaStruct> type, int dataLength, int scanGen) {
        super(0, HwVdaIoctl.HwVdaFunc.MGT, 128, dataLength);

        setMgtFunc(func);
        setScanGen((byte) scanGen);
        updateLength(type);

        // The duplicate shares content but lets positions move without disturbing data; dma exists
        // only when the buffer extends past 0x110, and it is always little-endian.
        ByteBuffer tmp = data.duplicate();
        this.vda = ((ByteBuffer)tmp.position(VDA_OFFSET)).slice();
        this.vda.order(data.order());

        if (tmp.limit() > 0x110) {
            tmp.position(0x110);
            dma = tmp.slice().order(ByteOrder.LITTLE_ENDIAN);
        } else {
            dma = null;
        }
    }

    IoctlMgtCmd(byte func, VdaStruct structure, int scanGen) {
        this(func, structure != null ? structure.getClass() : null, scanGen);
        if (structure != null) setData(structure);
    }


    static IoctlMgtCmd newDevInfoCmd(byte func, int version, int scanGen) {
        // Version 0 uses the legacy layout; any other version allocates the size that version
        // needs and writes the version into the structure.
        if (version == 0) return new IoctlMgtCmd(func, VdaDevInfo.class, scanGen);

        IoctlMgtCmd ioctl = new IoctlMgtCmd(func, VdaDevInfo2.class, VdaDevInfo2.getSize(version), scanGen);
        ((VdaDevInfo2)ioctl.asDevInfo()).setVersion(version);

        return ioctl;
    }


    @Override public int getLength() { return data.capacity(); }


    private void setMgtFunc(byte func) { data.put(0x10, func); }

    public int getScanGen() { return data.get(0x11) & 0x0FF; }

    void setScanGen(byte gen) { data.put(0x11, gen); }

    void setDevIndex(short index) { data.putShort(0x12, index); }

    public int getDevIndex() { return data.getShort(0x12) &0x0FFFF; }


    public VdaPartInfo copyPartInfo() {
        byte[] partInfo = new byte[88];

        // Copies 88 bytes from the payload offset, so the result does not share the command
        // buffer.
        System.arraycopy(this.data.array(), 0x20, partInfo, 0, partInfo.length);

        return new VdaPartInfo(ByteBuffer.wrap(partInfo).order(data.order()), 0);
    }


    public VdaDevInfo asDevInfo() {
        // The presence of the dma region, not the requested version, decides which view is
        // returned.
        if (dma == null) return new VdaDevInfo(getDevIndex(), this.data, VDA_OFFSET);
        return new VdaDevInfo2(getDevIndex(), dma);
    }

    public VdaGrpInfo asGrpInfo() {
        return new VdaGrpInfo(this.data, VDA_OFFSET);
    }

    public VdaPartInfo asPartInfo() {
        return new VdaPartInfo(this.data, VDA_OFFSET);
    }

    public VdaErrInfo asErrInfo() {
        // The first argument is the int at offset 20, the same slot that setStructLength writes.
        return new VdaErrInfo(this.data.getInt(20), this.data, VDA_OFFSET);
    }

    public VdaDhInfo asDhInfo() {
        return new VdaDhInfo(vda, 0xF0);
    }

    public VdaMetricsInfo asMetricsInfo() {
        return new VdaMetricsInfo(vda, 0xF0);
    }

    public VdaScheduleInfo asScheduleInfo() {
        return new VdaScheduleInfo(vda);
    }

    public VdaNvCacheInfo asNvCacheInfo() {
        return new VdaNvCacheInfo(vda);
    }

    public VdaBuzzerInfo asBuzzerInfo() {
        return new VdaBuzzerInfo(vda);
    }

    public VdaAdapterInfo asAdapterInfo() {
        return new VdaAdapterInfo(vda);
    }


    void updateLength(Class<? extends VdaStruct> type) {
        // Each known type maps to a fixed payload length; VdaDevInfo2 and a null type record 0,
        // and an unrecognised class throws IllegalArgumentException.
        if (type == null) setStructLength(0);
        else if (VdaDevInfo.class.equals(type)) setStructLength(112);
        else if (VdaDevInfo2.class.equals(type)) setStructLength(0);
        else if (VdaGrpInfo.class.equals(type)) setStructLength(112);
        else if (VdaPartInfo.class.equals(type)) setStructLength(88);
        else if (VdaErrInfo.class.equals(type)) setStructLength(112);
        else if (VdaDhInfo.class.equals(type)) setStructLength(48);
        else if (VdaMetricsInfo.class.equals(type)) setStructLength(80);
        else if (VdaScheduleInfo.class.equals(type)) setStructLength(112);
        else if (VdaNvCacheInfo.class.equals(type)) setStructLength(112);
        else if (VdaBuzzerInfo.class.equals(type)) setStructLength(112);
        else if (VdaAdapterInfo.class.equals(type)) setStructLength(112);
        else throw new IllegalArgumentException("Unknown structure: " + type);
    }

    private void setStructLength(int length) {
        data.putInt(0x14, length);
    }

    private IoctlMgtCmd setData(VdaStruct structure) {
        if ((structure instanceof VdaDevInfo2)) {
            throw new IllegalArgumentException("can't set devinfo2");
        }

        int size = structure.getSize();
        setStructLength(size);

        ByteBuffer src = structure.buffer.duplicate();
        // Bounds the source to exactly size bytes from the structure's own offset; clear
        // afterwards resets vda, so later views start at payload byte 0.
        if (structure.offset != 0) src.position(structure.offset).limit(structure.offset + size);
        else src.limit(size);

        vda.put(src).clear();

        return this;
    }

}
