/*
 * Decodes and edits one fixed 112-byte device record held in a shared ByteBuffer at a given
 * offset. Each getter reads a field at a fixed distance from that start. The static helpers at the
 * end turn raw status, member and operation codes into enums, and codes without a mapping give an
 * UNKNOWN value. Setters write straight into the same buffer and return this, so calls can be
 * chained before the buffer is sent back. Only the SAS address is read once, in the constructor,
 * so later writes to the first 17 bytes do not change what getAddress returns.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.WWN;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Device information.
 */
class VdaDevInfo extends VdaStruct {
    /**
     * Byte length of one version-0 record, and also the absolute index of the version byte read by
     * getVersion(ByteBuffer).
     */
    public static final int SIZE = 112;

    /**
     * Target ID value held by invalid devices, compared against the signed short from getTargetId.
     */
    static final short TARGET_INVALID = -1;
    /**
     * Returned by getSesDeviceID when no SES device is linked; since that getter masks to 16
     * unsigned bits, a raw short of -1 compares equal to this value.
     */
    static final int SES_INVALID = 0xFFFF;

    /**
     * Bit flags within the features field at offset 104, tested by isServiceEnclosure,
     * isIdentifying and supportsHealth.
     */
    private static short VDADEVFEAT_ENC_SERV = 1;
    private static short VDADEVFEAT_IDENT    = 2;
    private static short VDADEVFEAT_DH_SUPP  = 4;

    /**
     * Raw command codes for setOpCtrl, which writes them into the byte at offset 61 that getStatus
     * reads.
     */
    static final byte VDA_DEV_OP_CTRL_START  = 1;
    static final byte VDA_DEV_OP_CTRL_HALT   = 2;
    static final byte VDA_DEV_OP_CTRL_RESUME = 3;
    static final byte VDA_DEV_OP_CTRL_CANCEL = 4;

    /**
     * Index supplied by the caller rather than read from the buffer; returned by getDeviceID.
     */
    private final int devIdx;
    private final Device.Address addr;

    /**
     * The buffer is kept, not copied, so getters see later changes to it. Example: with offset 224
     * the device port comes from bytes 224-231, the HBA port from 232-239 and the LUN from byte
     * 240, masked to 0-255.
     */
    public VdaDevInfo(int devIdx, ByteBuffer buffer, int offset) {
        super(buffer, offset);
        this.devIdx = devIdx;
        byte[] devPort = getData(0 + offset, 8);
        byte[] hbaPort = getData(8 + offset, 8);
        this.addr = new SasAddress(new WWN(devPort),
                                   new WWN(hbaPort),
                                   buffer.get(offset + 16) & 0xFF);
    }

    public int getDeviceID() {
        return this.devIdx;
    }

    public Device.Address getAddress() {
        return this.addr;
    }

    /**
     * Only bit 0 of the byte at offset 17 is tested; the other bits are ignored.
     */
    public boolean isSata() {
        return (this.buffer.get(this.offset + 17) & 1) != 0;
    }

    /**
     * Vendor, product and revision are fixed-width fields of 8, 16 and 4 bytes at offsets 20, 28
     * and 44, read through VdaStruct.getString.
     */
    public String getVendor() {
        return getString(this.offset + 20, 8);
    }

    public String getProduct() {
        return getString(this.offset + 28, 16);
    }

    public String getRevision() {
        return getString(this.offset + 44, 4);
    }

    /**
     * Read as a signed long in the buffer's byte order, with no unit conversion here.
     */
    public long getCapacity() {
        return this.buffer.getLong(this.offset + 48);
    }

    public int getBlockSize() {
        return this.buffer.getInt(this.offset + 56);
    }

    public int getDeviceType() {
        return this.buffer.get(this.offset + 60) & 0xFF;
    }

    /**
     * Offset 61 is shared: reads give the device status, while setOpCtrl writes a control code
     * into the same byte.
     */
    public DeviceStatus getStatus() {
        return toDevStatus(this.buffer.get(this.offset + 61));
    }

    /**
     * Overwrites the status byte, so until the buffer is refreshed getStatus maps the control code
     * instead. For example, START (1) reads back as ASSIGNED.
     */
    public VdaDevInfo setOpCtrl(byte opCtrl) {
        this.buffer.put(this.offset + 61, opCtrl);
        return this;
    }

    public RaidMember.Status getMemberStatus() {
        return toMemStatus(this.buffer.get(this.offset + 62));
    }

    /**
     * Offset 63 holds the operation type; a raw 0 maps to null, meaning no operation.
     */
    public RaidOperation.Type getRebuildType() {
        return toOpType(this.buffer.get(this.offset + 63));
    }

    /**
     * A null type writes 0, and a type with no code in fromRebuildType writes -1, stored as 0xFF.
     */
    public VdaDevInfo setRebuildType(RaidOperation.Type type) {
        this.buffer.put(this.offset + 63, fromRebuildType(type));
        return this;
    }

