package com.pelravex.hba.vda;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidOperation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.EnumSet;
import java.util.Set;

/**
 * A view over one 112-byte record at a byte offset within a buffer. Every getter reads the buffer
 * directly, so writes made through the buffer are seen at once, and multi-byte fields use the
 * buffer's byte order.
 */
class VdaGrpInfo extends VdaStruct {
	
	/**
	 * RAID group struct size in bytes.
	 */
	public static final int SIZE = 112;
	
	/**
	 * Denotes a missing member in the virtual disk.
	 */
	static final short MEMBER_MISSING = -1;
	
	/**
	 * Denotes a new member in the virtual disk that requires initialization.
	 */
	static final short MEMBER_NEW = -2;
	
	/**
	 * Operation Control Start flag.
	 */
	static final byte VDA_GRP_OP_CTRL_START = 0x01;
	
	/**
	 * Operation Control Halt flag.
	 */
	static final byte VDA_GRP_OP_CTRL_HALT = 0x02;
	
	/**
	 * Operation Control Resume flag.
	 */
	static final byte VDA_GRP_OP_CTRL_RESUME = 0x03;
	
	/**
	 * Operation Control Cancel flag.
	 */
	static final byte VDA_GRP_OP_CTRL_CANCEL = 0x04;
	
	/**
	 * The operation can be started.
	 */
	private static final byte VDAGRPOPSTAT_STARTABLE = 0x10;
	
	/**
	 * The operation can be canceled.
	 */
	private static final byte VDAGRPOPSTAT_CANCELABLE = 0x20;
	
	/**
	 * The operation can be resumed.
	 */
	private static final byte VDAGRPOPSTAT_RESUMABLE = 0x40;
	
	/**
	 * The operation can be halted.
	 */
	private static final byte VDAGRPOPSTAT_HALTABLE = (byte)0x80;
	
	/**
	 * Auto-Rebuild feature flag.
	 */
	private static final short VDA_GRP_FEAT_HOTSWAP = 0x01;
	
	/**
	 * Speed read flag.
	 */
	private static final short VDA_GRP_FEAT_SPDREAD = 0x02;
	
	/**
	 * Automatic speed read flag.
	 */
	private static final short VDA_GRP_FEAT_SPDAUTO = 0x04;
	
	/**
	 * Feature mask used to determine the mode of speed read.
	 */
	private static final short VDA_GRP_FEAT_SPDRD_MASK = 0x06;
	
	/**
	 * Request group identification on the LCD flag.
	 */
	private static final short VDA_GRP_FEAT_IDENT = 0x08;
	
	/**
	 * Low rebuild priority flag.
	 */
	private static final short VDA_GRP_FEAT_RBLDPRI_LOW = 0x10;
	
	/**
	 * Same rebuild priority flag.
	 */
	private static final short VDA_GRP_FEAT_RBLDPRI_SAME = 0x20;
	
	/**
	 * High rebuild priority flag.
	 */
	private static final short VDA_GRP_FEAT_RBLDPRI_HIGH = 0x30;
	
	/**
	 * Feature mask for rebuild priority.
	 */
	private static final short VDA_GRP_FEAT_RBLDPRI_MASK = 0x30;
	
	/**
	 * Allow caching on write operation flag.
	 */
	private static final short VDA_GRP_FEAT_WRITE_CACHE = 0x40;
	
	/**
	 * Auto-Resume this group rebuild after interruption flag.
	 */
	private static final short VDA_GRP_FEAT_RBLD_RESUME = 0x80;
	
	/**
	 * Auto-Resume this group sector scan after interruption flag.
	 */
	private static final short VDA_GRP_FEAT_SECT_RESUME = 0x100;
	
	/**
	 * Auto-Resume this group initialization after interruption flag.
	 */
	private static final short VDA_GRP_FEAT_INIT_RESUME = 0x200;
	
	/**
	 * This is a Solid State Device (SSD) group flag.
	 */
	private static final short VDA_GRP_FEAT_SSD = 0x400;
	
