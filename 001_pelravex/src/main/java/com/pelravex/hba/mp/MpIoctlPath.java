/*
 * Presents one 768-byte path record inside a shared ByteBuffer as typed attributes, with each
 * field read or written at a fixed byte offset from the record's start. Getters turn raw bytes
 * into DataPath modes and states, WWNs, unsigned counters held as BigInteger, and length-prefixed
 * identifiers. Setters for the LUN, the modes, the port name and the identifiers write into the
 * same buffer, so anything else viewing that buffer sees the change. Lengths are read from the
 * buffer on every call, so each setter that stores bytes also updates the matching length field.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.math.BigInteger;
import java.nio.ByteBuffer;

class MpIoctlPath extends MpIoctlStruct implements DataPath.Attributes {
    /**
     * Returned by getSize; the last field read here, the controller info at byte 672, lies inside
     * it.
     */
    public static final int SIZE = 768;

    // Bits
    private static final byte MPPF_HP_EVA = 0x4;

    // State for Paths
    private static final byte MPP_STATE_ACTIVE = 0x00;         // Path is active and usable
    private static final byte MPP_STATE_STANDBY = 0x01;        // Path is standby and usable
    private static final byte MPP_STATE_DISABLED = 0x02;       // Path is disabled
    private static final byte MPP_STATE_FAILED = 0x03;         // Path has failed
    private static final byte MPP_STATE_MULTIPLE = (byte)0xFF; // Indicates that not all paths are in the same state

    // Mode for Paths
    private static final byte MPP_MODE_PREFERRED = 0x00;     // Path has Preferred controller
    private static final byte MPP_MODE_ALTERNATIVE = 0x01;   // Path has Alternate controller
    private static final byte MPP_MODE_DISABLED = 0x02;      // Path is Disabled
    private static final byte MPP_MODE_MULTIPLE = (byte)0xFF;// Indicates a mixed set of paths

    MpIoctlPath(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    public int getSize() {
        return SIZE;
    }

    /**
     * Bytes 0-1 are read in the buffer's byte order and masked with 0xFFFF, so a stored 0xFFFF
     * gives 65535 rather than -1.
     */
    public int getTargetID() {
        return buffer.getShort(0 + offset) & 0xFFFF;
    }

    /**
     * Byte 2 masked to the range 0-255.
     */
    public int getLun() {
        return buffer.get(2 + offset) & 0xFF;
    }

    public MpIoctlPath setLun(int lun) {
        // Only the low 8 bits of lun are kept, so 256 is stored as 0.
        buffer.put(2 + offset, (byte)lun);
        return this;
    }

    /**
     * Byte 3 is a flag byte: bit 0 marks persistence, bit 1 set means not configurable, and bit 2
     * selects the profile.
     */
    public boolean isPersistent() {
        return (buffer.get(3 + offset) & 1) != 0;
    }

    /**
     * The test is inverted: a clear bit 1 means configurable.
     */
    public boolean isConfigurable() {
        return (buffer.get(3 + offset) & 2) == 0;
    }

    public Profile getProfile() {
        // Null unless bit 2 of the flag byte is set; see getProfile(byte).
        return getProfile(buffer.get(3 + offset));
    }

    public DataPath.Mode getReadMode() {
        return getMode(buffer.get(4 + offset));
    }

    MpIoctlPath setReadMode(DataPath.Mode mode) {
        // Only PREFERRED, ALTERNATE and DISABLED have a byte code, so MULTIPLE or UNKNOWN throws
        // IllegalArgumentException.
        buffer.put(4 + offset, getMode(mode));
        return this;
    }

    public DataPath.Mode getWriteMode() {
        return getMode(buffer.get(5 + offset));
    }

    MpIoctlPath setWriteMode(DataPath.Mode mode) {
        buffer.put(5 + offset, getMode(mode));
        return this;
    }

    public DataPath.State getReadState() {
        return getState(buffer.get(6 + offset));
    }

    public DataPath.State getWriteState() {
        return getState(buffer.get(7 + offset));
    }

    public WWN getPortName() {
        // The port name starts at byte 8 and the node name at byte 24, and both use the single
        // length at byte 40, so they are always read at the same size.
        return new WWNImpl(getByteArray(8 + offset, getAddrLen()), 0);
    }

    public MpIoctlPath setPortName(WWN wwpn) {
        // The bytes go in first and the length second; because the length at byte 40 is shared, a
        // new port name length also changes how many node name bytes getNodeName returns.
        byte[] bytes = wwpn.toBytes();
        super.putByteArray(8 + offset, bytes);
        this.setAddrLen(bytes.length);
        return this;
    }

    public WWN getNodeName() {
        return new WWNImpl(getByteArray(24 + offset, getAddrLen()), 0);
    }

    private int getAddrLen() {
        return buffer.get(40 + offset);
    }

    private void setAddrLen(int length) {
        buffer.put(40 + offset, (byte)length);
    }

    public boolean isLinkUp() {
        // Zero at byte 42 means the link is up; any other value means down.
        return buffer.get(42 + offset) == 0;
    }

    public int getPortID() {
        // Signed 32-bit read of bytes 44-47.
        return buffer.getInt(44 + offset);
    }

    public BigInteger getBytesRead() {
        // Counters at bytes 48-111 are eight-byte unsigned values read through getQword, so a raw
        // value of all ones reads as 2^64-1 rather than -1.
        return getQword(48 + offset);
    }

    public BigInteger getBytesWritten() {
        return getQword(56 + offset);
    }

    public BigInteger getCmdsProcessed() {
        return getQword(64 + offset);
    }

    public BigInteger getReadsProcessed() {
        return getQword(72 + offset);
    }

    public BigInteger getWritesProcessed() {
        return getQword(80 + offset);
    }

    public BigInteger getCmdTime() {
        return getQword(88 + offset);
    }

    public BigInteger getReadTime() {
        return getQword(96 + offset);
    }

    public BigInteger getWriteTime() {
        return getQword(104 + offset);
    }

    public BigInteger getErrorCount() {
        // The error count has only four bytes and is read unsigned through getDword.
        return getDword(112 + offset);
    }

    private int getPathSetIdLength() {
        // The cap of 256 matches the space from 160 to 416 and from 416 to 672, so a larger stored
        // length never reads past its own field.
        return Math.min(256,
                        buffer.getShort(116 + offset) & 0xFFFF);
    }

    private void setPathSetIdLength(int length) {
        length = Math.min(256, length);
        buffer.putShort(116 + offset, (short)length);
    }

    private int getIdentifierLength() {
        return Math.min(256,
                        buffer.getShort(118 + offset) & 0xFFFF);
    }

    private void setIdentifierLength(int length) {
        length = Math.min(256, length);
        buffer.putShort(118 + offset, (short)length);
    }

    public byte[] getPathSetId() {
        return getByteArray(160 + offset, getPathSetIdLength());
    }

    MpIoctlPath setPathSetId(byte[] identifier) {
        // The bytes are written at 160, and then their count goes into bytes 116-117, capped at
        // 256.
        putByteArray(160 + offset, identifier);
        setPathSetIdLength(identifier.length);
        return this;
    }

    public byte[] getIdentifier() {
        return getByteArray(416 + offset, getIdentifierLength());
    }

    MpIoctlPath setIdentifier(byte[] identifier) {
        // The bytes are written at 416, and then their count goes into bytes 118-119, capped at
        // 256.
        putByteArray(416 + offset, identifier);
        setIdentifierLength(identifier.length);
        return this;
    }

    MpIoctlCtrlInfo getCtrlInfo() {
        // Shares this record's buffer at offset + 672, so changes made through the returned view
        // land in the same memory, inside the last 96 bytes before SIZE.
        return new MpIoctlCtrlInfo(buffer, offset + 672);
    }

    /**
     * Any byte outside the five known codes maps to UNKNOWN instead of throwing, so reads never
     * fail on values the switch does not list.
     */
    private static DataPath.State getState(byte state) {
        switch (state) {
            case MPP_STATE_ACTIVE:
                return DataPath.State.ACTIVE;
            case MPP_STATE_STANDBY:
                return DataPath.State.STANDBY;
            case MPP_STATE_DISABLED:
                return DataPath.State.DISABLED;
            case MPP_STATE_FAILED:
                return DataPath.State.FAILED;
            case MPP_STATE_MULTIPLE:
                return DataPath.State.MULTIPLE;
            default:
                return DataPath.State.UNKNOWN;
        }
    }

    private static DataPath.Mode getMode(byte mode) {
        switch (mode) {
            case MPP_MODE_PREFERRED:
                return DataPath.Mode.PREFERRED;
            case MPP_MODE_ALTERNATIVE:
                return DataPath.Mode.ALTERNATE;
            case MPP_MODE_DISABLED:
                return DataPath.Mode.DISABLED;
            case MPP_MODE_MULTIPLE:
                return DataPath.Mode.MULTIPLE;
            default:
                return DataPath.Mode.UNKNOWN;
        }
    }

    /**
     * Reverse of getMode(byte) for three modes only; MULTIPLE, UNKNOWN and null all reach the else
     * branch and throw IllegalArgumentException.
     */
    private static byte getMode(DataPath.Mode mode) {
        if (mode == DataPath.Mode.PREFERRED)
            return MPP_MODE_PREFERRED;
        else if (mode == DataPath.Mode.ALTERNATE)
            return MPP_MODE_ALTERNATIVE;
        else if (mode == DataPath.Mode.DISABLED)
            return MPP_MODE_DISABLED;
        else
            throw new IllegalArgumentException("Unmapped mode: " + mode);
    }

    private static Profile getProfile(byte flags) {
        // Tests bit 2 (0x4) of the flag byte; when the bit is clear the result is null, meaning no
        // profile.
        if ((flags & MPPF_HP_EVA) == MPPF_HP_EVA) return Profile.HP_EVA;
        return null;
    }
}
