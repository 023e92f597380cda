/*
 * Gives typed access to one 112-byte RAID group record in a ByteBuffer at a byte offset. The
 * buffer is either part of a larger buffer or a fresh zeroed one in native byte order. Each getter
 * and setter reads or writes a fixed byte position directly, so changes land in the shared buffer
 * at once. Static tables at the end translate the raw codes for group type, status, operation type
 * and operation state to and from the RaidGroup and RaidOperation enums. Features live in a 16-bit
 * field at byte 104, with a mask word at byte 40 where setFeatures and setIdentifying OR in the
 * bits they have written. getOperation combines the operation type, the op-state byte and the
 * progress into one RaidOperation.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidOperation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.EnumSet;
import java.util.Set;

/**
 * Byte layout relative to offset: 0 index, 1–15 name, 16 capacity, 24 block size, 28 interleave,
 * 32 type, 33 status or op control, 34 operation type, 35–39 single-byte counts, 40 member list
 * and feature mask, 104 features, 106 prefetch, 107 op state.
 */
class VdaGrpInfo extends VdaStruct {
    /**
     * Fixed record length in bytes; getSize returns it, and the String constructor allocates
     * exactly this much.
     */
    public static final int SIZE = 112;

    /**
     * Sentinel entries in the member list; hasNewMembers scans for MEMBER_NEW. As signed shorts
     * these are -1 and -2, so compare against the constants rather than unsigned values.
     */
    static final short MEMBER_MISSING = (short) 0xffff;
    static final short MEMBER_NEW = (short) 0xfffe;

    /**
     * Op-control codes for setOpCtrl, written into byte 33, the same byte that getStatus decodes.
     */
    static final byte VDA_GRP_OP_CTRL_START = 1;
    static final byte VDA_GRP_OP_CTRL_HALT = 2;
    static final byte VDA_GRP_OP_CTRL_RESUME = 3;
    static final byte VDA_GRP_OP_CTRL_CANCEL = 4;

    /**
     * Action bits in the high nibble of the op-state byte at 107; the low nibble holds the state
     * that toOpState decodes. getOperationActions maps each bit to one RaidOperation.Action.
     */
    private final static byte VDAGRPOPSTAT_STARTABLE = 0x10;
    private final static byte VDAGRPOPSTAT_CANCELABLE = 0x20;
    private final static byte VDAGRPOPSTAT_RESUMABLE = 0x40;
    private final static byte VDAGRPOPSTAT_HALTABLE = (byte) 0x80;

    /**
     * Bit values in the features field at byte 104. Rebuild priority is a two-bit value in bits
     * 4–5, where HIGH (0x30) is the LOW and SAME bits together, so it must be read by masking and
     * comparing rather than by single-bit tests.
     */
    private final static short VDA_GRP_FEAT_HOTSWAP = 0x0001;
    private final static short VDA_GRP_FEAT_SPDREAD = 0x0002;
    private final static short VDA_GRP_FEAT_SPDAUTO = 0x0004;
    private final static short VDA_GRP_FEAT_SPDRD_MASK = (VDA_GRP_FEAT_SPDREAD | VDA_GRP_FEAT_SPDAUTO);
    private final static short VDA_GRP_FEAT_IDENT = 0x0008;
    private final static short VDA_GRP_FEAT_RBLDPRI_LOW = 0x0010;
    private final static short VDA_GRP_FEAT_RBLDPRI_SAME = 0x0020;
    private final static short VDA_GRP_FEAT_RBLDPRI_HIGH = 0x0030;
    private final static short VDA_GRP_FEAT_RBLDPRI_MASK = (VDA_GRP_FEAT_RBLDPRI_LOW | VDA_GRP_FEAT_RBLDPRI_SAME | VDA_GRP_FEAT_RBLDPRI_HIGH);
    private final static short VDA_GRP_FEAT_WRITE_CACHE = (short) 0x0040;
    private final static short VDA_GRP_FEAT_RBLD_RESUME = (short) 0x0080;
    private final static short VDA_GRP_FEAT_SECT_RESUME = (short) 0x0100;
    private final static short VDA_GRP_FEAT_INIT_RESUME = (short) 0x0200;
    /**
     * The features setFeatures replaces: hot swap, both speed-read bits, the two-bit rebuild
     * priority, write cache and the resume bits, 0x03F7 in all. Identify lies outside it.
     */
    private final static short FEATURE_SET_MASK = (short) (VDA_GRP_FEAT_HOTSWAP | VDA_GRP_FEAT_SPDRD_MASK | VDA_GRP_FEAT_RBLDPRI_MASK | VDA_GRP_FEAT_WRITE_CACHE | VDA_GRP_FEAT_RBLD_RESUME | VDA_GRP_FEAT_SECT_RESUME | VDA_GRP_FEAT_INIT_RESUME);