	/**
	 * Features bitmask.
	 */
	private static final short FEATURE_SET_MASK = VDA_GRP_FEAT_HOTSWAP | VDA_GRP_FEAT_SPDREAD | VDA_GRP_FEAT_SPDAUTO | VDA_GRP_FEAT_RBLDPRI_HIGH | VDA_GRP_FEAT_RBLDPRI_SAME | VDA_GRP_FEAT_RBLDPRI_LOW | VDA_GRP_FEAT_WRITE_CACHE | VDA_GRP_FEAT_RBLD_RESUME | VDA_GRP_FEAT_SECT_RESUME | VDA_GRP_FEAT_INIT_RESUME;
	
	VdaGrpInfo(ByteBuffer buffer, int offset) {
		super(buffer, offset);
	}
	
	VdaGrpInfo(String name) {
		// The record starts all zeros in native byte order. Read back unchanged, the type is
		// RAID0, the rebuild type is null, the status is UNKNOWN and the prefetch is -1.
		super(ByteBuffer.wrap(new byte[SIZE]).order(ByteOrder.nativeOrder()), 0);
		
		// A null name leaves the name bytes zero.
		if(name != null) {
			setName(name);
		}
	}
	
	/**
	 * Returns the index of the group.
	 * 
	 * @return	group index
	 */
	public int getIndex() {
		// The byte is returned sign-extended, so stored values 0x80 to 0xff come back as -128 to
		// -1.
		return buffer.get(offset + 0x00);
	}
	
	/**
	 * Sets the index of the group.
	 * 
	 * @param idx	group index
	 */
	public void setIndex(int idx) {
		buffer.put(offset + 0x00, (byte)idx);
	}
	
	/**
	 * Returns the name of the group.
	 * 
	 * @return	group name
	 */
	public String getName() {
		// The name occupies bytes 0x01 to 0x0f, just before the capacity at 0x10.
		return getString(offset + 0x01, 15);
	}
	
	/**
	 * Sets the name of the group.
	 * 
	 * @param name	group name
	 */
	public void setName(String name) {
		setString(name, offset + 0x01, 15);
	}
	
	/**
	 * Returns the capacity of the group.
	 * 
	 * @return	capacity
	 */
	public long getCapacity() {
		// A 64-bit value in the buffer's byte order, with no setter.
		return buffer.getLong(offset + 0x10);
	}
	
	/**
	 * Returns the block size of the group.
	 * 
	 * @return	block size
	 */
	public int getBlockSize() {
		return buffer.getInt(offset + 0x18);
	}
	
	/**
	 * Sets the block size of the group.
	 * 
	 * @param size	block size
	 */
	public void setBlockSize(int size) {
		buffer.putInt(offset + 0x18, size);
	}
	
	/**
	 * Returns the interleave of the group.
	 * 
	 * @return	interleave
	 */
	public int getInterleave() {
		return buffer.getInt(offset + 0x1c);
	}
	
	/**
	 * Sets the interleave of the group.
	 * 
	 * @param interleave	interleave
	 */
	public void setInterleave(int interleave) {
		buffer.putInt(offset + 0x1c, interleave);
	}
	
	/**
	 * Returns the type of RAID group.
	 * 
	 * @return	RAID group type
	 */
	public RaidGroup.Type getType() {
		return toType(buffer.get(offset + 0x20));
	}
	
	/**
	 * Sets the type of RAID group.
	 * 
	 * @param type	new RAID group type
	 */
	public void setType(RaidGroup.Type type) {
		buffer.put(offset + 0x20, fromType(type));
	}
	
	/**
	 * Returns the status of the group.
	 * 
	 * @return	group status
	 */
	public RaidGroup.Status getStatus() {
		return toStatus(buffer.get(offset + 0x21));
	}
	
	/**
	 * Sets the operation control field.
	 * 
	 * @param opCtrl	operation control flag
	 */
	public void setOpCtrl(byte opCtrl) {
		// This is the same byte that getStatus decodes. A control value written here reads back as
		// a status; for example, CANCEL (0x04) reads as DEGRADED.
		buffer.put(offset + 0x21, opCtrl);
	}
	
