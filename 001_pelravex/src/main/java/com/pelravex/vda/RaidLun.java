/*
 * A LUN that exposes the RAID group partition it carries and the name of that group.
 */
package com.pelravex.vda;

public interface RaidLun extends Lun {
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	String getRaidGroupName();
	Partition getPartition();

	boolean isValid();
}