    /**
     * Views an existing record; offset is a byte position in buffer, and the buffer's byte order
     * governs every multi-byte field.
     */
    VdaGrpInfo(ByteBuffer buffer, int offset) {
        super(buffer, offset);
    }

    /**
     * Builds a standalone zeroed record at offset 0, so every field starts at 0: type reads RAID0,
     * status UNKNOWN, operation type null and prefetch -1. A null name leaves the name bytes zero.
     */
    VdaGrpInfo(String name) {
        super(ByteBuffer.wrap(new byte[SIZE]).order(ByteOrder.nativeOrder()), 0);

        if (name != null) {
            setName(name);
        }
    }

    /**
     * The index byte is sign-extended, so stored values 128–255 come back as -128 to -1; setIndex
     * keeps only the low 8 bits.
     */
    public int getIndex() {
        return ((int) buffer.get(offset + 0));
    }

    public void setIndex(int idx) {
        buffer.put((offset + 0), (byte) idx);
    }

    /**
     * The name is read and written through VdaStruct's getString and setString, with a 15-byte
     * limit starting at byte 1.
     */
    public String getName() {
        return getString(offset + 1, 15);
    }

    public void setName(String name) {
        setString(name, offset + 1, 15);
    }

    public long getCapacity() {
        return buffer.getLong(offset + 16);
    }

    public int getBlockSize() {
        return buffer.getInt(offset + 24);
    }

    public void setBlockSize(int size) {
        buffer.putInt(offset + 24, size);
    }

    public int getInterleave() {
        return buffer.getInt(offset + 28);
    }

    public void setInterleave(int i) {
        buffer.putInt(offset + 28, i);
    }

    public RaidGroup.Type getType() {
        return toType(buffer.get(offset + 32));
    }

    public void setType(RaidGroup.Type type) {
        buffer.put((offset + 32), fromType(type));
    }

    /**
     * Byte 33 is read as group status but written by setOpCtrl as an op-control code, so after
     * setOpCtrl(VDA_GRP_OP_CTRL_START) this decodes code 1 as NEW.
     */
    public RaidGroup.Status getStatus() {
        return toStatus(buffer.get(offset + 33));
    }

    public void setOpCtrl(byte opCtrl) {
        buffer.put((offset + 33), opCtrl);
    }

    /**
     * Returns null when byte 34 is 0, which getOperation treats as no operation.
     */
    public RaidOperation.Type getRebuildType() {
        return toRebuildType(buffer.get(offset + 34));
    }

    public VdaGrpInfo setRebuildType(RaidOperation.Type type) {
        buffer.put((offset + 34), fromRebuildType(type));
        return this;
    }

    /**
     * These single-byte counts are masked to 0–255; their setters keep only the low 8 bits, so 256
     * stores 0.
     */
    public int getSpanDepth() {
        return ((int) buffer.get(offset + 35) & 0xff);
    }

    public void setSpanDepth(int d) {
        buffer.put((offset + 35), (byte) d);
    }

    public int getProgress() {
        return ((int) buffer.get(offset + 36) & 0xff);
    }

    public void setProgress(int p) {
        buffer.put((offset + 36), (byte) p);
    }

    public int getMirrorWidth() {
        return ((int) buffer.get(offset + 37) & 0xff);
    }

    public void setMirrorWidth(int w) {
        buffer.put((offset + 37), (byte) w);
    }

    public int getStripeWidth() {
        return ((int) buffer.get(offset + 38) & 0xff);
    }

    public void setStripeWidth(int w) {
        buffer.put((offset + 38), (byte) w);
    }