	/**
	 * Returns the currently executing RAID operation type.
	 * 
	 * @return	currently executing RAID operation type
	 */
	public RaidOperation.Type getRebuildType() {
		return toRebuildType(buffer.get(offset + 0x22));
	}
	
	/**
	 * Sets the RAID operation type requested for this group.
	 * 
	 * @param type	RAID operation type
	 * @return		the instance reference for chaining
	 */
	public VdaGrpInfo setRebuildType(RaidOperation.Type type) {
		buffer.put(offset + 0x22, fromRebuildType(type));
		return this;
	}
	
	/**
	 * Returns the number of nested RAID levels.
	 * 
	 * @return	the number of nested RAID levels
	 */
	public int getSpanDepth() {
		// Masking with 0xff gives 0 to 255 instead of a negative value.
		return (buffer.get(offset + 0x23) & 0xff);
	}
	
	/**
	 * Sets the number of nested RAID levels.
	 * 
	 * @param depth	the number of nested RAID levels
	 */
	public void setSpanDepth(int depth) {
		// Only the low 8 bits are stored; for example, 256 is stored as 0.
		buffer.put(offset + 0x23, (byte)depth);
	}
	
	/**
	 * Returns the progress of the currently executing operation.
	 * 
	 * @return	the progress of the currently executing operation
	 */
	public int getProgress() {
		return (buffer.get(offset + 0x24) & 0xff);
	}
	
	/**
	 * Sets the progress of the currently executing operation.
	 * 
	 * @param progress	the progress of the currently executing operation
	 */
	public void setProgress(int progress) {
		buffer.put(offset + 0x24, (byte)progress);
	}
	
	/**
	 * Returns the number of mirrored elements.
	 * 
	 * @return	the number of mirrored elements
	 */
	public int getMirrorWidth() {
		return (buffer.get(offset + 0x25) & 0xff);
	}
	
	/**
	 * Sets the number of mirrored elements.
	 * 
	 * @param width	the number of mirrored elements
	 */
	public void setMirrorWidth(int width) {
		buffer.put(offset + 0x25, (byte)width);
	}
	
	/**
	 * Returns the number of striped elements.
	 * 
	 * @return	the number of striped elements
	 */
	public int getStripeWidth() {
		return (buffer.get(offset + 0x26) & 0xff);
	}
	
	/**
	 * Sets the number of striped elements.
	 * 
	 * @param width	the number of striped elements
	 */
	public void setStripeWidth(int width) {
		buffer.put(offset + 0x26, (byte)width);
	}
	
	/**
	 * Returns the number of valid members.
	 * 
	 * @return	the number of valid members
	 */
	public int getMemberCount() {
		return (buffer.get(offset + 0x27) & 0xff);
	}
	
	/**
	 * Returns the members, where each array member corresponds to a valid PD.
	 * 
	 * @return	an array of PD IDs
	 */
	public short[] getMembers() {
		short[] members = new short[getMemberCount()];
		// The short view counts in 2-byte units, so the byte offset is halved. For example, offset
		// 112 gives byte 152 and short index 76. An odd byte offset would not line up.
		int position = (offset + 0x28) / 2;
		
		((ShortBuffer)buffer.asShortBuffer().position(position)).get(members);
		return members;
	}
	
	/**
	 * Sets the members, where each array member corresponds to a valid PD, and updates the member count.
	 * 
	 * @param members	an array of PD IDs
	 */
	public void setMembers(short[] members) {
		int position = (offset + 0x28) / 2;
		
		((ShortBuffer)buffer.asShortBuffer().position(position)).put(members);
		// The count is written after the members and stored in one byte, so lengths over 255 wrap;
		// for example, 256 is stored as 0.
		buffer.put(offset + 0x27, (byte)members.length);
	}
	
	/**
	 * Returns a bitmask of the RAID features that are included in this revision.
	 * 
	 * @return	a bitmask of the RAID features that are included in this revision
	 */
	private short getFeaturesMask() {
		return buffer.getShort(offset + 0x28);
	}
	