    /**
     * Writes the same byte as setRebuildType. The only operation with a code is SECTOR_SCAN (7),
     * so afterwards getRebuildType reads RaidOperation.Type.SECTOR_SCAN.
     */
    public VdaDevInfo setOperation(DeviceManager.Operation op) {
        this.buffer.put(this.offset + 63, fromRebuildType(op));
        return this;
    }

    public RaidOperation.State getOpState() {
        return toOpState(this.buffer.get(this.offset + 64));
    }

    /**
     * Unsigned byte in the range 0-255, returned without scaling.
     */
    public int getProgress() {
        return this.buffer.get(this.offset + 65) & 0xFF;
    }

    /**
     * Masked to 0-65535 so that the all-ones value matches SES_INVALID.
     */
    public int getSesDeviceID() {
        return this.buffer.getShort(this.offset + 66) & 0xFFFF;
    }

    public String getSerialNumber() {
        return getString(this.offset + 68, 32);
    }

    // The target field is signed and invalid devices have this value set to -1.
    public short getTargetId() {
        return this.buffer.getShort(this.offset + 100);
    }

    private short getFeaturesMask() {
        return this.buffer.getShort(this.offset + 100);
    }

    private VdaDevInfo setFeaturesMask(short mask)
    {
        this.buffer.putShort(this.offset + 100, mask);
        return this;
    }

    /**
     * Signed 16-bit value at offset 102, read separately from the one-byte LUN held in the
     * address.
     */
    public short getLun() {
        return this.buffer.getShort(this.offset + 102);
    }

    private short getFeaturesField() {
        return this.buffer.getShort(this.offset + 104);
    }

    private VdaDevInfo setFeaturesField(short features)
    {
        this.buffer.putShort(this.offset + 104, features);
        return this;
    }

    public int getSesElementID() {
        return this.buffer.get(this.offset + 106) & 0xFF;
    }

    /**
     * Codes 1-7 map in rising speed order, and 0 or any other value gives UNKNOWN. Example: a raw
     * 6 returns _6GB.
     */
    public Device.Speed getLinkSpeed() {
        switch (this.buffer.get(this.offset + 107)) {
            case 1: return Device.Speed._1GB;
            case 2: return Device.Speed._1_5GB;
            case 3: return Device.Speed._2GB;
            case 4: return Device.Speed._3GB;
            case 5: return Device.Speed._4GB;
            case 6: return Device.Speed._6GB;
            case 7: return Device.Speed._8GB;
            default: return Device.Speed.UNKNOWN;
        }
    }

    public boolean hasSesDevice() {
        return getSesDeviceID() != SES_INVALID;
    }

    public boolean isServiceEnclosure() {
        return (getFeaturesField() & VDADEVFEAT_ENC_SERV) != 0;
    }

    public boolean isIdentifying() {
        return (getFeaturesField() & VDADEVFEAT_IDENT) != 0;
    }

    public boolean supportsHealth() {
        return (getFeaturesField() & VDADEVFEAT_DH_SUPP) != 0;
    }

    /**
     * Read-modify-write that changes only the identify bit of the features field and ORs the same
     * bit into the mask at offset 100. Example: features 0x0005 become 0x0001 with ident false, or
     * 0x0007 with ident true.
     */
    public VdaDevInfo setIdentifying(boolean ident) {
        int mask = getFeaturesMask() | VDADEVFEAT_IDENT;
        int bits = getFeaturesField();

        bits = ident ? (bits | VDADEVFEAT_IDENT) : (bits & ~VDADEVFEAT_IDENT);

        return setFeaturesField((short)bits).setFeaturesMask((short)mask);
    }