    /**
     * Number of member entries, written only by setMembers.
     */
    public int getMemberCount() {
        return ((int) buffer.get(offset + 39) & 0xff);
    }

    public short[] getMembers() {
        final short[] members = new short[getMemberCount()];
        // The short view starts at the buffer's current position, and its index is the byte
        // position halved. This assumes the buffer position is 0 and offset+40 is even; an odd
        // value rounds down one byte. Example: offset 112 gives short index 76. Values use the
        // buffer's byte order, and a count that runs past the buffer end throws
        // BufferUnderflowException.
        int position = (offset + 40) / Short.BYTES;

        ((ShortBuffer) buffer.asShortBuffer().position(position)).get(members);

        return members;
    }

    /**
     * Writes the array and then stores its length in byte 39, truncated to a byte. Bytes 40–41 are
     * also read and written as the feature mask, so whichever of setMembers, setFeatures or
     * setIdentifying runs last decides their value.
     */
    public void setMembers(short[] members) {
        int position = (offset + 40) / Short.BYTES;

        ((ShortBuffer) buffer.asShortBuffer().position(position)).put(members);
        buffer.put((offset + 39), (byte) members.length);
    }

    /**
     * setFeatures and setIdentifying only OR bits into this mask word and never clear any.
     */
    private short getFeaturesMask() {
        return buffer.getShort(offset + 40);
    }

    private VdaGrpInfo setFeaturesMask(short mask) {
        buffer.putShort(offset + 40, mask);
        return this;
    }

    private short getFeaturesField() {
        return buffer.getShort(offset + 104);
    }

    private VdaGrpInfo setFeaturesField(short value) {
        buffer.putShort(offset + 104, value);
        return this;
    }

    /**
     * Prefetch is stored biased by one: a stored 0 reads as -1 and setPrefetch(3) stores 4.
     * setPrefetch(127) wraps to a stored -128, which reads back as 127.
     */
    public byte getPrefetch() {
        return (byte) (buffer.get(offset + 106) - 1);
    }

    public VdaGrpInfo setPrefetch(byte prefetch) {
        buffer.put((offset + 106), (byte) (prefetch + 1));
        return this;
    }

    private byte getOpStateField() {
        return buffer.get(offset + 107);
    }

    /**
     * Masks to the low nibble, so 0 gives null and codes 5–15 give UNKNOWN.
     */
    public RaidOperation.State getOpState() {
        return toOpState((byte) (getOpStateField() & 0x0f));
    }

    // No separate mask value required if using symmetric bit-mapping
    public Set<RaidGroup.Feature> getFeatures() {
        // Example: a field of 0x0071 decodes to AUTO_REBUILD, REBUILD_PRI_HIGH and WRITE_CACHE.
        return getFeatures(this.getFeaturesField());
    }

    /**
     * Replaces every bit under FEATURE_SET_MASK from the set, then ORs all nine of those bits into
     * the mask word, even for features absent from the set. A set holding conflicting features
     * throws IllegalArgumentException from getFeatures(Set) before anything is written.
     */
    public VdaGrpInfo setFeatures(Set<RaidGroup.Feature> features) {
        int mask = this.getFeaturesMask() | FEATURE_SET_MASK;

        return this.setFeaturesWithoutMask(features).setFeaturesMask((short) mask);
    }

    /**
     * Unlike setFeatures, this leaves the mask word untouched.
     */
    public VdaGrpInfo setFeaturesWithoutMask(Set<RaidGroup.Feature> features) {
        // Bits inside FEATURE_SET_MASK are replaced from the set, and bits outside it are kept.
        int bits = (this.getFeaturesField() & ~FEATURE_SET_MASK) | getFeatures(features);

        return this.setFeaturesField((short) bits);
    }

    /**
     * Changes only the identify bit 0x0008, which lies outside FEATURE_SET_MASK and so survives
     * setFeatures, and marks that bit in the mask word.
     */
    public VdaGrpInfo setIdentifying(boolean ident) {
        int mask = this.getFeaturesMask() | VDA_GRP_FEAT_IDENT;
        int bits = this.getFeaturesField();

        if (ident) {
            bits |= VDA_GRP_FEAT_IDENT;

        } else {
            bits &= ~VDA_GRP_FEAT_IDENT;
        }

        return this.setFeaturesField((short) bits).setFeaturesMask((short) mask);
    }