	/**
	 * Sets a bitmask of the RAID features that are included in this revision.
	 * 
	 * @param mask	a bitmask of the RAID features that are included in this revision
	 * @return		the instance reference for chaining
	 */
	private VdaGrpInfo setFeaturesMask(short mask) {
		buffer.putShort(offset + 0x28, mask);
		return this;
	}
	
	/**
	 * Returns the array features.
	 * 
	 * @return	array features
	 */
	private short getFeaturesField() {
		return buffer.getShort(offset + 0x68);
	}
	
	/**
	 * Sets the array features.
	 * 
	 * @param value	array features
	 * @return		the instance reference for chaining
	 */
	private VdaGrpInfo setFeaturesField(short value) {
		buffer.putShort(offset + 0x68, value);
		return this;
	}
	
	/**
	 * Returns the prefetch setting.
	 * 
	 * @return	prefetch setting
	 */
	public byte getPrefetch() {
		// The field is stored offset by one.
		return (byte)(buffer.get(offset + 0x6a) - 1);
	}
	
	/**
	 * Sets the prefetch setting.
	 * 
	 * @param prefetch	prefetch setting
	 * @return			the instance reference for chaining
	 */
	public VdaGrpInfo setPrefetch(byte prefetch) {
		// The field is stored offset by one.
		buffer.put(offset + 0x6a, (byte)(prefetch + 1));
		return this;
	}
	
	/**
	 * Returns the operation state field.
	 * 
	 * @return	operation state field
	 */
	private byte getOpStateField() {
		return buffer.get(offset + 0x6b);
	}
	
	/**
	 * Returns the amount of over provisioning in percent.
	 * 
	 * @return	amount of over provisioning in percent
	 */
	public byte getOverprovision() {
		return buffer.get(offset + 0x6c);
	}
	
	/**
	 * Sets the amount of over provisioning.
	 * 
	 * @param percent	amount of over provisioning in percent
	 * @return			the instance reference for chaining
	 */
	public VdaGrpInfo setOverprovision(byte percent) {
		buffer.put(offset + 0x6c, percent);
		return this;
	}
	
	/**
	 * Returns the current operation state, or <code>null</code> if there is no operation.
	 * 
	 * @return	current operation state, or <code>null</code> if there is no operation
	 */
	public RaidOperation.State getOpState() {
		// The low nibble holds the state, and bits 0x10 to 0x80 hold the action flags that
		// getOperationActions reads.
		return toOpState((byte)(getOpStateField() & 0x0f));
	}
	
	/**
	 * Returns the array features.
	 * 
	 * @return	array features
	 */
	public Set<RaidGroup.Feature> getFeatures() {
		return getFeatures(getFeaturesField());
	}
	
	/**
	 * Sets the array features.
	 * 
	 * @param features	array features
	 * @return			the instance reference for chaining
	 */
	public VdaGrpInfo setFeatures(Set<RaidGroup.Feature> features) {
		// ORing into the existing mask keeps bits marked by earlier calls, such as the identify
		// bit from setIdentifying.
		int mask = getFeaturesMask();
		
		mask |= FEATURE_SET_MASK;
		
		// The field is written before the mask, and both writes happen even if the mask is
		// unchanged.
		return setFeaturesWithoutMask(features).setFeaturesMask((short)mask);
	}
	
	/**
	 * Sets the array features without setting the associated features mask; otherwise identical to {@link #setFeatures(Set)}.
	 * 
	 * @param features	array features
	 * @return			the instance reference for chaining
	 */
	public VdaGrpInfo setFeaturesWithoutMask(Set<RaidGroup.Feature> features) {
		int bits = getFeatures(features);
		
		return setFeaturesField((short)bits);
	}
	
	/**
	 * Sets the flag that directs the LCD to identify the RAID group.
	 * 
	 * @param ident	<code>true</code> to identify the RAID group on the LCD
	 * @return		the instance reference for chaining
	 */
	public VdaGrpInfo setIdentifying(boolean ident) {
		int mask = getFeaturesMask();
		int bits = getFeaturesField();
		
		// Only the identify bit is added to the mask, so no other feature bits are marked by this
		// call.
		mask |= VDA_GRP_FEAT_IDENT;
		bits = (ident)?(bits | VDA_GRP_FEAT_IDENT):(bits & ~VDA_GRP_FEAT_IDENT);
		
		return setFeaturesField((short)bits).setFeaturesMask((short)mask);
	}
	
