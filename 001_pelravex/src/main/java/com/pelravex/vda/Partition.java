/*
 * A slice of a RAID group, placed by index and start offset, with its own capacity and block size,
 * which can sit on a RAID LUN.
 */
package com.pelravex.vda;

public interface Partition extends Mappable {

	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	boolean isValid();
	int getIndex();
	Number getBlockSize();
	Number getCapacity();
	Number getStartOffset();
	RaidLun getLun();
	RaidGroup getGroup();
	String getSerialNumber();
	boolean getWriteCache();
}