    public boolean isIdentifying() {
        return ((this.getFeaturesField() & VDA_GRP_FEAT_IDENT) != 0);
    }

    /**
     * Builds the result from byte 34 (type), byte 107 (state and actions) and byte 36 (progress).
     * Example: an op-state of 0x31 gives OK with RESTART and CANCEL.
     */
    public RaidOperation getOperation() {
        final RaidOperation.Type type = getRebuildType();
        if (type == null) {
            return null;
        }

        // An operation type without an op state is reported as OK with no available actions.
        final byte opState = getOpStateField();
        RaidOperation.State state;
        final EnumSet<RaidOperation.Action> actions;

        // A zero low nibble takes this branch even when action bits are set, so 0x30 yields OK
        // with no actions.
        if ((state = toOpState(opState)) == null) {
            state = RaidOperation.State.OK;

            actions = EnumSet.noneOf(RaidOperation.Action.class);

        } else {
            actions = getOperationActions(opState);
        }
        return new RaidOperation(type, state, getProgress(), actions);
    }

    /**
     * True when any bit of byte 107 is set, including action bits alone, so it can be true while
     * getOpState returns null.
     */
    public boolean hasOpStatusField() {
        return (getOpStateField() != 0);
    }

    /**
     * Scans the entries from getMembers for MEMBER_NEW; an empty list gives false.
     */
    public boolean hasNewMembers() {
        final short[] members = getMembers();
        boolean created = false;

        for (short member : members) {
            if (member == MEMBER_NEW) {
                created = true;
                break;
            }
        }

        return created;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    private static RaidOperation.Type toRebuildType(byte proc) {
        // 0 means no operation. Codes above 12 read as UNKNOWN.
        switch (proc & 0xff) {
            case 0: return null;
            case 1: return RaidOperation.Type.REBUILD;
            case 2: return RaidOperation.Type.ERASE;
            case 3: return RaidOperation.Type.WRITE_PATTERN;
            case 4: return RaidOperation.Type.CONVERT;
            case 5: return RaidOperation.Type.INIT_ADVANCED;
            case 6: return RaidOperation.Type.INIT_EXPRESS;
            case 7: return RaidOperation.Type.SECTOR_SCAN;
            case 8: return RaidOperation.Type.PARITY_SCAN;
            case 9: return RaidOperation.Type.PARITY_FIX;
            case 10: return RaidOperation.Type.RECOVERY_REBUILD;
            case 11: return RaidOperation.Type.RECOVERY_BASIC;
            case 12: return RaidOperation.Type.RECOVERY_EXTREME;
        }
        return RaidOperation.Type.UNKNOWN;
    }

    private static byte fromRebuildType(RaidOperation.Type type) {
        if (type == null) {
            return 0;
        }

        switch (type) {
            case REBUILD:           return 1;
            case ERASE:             return 2;
            case WRITE_PATTERN:     return 3;
            case CONVERT:           return 4;
            case INIT_ADVANCED:     return 5;
            case INIT_EXPRESS:      return 6;
            case SECTOR_SCAN:       return 7;
            case PARITY_SCAN:       return 8;
            case PARITY_FIX:        return 9;
            case RECOVERY_REBUILD:  return 10;
            case RECOVERY_BASIC:    return 11;
            case RECOVERY_EXTREME:  return 12;
        }
        // Reached for UNKNOWN and any type without a code. As a byte, -1 is 0xff, which
        // toRebuildType decodes as UNKNOWN.
        return -1;
    }

    /**
     * Both 0 and codes above 8 decode as UNKNOWN, so the result does not tell them apart.
     */
    private static RaidGroup.Status toStatus(byte status) {
        switch(status & 0xff) {
            case 0: return RaidGroup.Status.UNKNOWN;
            case 1: return RaidGroup.Status.NEW;
            case 2: return RaidGroup.Status.WAITING;
            case 3: return RaidGroup.Status.ONLINE;
            case 4: return RaidGroup.Status.DEGRADED;
            case 5: return RaidGroup.Status.OFFLINE;
            case 6: return RaidGroup.Status.DELETED;
            case 7: return RaidGroup.Status.RECOVERY_BASIC;
            case 8: return RaidGroup.Status.RECOVERY_EXTREME;
        }
        return RaidGroup.Status.UNKNOWN;
    }

    /**
     * Codes are the RAID level numbers plus three high values. 0xff decodes to null, and any other
     * unlisted code, such as 2, decodes to UNKNOWN.
     */
    private static RaidGroup.Type toType(byte type) {
        switch(type & 0xff) {
            case 0: return RaidGroup.Type.RAID0;
            case 1: return RaidGroup.Type.RAID1;
            case 4: return RaidGroup.Type.RAID4;
            case 5: return RaidGroup.Type.RAID5;
            case 6: return RaidGroup.Type.RAID6;
            case 10: return RaidGroup.Type.RAID10;
            case 40: return RaidGroup.Type.RAID40;
            case 50: return RaidGroup.Type.RAID50;
            case 60: return RaidGroup.Type.RAID60;
            case 0xfc: return RaidGroup.Type.DVRAID_HS;
            case 0xfd: return RaidGroup.Type.DVRAID;
            case 0xfe: return RaidGroup.Type.JBOD;
            case 0xff: return null;
        }
        return RaidGroup.Type.UNKNOWN;
    }

    /**
     * A null type throws NullPointerException from the switch. UNKNOWN and any other unlisted type
     * store 0xff, which toType reads back as null rather than UNKNOWN.
     */
    private static byte fromType(RaidGroup.Type type) {
        switch (type) {
            case RAID0:     return 0;
            case RAID1:     return 1;
            case RAID4:     return 4;
            case RAID5:     return 5;
            case RAID6:     return 6;
            case RAID10:    return 10;
            case RAID40:    return 40;
            case RAID50:    return 50;
            case RAID60:    return 60;
            case DVRAID_HS: return (byte) 0xfc;
            case DVRAID:    return (byte) 0xfd;
            case JBOD:      return (byte) 0xfe;
        }
        return (byte) 0xff;
    }

    /**
     * Only the low nibble counts, so the action bits in the same byte never change the state.
     */
    private static RaidOperation.State toOpState(byte opstate) {
        switch(opstate & 0x0f) {
            case 0: return null;
            case 1: return RaidOperation.State.OK;
            case 2: return RaidOperation.State.FAULTED;
            case 3: return RaidOperation.State.HALTED;
            case 4: return RaidOperation.State.INTERRUPTED;
        }
        return RaidOperation.State.UNKNOWN;
        
    }

    /**
     * Each high-nibble bit that is set adds one action, and STARTABLE maps to RESTART. Example:
     * 0xC3 gives RESUME and HALT.
     */
    private static EnumSet<RaidOperation.Action> getOperationActions(byte opState) {
        final EnumSet<RaidOperation.Action> actions = EnumSet.noneOf(RaidOperation.Action.class);

        if ((opState & VDAGRPOPSTAT_STARTABLE) != 0) {
            actions.add(RaidOperation.Action.RESTART);
        }
        if ((opState & VDAGRPOPSTAT_CANCELABLE) != 0) {
            actions.add(RaidOperation.Action.CANCEL);
        }
        if ((opState & VDAGRPOPSTAT_RESUMABLE) != 0) {
            actions.add(RaidOperation.Action.RESUME);
        }
        if ((opState & VDAGRPOPSTAT_HALTABLE) != 0) {
            actions.add(RaidOperation.Action.HALT);
        }
        return actions;
    }

    /**
     * When both speed-read bits are set, only SPEED_READ is reported, and a priority value of 0
     * adds no priority feature. Other bits, including identify, are ignored.
     */
    private static Set<RaidGroup.Feature> getFeatures(short features) {
        final Set<RaidGroup.Feature> f = EnumSet.noneOf(RaidGroup.Feature.class);

        if ((features & VDA_GRP_FEAT_HOTSWAP) != 0) {
            f.add(RaidGroup.Feature.AUTO_REBUILD);
        }
        if ((features & VDA_GRP_FEAT_SPDREAD) != 0) {
            f.add(RaidGroup.Feature.SPEED_READ);

        } else if ((features & VDA_GRP_FEAT_SPDAUTO) != 0) {
            f.add(RaidGroup.Feature.SPEED_READ_AUTO);
        }

        switch (features & VDA_GRP_FEAT_RBLDPRI_MASK) {
            case VDA_GRP_FEAT_RBLDPRI_LOW:  f.add(RaidGroup.Feature.REBUILD_PRI_LOW);   break;
            case VDA_GRP_FEAT_RBLDPRI_SAME: f.add(RaidGroup.Feature.REBUILD_PRI_SAME);  break;
            case VDA_GRP_FEAT_RBLDPRI_HIGH: f.add(RaidGroup.Feature.REBUILD_PRI_HIGH);  break;
        }

        if ((features & VDA_GRP_FEAT_WRITE_CACHE)  != 0) {
            f.add(RaidGroup.Feature.WRITE_CACHE);
        }

        if ((features & VDA_GRP_FEAT_RBLD_RESUME) != 0) {
            f.add(RaidGroup.Feature.AUTO_RESUME_REBUILD);
        }

        if ((features & VDA_GRP_FEAT_SECT_RESUME) != 0) {
            f.add(RaidGroup.Feature.AUTO_RESUME_SECTOR_SCAN);
        }

        if ((features & VDA_GRP_FEAT_INIT_RESUME) != 0) {
            f.add(RaidGroup.Feature.AUTO_RESUME_INITIALIZATION);
        }
        return f;
    }

    /**
     * Encodes a set into the word to store, starting from the current field's bits outside
     * FEATURE_SET_MASK. A null set yields just those retained bits, which clears every feature
     * bit.
     */
    private short getFeatures(Set<RaidGroup.Feature> features) {
        short val = (short) (this.getFeaturesField() & ~FEATURE_SET_MASK);  // retain bits outside the feature set mask

        if (features != null) {
            // Filter out caller errors
            if (features.size() > 1) {
                // Removes each group from a copy and throws when the size drops by more than one.
                // Example: {SPEED_READ, SPEED_READ_AUTO, WRITE_CACHE} drops from 3 to 1 and fails.
                // Sets of size 0 or 1 skip the check, which also keeps EnumSet.copyOf away from an
                // empty collection that is not an EnumSet.
                Set<RaidGroup.Feature> copy = EnumSet.copyOf(features);
                int oldSize = copy.size();

                copy.removeAll(RaidGroup.Feature.getSpeedReadMask());

                if (oldSize > copy.size() + 1) {
                    throw new IllegalArgumentException("Illegal speed read settings");
                }

                oldSize = copy.size();
                copy.removeAll(RaidGroup.Feature.getRebuildPriorityMask());
                
                if (oldSize > copy.size() + 1) {
                    throw new IllegalArgumentException("Illegal rebuild priority settings");
                }
            }

            // Priority values share bits 4–5, so LOW and SAME ORed together would encode as HIGH
            // (0x30).
            for(RaidGroup.Feature f : features) {
                switch (f) {
                    case AUTO_REBUILD:           val |= VDA_GRP_FEAT_HOTSWAP;       break;
                    case SPEED_READ:             val |= VDA_GRP_FEAT_SPDREAD;       break;
                    case SPEED_READ_AUTO:        val |= VDA_GRP_FEAT_SPDAUTO;       break;
                    case REBUILD_PRI_HIGH:       val |= VDA_GRP_FEAT_RBLDPRI_HIGH;  break;
                    case REBUILD_PRI_SAME:       val |= VDA_GRP_FEAT_RBLDPRI_SAME;  break;
                    case REBUILD_PRI_LOW:        val |= VDA_GRP_FEAT_RBLDPRI_LOW;   break;
                    case WRITE_CACHE:            val |= VDA_GRP_FEAT_WRITE_CACHE;   break;
                    case AUTO_RESUME_REBUILD:    val |= VDA_GRP_FEAT_RBLD_RESUME;   break;
                    case AUTO_RESUME_SECTOR_SCAN:val |= VDA_GRP_FEAT_SECT_RESUME;   break;
                    case AUTO_RESUME_INITIALIZATION:
                          val |= VDA_GRP_FEAT_INIT_RESUME;  break;
                }
            }
        }
        return val;
    }
}