	/**
	 * Returns whether the LCD identify flag is set for this RAID group.
	 * 
	 * @return	whether the LCD identify flag is set for this RAID group
	 */
	public boolean isIdentifying() {
		return (getFeaturesField() & VDA_GRP_FEAT_IDENT) != 0;
	}
	
	/**
	 * Returns whether the group is a Solid State Device (SSD) group.
	 * 
	 * @return	whether the group is a Solid State Device (SSD) group
	 */
	public boolean isSsd() {
		return (getFeaturesField() & VDA_GRP_FEAT_SSD) != 0;
	}
	
	/**
	 * Returns the current operation.
	 * 
	 * @return	current operation
	 */
	public RaidOperation getOperation() {
		// Rebuild type code 0x00 means no operation, so there is nothing more to report.
		RaidOperation.Type type = getRebuildType();
		if(type == null) {
			return null;
		}
		
		// The full byte is kept because toOpState uses only the low nibble while the actions come
		// from the high nibble.
		byte opState = getOpStateField();
		RaidOperation.State state = toOpState(opState);
		EnumSet<RaidOperation.Action> actions;
		
		// A zero low nibble means there is no valid state, even when some action bits are set.
		if(state == null) {
			// No valid operation state; report OK with no available actions
			state = RaidOperation.State.OK;
			actions = EnumSet.noneOf(RaidOperation.Action.class);
		} else {
			actions = getOperationActions(opState);
		}
		
		return new RaidOperation(type,
								 state,
								 getProgress(),
								 actions);
	}
	
	/**
	 * Returns whether the operation state field is set.
	 * 
	 * @return	whether the operation state field is set
	 */
	public boolean hasOpStatusField() {
		// Any nonzero byte counts, including one with only action bits set.
		return getOpStateField() != 0;
	}
	
