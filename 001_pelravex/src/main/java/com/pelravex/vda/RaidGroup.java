/*
 * Describes a RAID array: its name, members, partitions and LUNs, plus an attribute snapshot of
 * capacity, layout, status, features and current operation. Nested enums give display text through
 * toString. Type stores each level's minimum stripe width, mirror width and parity count, from
 * which the striped, mirrored and parity checks follow, and Feature offers read-only sets grouping
 * the speed-read and rebuild-priority options.
 */
package com.pelravex.vda;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public interface RaidGroup {
	
	//-------------------------------------------------------------------------------
	// Nested Types
	//-------------------------------------------------------------------------------
	public static interface Attributes {
		Number getCapacity();
		int getBlockSize();
		
		RaidGroup.Type getType();
		RaidGroup.Status getStatus();
		
		int getInterleave();
		
		Set<RaidGroup.Feature> getEnabledFeatures();
		
		int getPrefetchValue();
		
		RaidOperation getOperation();
		
		int getSpanDepth();
		int getMirrorWidth();
		int getStripeWidth();
		
		
		boolean isIdentifying();
		boolean isIdentifying(int ldID);
		
		/** True for a group of solid state drives. */
		boolean isSsdMedia();
		/** The percentage of each SSD member kept free; 0 for hard disks. */
		int getOverprovision();
	}
	
	public static enum Status {
		UNKNOWN 				("Unknown"),
		NEW 					("New"),
		WAITING 				("Waiting"),
		ONLINE 					("Online"),
		DEGRADED 				("Degraded"),
		OFFLINE 				("Offline"),
		DELETED 				("Deleted"),
		RECOVERY_BASIC			("Recovery (Basic)"),
		RECOVERY_EXTREME		("Recovery (Extreme)");
		
		private final String tostring;
		private Status(String tostring) { this.tostring = tostring; }
		
		@Override
		public String toString() { return this.tostring; }
	}
	
	/**
	 * Later constants copy values from earlier ones; this works because enum constants are built
	 * in declaration order, so a constant may only refer to those above it.
	 */
	public static enum Type {
		UNKNOWN (					0, 0, 0),
		JBOD (						1, 1, 0),
		RAID0 (						2, 1, 0),
		RAID1 (						1, 2, 0),
		RAID4 (						3, 1, 1),
		/**
		 * RAID5 and RAID5R copy RAID4: stripe 3, mirror 1, parity 1, so they are striped with
		 * parity but not mirrored.
		 */
		RAID5						(RAID4.getMinStripeDimension(), 		1, 			RAID4.parityCnt			),
		RAID5R						(RAID4.getMinStripeDimension(), 		1, 			RAID4.parityCnt			),
		/**
		 * Worked: RAID5's stripe 3 plus 1 gives 4, and its parity 1 plus 1 gives 2.
		 */
		RAID6 						(RAID5.getMinStripeDimension() + 1, 	1, 			RAID5.parityCnt + 1		),
		/**
		 * Takes stripe 2 from RAID0 and mirror 2 from RAID1 with no parity, so both isStriped and
		 * isMirrored return true.
		 */
		RAID10 						(RAID0.getMinStripeDimension(), 		RAID1.getMinMirrorDimension(), 0),
		/**
		 * Mirror dimension 2 makes isMirrored true for the 40, 50 and 60 levels, and parity
		 * doubles: RAID40 has 3, 2, 2.
		 */
		RAID40 						(RAID4.getMinStripeDimension(), 		2, 			RAID4.parityCnt * 2		),
		RAID50 						(RAID5.getMinStripeDimension(), 		2, 			RAID5.parityCnt * 2		),
		RAID60 						(RAID6.getMinStripeDimension(), 		2, 			RAID6.parityCnt * 2		),
		DVRAID 						(RAID4.getMinStripeDimension(), 		RAID4.getMinMirrorDimension(), RAID4.parityCnt),
		/**
		 * The only constant with its own label; every other constant falls back to its enum name.
		 */
		DVRAID_HS (DVRAID.getMinStripeDimension(), DVRAID.getMinMirrorDimension(), DVRAID.parityCnt, "DVRAID with hot spare");
		
		
		private final int stripeDim;
		private final int mirrorDim;
		private final int parityCnt;
		
		private final String tostring;
		
		/**
		 * Constants built without a label pass null here, which toString later treats as a request
		 * for the constant name.
		 */
		private Type(int stripeDim, int mirrorDim, int parityCnt) {
			this(stripeDim, mirrorDim, parityCnt, null);
		}
		
		private Type(int stripeDim, int mirrorDim, int parityCnt, String toString) {
			this.stripeDim = stripeDim;
			this.mirrorDim = mirrorDim;
			this.parityCnt = parityCnt;
			this.tostring = toString;
		}
		
		/**
		 * Package-private so the constants can copy each other's minimums; parity is read straight
		 * from the field instead.
		 */
		int getMinStripeDimension() { return this.stripeDim; }
		int getMinMirrorDimension() { return this.mirrorDim; }
		
		
		/**
		 * Needs more than one stripe, so JBOD and RAID1, both at 1, are not striped.
		 */
		public boolean isStriped() {
			return this.stripeDim > 1;
		}
		
		/**
		 * True for RAID1 and RAID10 through RAID60, whose mirror dimension is 2; UNKNOWN at 0
		 * reports false, as it does for all three checks.
		 */
		public boolean isMirrored() {
			return this.mirrorDim > 1;
		}
		
		public boolean hasParity() {
			return this.parityCnt > 0;
		}
		
		@Override
		public String toString() { 
			return this.tostring != null ? this.tostring : super.toString();
		}
	}
	
	public static enum Feature {
		AUTO_REBUILD		("Auto-Rebuild"),
		SPEED_READ			("SpeedRead (Always)"),
		SPEED_READ_AUTO		("SpeedRead (Adaptive)"),
		REBUILD_PRI_HIGH	("High Rebuild Priority"),
		REBUILD_PRI_SAME	("Same Rebuild Priority"),
		REBUILD_PRI_LOW		("Low Rebuild Priority"),
		WRITE_CACHE			("Write Caching"),
		AUTO_RESUME_REBUILD		("Auto Resume Rebuild"),
		AUTO_RESUME_SECTOR_SCAN	("Auto Resume Media Scan"),
		AUTO_RESUME_INITIALIZATION	("Auto Resume Initialization");
		
		private final String tostring;
		private Feature(String tostring) { this.tostring = tostring; }
		
		@Override
		public String toString() { return this.tostring; }
		
		
		/**
		 * Each call builds a new read-only set of both speed-read options, so callers cannot alter
		 * the grouping.
		 */
		public static Set<Feature> getSpeedReadMask() {
			return Collections.unmodifiableSet(EnumSet.of(SPEED_READ_AUTO, SPEED_READ));
		}
		
		/**
		 * Same pattern for the three rebuild priorities: a fresh, unmodifiable set on every call.
		 */
		public static Set<Feature> getRebuildPriorityMask() {
			EnumSet<Feature> mask = EnumSet.of(REBUILD_PRI_HIGH, REBUILD_PRI_SAME, REBUILD_PRI_LOW);
			return Collections.unmodifiableSet(mask);
		}
	}
	
	/**
	 * The Initialization enum represents the methods by which a RaidGroup
	 * may be initialized.
	 */
	public static enum Initialization {
		ADVANCED	("Advanced"),
		EXPRESS		("Express");
		
		private final String tostring;
		private Initialization(String tostring) { this.tostring = tostring; }
		
		@Override
		public String toString() { return this.tostring; }
	}
	
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	RaidManager getManager();
	boolean isValid();
	
	String getName();
	
	Attributes getAttributes();
	/**
	 * The wildcard lets implementations return lists of their own subtypes; callers read elements
	 * as the base type but cannot add to them.
	 */
	List<? extends RaidMember> getMembers();
	List<? extends Partition> getPartitions();
	List<? extends RaidLun> getLuns();
}