    /**
     * Returns null when no operation type is set. The action set is always empty because this
     * record decodes no action bits.
     */
    public RaidOperation getOperation() {
        RaidOperation.Type type = getRebuildType();
        if (type == null)
            return null;

        return new RaidOperation(type, getOpState(), getProgress(),
                EnumSet.noneOf(RaidOperation.Action.class));
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    /**
     * Zeroes all 112 bytes from offset, clearing the addresses, features and operation fields as
     * well.
     */
    void setUnavailable() {
        fillData(this.offset, getSize(), (byte)0);
        // Mark both the device status and the member status as unavailable
        this.buffer.put(this.offset + 61, (byte)3);
        // Member code 2 is the value toMemStatus maps to UNAVAILABLE, as code 3 is for
        // toDevStatus.
        this.buffer.put(this.offset + 62, (byte)2);
    }

    /**
     * Plain records report version 0, while VdaDevInfo2 overrides this to read the version byte.
     */
    int getVersion() {
        return 0;
    }

    /**
     * The version byte sits right after the 112-byte record, at absolute index 112, so it is read
     * only when the limit goes past it; shorter buffers count as version 0. The byte is signed, so
     * 0xFF gives -1.
     */
    static int getVersion(ByteBuffer devInfo) {
        if (devInfo.limit() > SIZE)
            return devInfo.get(SIZE);
        else
            return 0;
    }

    // Helper Functions
    /////////////////////////////////////////////////////

    private static DeviceStatus toDevStatus(byte status) {
        // Masked to unsigned so that the 255 case matches a raw byte of -1.
        switch (status & 0xFF) {
            case 0:   return DeviceStatus.INVALID;
            case 1:   return DeviceStatus.ASSIGNED;
            case 2:   return DeviceStatus.SPARE;
            case 3:   return DeviceStatus.UNAVAILABLE;
            case 4:   return DeviceStatus.PASSTHRU;
            case 255: return DeviceStatus.AVAILABLE;
            default:  return DeviceStatus.UNKNOWN;
        }
    }

    private static RaidMember.Status toMemStatus(byte state) {
        switch (state & 0xFF) {
            case 0:  return RaidMember.Status.ONLINE;
            case 1:  return RaidMember.Status.DEGRADED;
            case 2:  return RaidMember.Status.UNAVAILABLE;
            case 3:  return RaidMember.Status.FAULTED;
            case 4:  return RaidMember.Status.CANT_READ;
            case 5:  return RaidMember.Status.INCOMPATIBLE;
            default: return RaidMember.Status.UNKNOWN;
        }
    }

    /**
     * Code 0 gives null rather than an enum value, and codes above 10 give UNKNOWN.
     */
    private static RaidOperation.Type toOpType(byte op) {
        switch (op & 0xFF) {
            case 0:  return null;
            case 1:  return RaidOperation.Type.REBUILD;
            case 2:  return RaidOperation.Type.ERASE;
            case 3:  return RaidOperation.Type.WRITE_PATTERN;
            case 4:  return RaidOperation.Type.CONVERT;
            case 5:  return RaidOperation.Type.INIT_ADVANCED;
            case 6:  return RaidOperation.Type.INIT_EXPRESS;
            case 7:  return RaidOperation.Type.SECTOR_SCAN;
            case 8:  return RaidOperation.Type.PARITY_SCAN;
            case 9:  return RaidOperation.Type.PARITY_FIX;
            case 10: return RaidOperation.Type.RECOVERY_REBUILD;
            default: return RaidOperation.Type.UNKNOWN;
        }
    }

    /**
     * Null gives 0, which toOpType reads back as null; any type without a listed code gives -1,
     * stored as 0xFF.
     */
    private static byte fromRebuildType(RaidOperation.Type type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case REBUILD:       return 1;
            case ERASE:         return 2;
            case WRITE_PATTERN: return 3;
            case CONVERT:       return 4;
            case INIT_ADVANCED: return 5;
            case INIT_EXPRESS:  return 6;
            case SECTOR_SCAN:   return 7;
            case PARITY_SCAN:   return 8;
            case PARITY_FIX:    return 9;
            default: return -1;
        }
    }

    private static byte fromRebuildType(DeviceManager.Operation op) {
        if (op == null) {
            return 0;
        }
        switch (op) {
            case SECTOR_SCAN: return 7;
            default: return -1;
        }
    }

    private static RaidOperation.State toOpState(byte opstate) {
        switch (opstate & 0xFF) {
            case 0:  return RaidOperation.State.OK;
            case 1:  return RaidOperation.State.FAULTED;
            case 2:  return RaidOperation.State.HALTED;
            case 3:  return RaidOperation.State.INTERRUPTED;
            default: return RaidOperation.State.UNKNOWN;
        }
    }

    /**
     * Address built from the record's two port WWNs and its one-byte LUN. Equality compares all
     * three, while hashCode uses only the device port, which still gives equal hashes to equal
     * addresses.
     */
    private static class SasAddress implements SasDevice.Address {
        private final WWN devPort;
        private final WWN hbaPort;
        private final int lun;

        SasAddress(WWN devPort, WWN hbaPort, int lun) {
            this.devPort = devPort;
            this.hbaPort = hbaPort;
            this.lun = lun;
        }

        public WWN getDevPort() {
            return this.devPort;
        }

        public WWN getHbaPort() {
            return this.hbaPort;
        }

        public int getLun() {
            return this.lun;
        }

        @Override
        public int hashCode() {
            return this.devPort.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SasAddress) {
                SasAddress a = (SasAddress)o;
                return a.getDevPort().equals(getDevPort()) &&
                       a.getHbaPort().equals(getHbaPort()) &&
                       a.getLun() == getLun();
            }
            return false;
        }

        @Override
        public String toString() {
            // Only the device port is printed, so addresses that differ in HBA port or LUN print
            // alike.
            return this.devPort.toString();
        }
    }
}