	/**
	 * Returns whether this group has member that require initialization.
	 * 
	 * @return	whether this group has member that require initialization
	 */
	public boolean hasNewMembers() {
		short[] members = getMembers();
		
		// Only the first getMemberCount() entries are checked.
		for(short member:members) {
			if(member == MEMBER_NEW) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Fixed at SIZE (112); the last field read is at 0x6c.
	 */
	@Override
	public int getSize() {
		return SIZE;
	}
	
	/**
	 * Returns the <code>RaidOperation.Type</code> corresponding to the given  native RAID operation.
	 * 
	 * @param proc	native RAID operation type
	 * @return		corresponding <code>RaidOperation.Type</code>
	 */
	private static RaidOperation.Type toRebuildType(byte proc) {
		switch(proc & 0xff) {
			case 0x00:
				// There's no operation in this case
				return null;
				
			case 0x01:
				return RaidOperation.Type.REBUILD;
				
			case 0x02:
				return RaidOperation.Type.ERASE;
				
			case 0x03:
				return RaidOperation.Type.WRITE_PATTERN;
				
			case 0x04:
				return RaidOperation.Type.CONVERT;
				
			case 0x05:
				return RaidOperation.Type.INIT_ADVANCED;
				
			case 0x06:
				return RaidOperation.Type.INIT_EXPRESS;
				
			case 0x07:
				return RaidOperation.Type.SECTOR_SCAN;
				
			case 0x08:
				return RaidOperation.Type.PARITY_SCAN;
				
			case 0x09:
				return RaidOperation.Type.PARITY_FIX;
				
			case 0x0a:
				return RaidOperation.Type.RECOVERY_REBUILD;
				
			case 0x0b:
				return RaidOperation.Type.RECOVERY_BASIC;
				
			case 0x0c:
				return RaidOperation.Type.RECOVERY_EXTREME;
				
			default:
				return RaidOperation.Type.UNKNOWN;
		}
	}
	
	/**
	 * Returns the native RAID operation corresponding to the given <code>RaidOperation.Type</code>.
	 * 
	 * @param type	a <code>RaidOperation.Type</code>
	 * @return		native RAID operation
	 */
	private static byte fromRebuildType(RaidOperation.Type type) {
		// Null is encoded as 0x00, the same value toRebuildType decodes back to null.
		if(type == null) {
			return 0x00;
		}
		
		switch(type) {
			case REBUILD:
				return 0x01;
				
			case ERASE:
				return 0x02;
				
			case WRITE_PATTERN:
				return 0x03;
				
			case CONVERT:
				return 0x04;
				
			case INIT_ADVANCED:
				return 0x05;
				
			case INIT_EXPRESS:
				return 0x06;
				
			case SECTOR_SCAN:
				return 0x07;
				
			case PARITY_SCAN:
				return 0x08;
				
			case PARITY_FIX:
				return 0x09;
				
			case RECOVERY_REBUILD:
				return 0x0a;
				
			case RECOVERY_BASIC:
				return 0x0b;
				
			case RECOVERY_EXTREME:
				return 0x0c;
				
			// 0xff falls into the default case of toRebuildType and reads back as UNKNOWN.
			default:
				// Not supported
				return (byte)0xff;
		}
	}
	
	/**
	 * Returns the <code>RaidGroup.Status</code> corresponding to the given native status.
	 * 
	 * @param status	native status
	 * @return			corresponding <code>RaidGroup.Status</code>
	 */
	private static RaidGroup.Status toStatus(byte status) {
		switch(status & 0xff) {
			case 0x00:
				return RaidGroup.Status.UNKNOWN;
				
			case 0x01:
				return RaidGroup.Status.NEW;
				
			case 0x02:
				return RaidGroup.Status.WAITING;
				
			case 0x03:
				return RaidGroup.Status.ONLINE;
				
			case 0x04:
				return RaidGroup.Status.DEGRADED;
				
			case 0x05:
				return RaidGroup.Status.OFFLINE;
				
			case 0x06:
				return RaidGroup.Status.DELETED;
				
			case 0x07:
				return RaidGroup.Status.RECOVERY_BASIC;
				
			case 0x08:
				return RaidGroup.Status.RECOVERY_EXTREME;
				
			default:
				// Not supported
				return RaidGroup.Status.UNKNOWN;
		}
	}
	
	/**
	 * Returns the <code>RaidGroup.Type</code> corresponding to the given native RAID group type.
	 * 
	 * @param type	native RAID group type
	 * @return		corresponding <code>RaidGroup.Type</code>
	 */
	private static RaidGroup.Type toType(byte type) {
		switch(type & 0xff) {
			case 0x00:
				return RaidGroup.Type.RAID0;
				
			case 0x01:
				return RaidGroup.Type.RAID1;
				
			case 0x04:
				return RaidGroup.Type.RAID4;
				
			case 0x05:
				return RaidGroup.Type.RAID5;
				
			case 0x06:
				return RaidGroup.Type.RAID6;
				
			case 0x0a:
				return RaidGroup.Type.RAID10;
				
			// The nested level codes are the level number in decimal: 0x0a is 10, 0x28 is 40, 0x32
			// is 50 and 0x3c is 60.
			case 0x28:
				return RaidGroup.Type.RAID40;
				
			case 0x32:
				return RaidGroup.Type.RAID50;
				
			case 0x3c:
				return RaidGroup.Type.RAID60;
				
			case 0xfe:
				return RaidGroup.Type.JBOD;
				
			case 0xfd:
				return RaidGroup.Type.DVRAID;
				
			case 0xfc:
				return RaidGroup.Type.DVRAID_HS;
				
			// Callers of getType must handle null as well as UNKNOWN.
			case 0xff:
				// Represents an empty element
				return null;
				
			default:
				// Not supported
				return RaidGroup.Type.UNKNOWN;
		}
	}
	
	/**
	 * Returns the native RAID group type corresponding to the given <code>RaidGroup.Type</code>.
	 * 
	 * @param type	a <code>RaidGroup.Type</code>
	 * @return		native RAID group type
	 */
	private static byte fromType(RaidGroup.Type type) {
		// A null type throws NullPointerException at this switch.
		switch(type) {
			case RAID0:
				return 0x00;
				
			case RAID1:
				return 0x01;
				
			case RAID4:
				return 0x04;
				
			case RAID5:
				return 0x05;
				
			case RAID6:
				return 0x06;
				
			case RAID10:
				return 0x0a;
				
			case RAID40:
				return 0x28;
				
			case RAID50:
				return 0x32;
				
			case RAID60:
				return 0x3c;
				
			case JBOD:
				return (byte)0xfe;
				
			case DVRAID:
				return (byte)0xfd;
				
			case DVRAID_HS:
				return (byte)0xfc;
				
			// UNKNOWN is written as 0xff, which toType reads back as null rather than UNKNOWN.
			default:
				// Not supported
				return (byte)0xff;
		}
	}
	
	/**
	 * Returns the type of operation state represented by <code>opState</code>, or null if the state is invalid.
	 * 
	 * @param opstate	operation state
	 * @return			type of operation state represented by <code>opState</code>, or null if the state is invalid
	 */
	private static RaidOperation.State toOpState(byte opstate) {
		// Only the low four bits are used, so passing the full field is fine. Values 5 to 15 map
		// to UNKNOWN.
		switch(opstate & 0x0f) {
			case 0:
				// Invalid state
				return null;
				
			case 1:
				return RaidOperation.State.OK;
				
			case 2:
				return RaidOperation.State.FAULTED;
				
			case 3:
				return RaidOperation.State.HALTED;
				
			case 4:
				return RaidOperation.State.INTERRUPTED;
				
			default:
				// Not supported
				return RaidOperation.State.UNKNOWN;
		}
	}
	
	/**
	 * Returns a set of <code>RaidOperation.Action</code> based on the operation state field.
	 * 
	 * @param opState	operation state field
	 * @return			set of <code>RaidOperation.Action</code> based on the operation state field
	 */
	private static EnumSet<RaidOperation.Action> getOperationActions(byte opState) {
		EnumSet<RaidOperation.Action> actions = EnumSet.noneOf(RaidOperation.Action.class);
		
		// The startable bit is reported as RESTART.
		if((opState & VDAGRPOPSTAT_STARTABLE) != 0) {
			actions.add(RaidOperation.Action.RESTART);
		}
		
		if((opState & VDAGRPOPSTAT_CANCELABLE) != 0) {
			actions.add(RaidOperation.Action.CANCEL);
		}
		
		if((opState & VDAGRPOPSTAT_RESUMABLE) != 0) {
			actions.add(RaidOperation.Action.RESUME);
		}
		
		if((opState & VDAGRPOPSTAT_HALTABLE) != 0) {
			actions.add(RaidOperation.Action.HALT);
		}
		
		return actions;
	}
	
	/**
	 * Returns the <code>RaidGroup.Feature</code> values represented by <code>features</code>.
	 * 
	 * @param features	features
	 * @return 		the <code>RaidGroup.Feature</code> values represented by <code>features</code>
	 */
	private static Set<RaidGroup.Feature> getFeatures(short features) {
		Set<RaidGroup.Feature> f = EnumSet.noneOf(RaidGroup.Feature.class);
		
		if((features & VDA_GRP_FEAT_HOTSWAP) != 0) {
			f.add(RaidGroup.Feature.AUTO_REBUILD);
		}
		
		// If both speed-read bits are set, SPEED_READ wins and SPEED_READ_AUTO is not reported.
		if((features & VDA_GRP_FEAT_SPDREAD) != 0) {
			f.add(RaidGroup.Feature.SPEED_READ);
		} else if((features & VDA_GRP_FEAT_SPDAUTO) != 0) {
			f.add(RaidGroup.Feature.SPEED_READ_AUTO);
		}
		
		// Priority is a two-bit field, not separate flags. HIGH (0x30) equals the whole mask, and
		// 0x00 adds no priority feature.
		switch(features & VDA_GRP_FEAT_RBLDPRI_MASK) {
			case VDA_GRP_FEAT_RBLDPRI_SAME:
				f.add(RaidGroup.Feature.REBUILD_PRI_SAME);
				break;
				
			case VDA_GRP_FEAT_RBLDPRI_LOW:
				f.add(RaidGroup.Feature.REBUILD_PRI_LOW);
				break;
				
			case VDA_GRP_FEAT_RBLDPRI_HIGH:
				f.add(RaidGroup.Feature.REBUILD_PRI_HIGH);
				break;
				
			default:
				break;
		}
		
		if((features & VDA_GRP_FEAT_WRITE_CACHE) != 0) {
			f.add(RaidGroup.Feature.WRITE_CACHE);
		}
		
		if((features & VDA_GRP_FEAT_RBLD_RESUME) != 0) {
			f.add(RaidGroup.Feature.AUTO_RESUME_REBUILD);
		}
		
		if((features & VDA_GRP_FEAT_SECT_RESUME) != 0) {
			f.add(RaidGroup.Feature.AUTO_RESUME_SECTOR_SCAN);
		}
		
		if((features & VDA_GRP_FEAT_INIT_RESUME) != 0) {
			f.add(RaidGroup.Feature.AUTO_RESUME_INITIALIZATION);
		}
		
		return f;
	}
	
	/**
	 * Returns the bitmask that represents the given <code>RaidGroup.Feature</code> values.
	 * 
	 * @param features	group features
	 * @return			the bitmask that represents the given <code>RaidGroup.Feature</code> values
	 */
	@SuppressWarnings("incomplete-switch")
	private short getFeatures(Set<RaidGroup.Feature> features) {
		// Save the bits outside the feature set mask
		short val = (short)(getFeaturesField() & ~FEATURE_SET_MASK);
		
		if(features == null) {
			return val;
		}
		
		// Checked only for more than one feature, which also keeps EnumSet.copyOf from getting an
		// empty collection that is not an EnumSet. Each removeAll takes out one group, and the set
		// may shrink by at most one. For example, {SPEED_READ, SPEED_READ_AUTO, WRITE_CACHE} drops
		// from 3 to 1, and since 3 > 1 + 1 it throws.
		if(features.size() > 1) {
			// The following error protection scheme depends on the ability to reduce the size of the set to 1 with 2 removeAll* calls
			Set<RaidGroup.Feature> copy = EnumSet.copyOf(features);
			int oldSize = copy.size();
			
			copy.removeAll(RaidGroup.Feature.getSpeedReadMask());
			if(oldSize > (copy.size() + 1)) {
				throw new IllegalArgumentException("Illegal speed read settings");
			}
			
			oldSize = copy.size();
			copy.removeAll(RaidGroup.Feature.getRebuildPriorityMask());
			if(oldSize > (copy.size() + 1)) {
				throw new IllegalArgumentException("Illegal rebuild priority settings");
			}
		}
		
		// Features with no case here add no bits.
		for(RaidGroup.Feature f:features) {
			switch(f) {
				case AUTO_REBUILD:
					val |= VDA_GRP_FEAT_HOTSWAP;
					break;
				case SPEED_READ:
					val |= VDA_GRP_FEAT_SPDREAD;
					break;
				case SPEED_READ_AUTO:
					val |= VDA_GRP_FEAT_SPDAUTO;
					break;
				case REBUILD_PRI_HIGH:
					val |= VDA_GRP_FEAT_RBLDPRI_HIGH;
					break;
				case REBUILD_PRI_SAME:
					val |= VDA_GRP_FEAT_RBLDPRI_SAME;
					break;
				case REBUILD_PRI_LOW:
					val |= VDA_GRP_FEAT_RBLDPRI_LOW;
					break;
				case WRITE_CACHE:
					val |= VDA_GRP_FEAT_WRITE_CACHE;
					break;
				case AUTO_RESUME_REBUILD:
					val |= VDA_GRP_FEAT_RBLD_RESUME;
					break;
				case AUTO_RESUME_SECTOR_SCAN:
					val |= VDA_GRP_FEAT_SECT_RESUME;
					break;
				case AUTO_RESUME_INITIALIZATION:
					val |= VDA_GRP_FEAT_INIT_RESUME;
					break;
			}
		}
		
		return val;
	}
}
