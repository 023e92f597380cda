/*
 * Describes a device addressed in blocks, adding capacity, block size, an ID and a current usage
 * to Device; the abstract manager sends such devices to block listeners as well as device
 * listeners.
 */
package com.pelravex.vda;

public interface BlockDevice extends Device {
	
	//-------------------------------------------------------------------------------
	// Nested Types
	//-------------------------------------------------------------------------------
	public static interface Usage {
		BlockDevice getDevice();
	}
	
	public static interface Attributes extends Device.Attributes {
		Number getCapacity();
		int getBlockSize();
		SectorScanData getSectorScanData();
	}
	
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	int getBlockDevID();
	
	Usage getUsage();
	Number getCapacity();
	int getBlockSize();
	
	/**
	 * Narrows the attribute snapshot; when a block device's properties change, the manager casts
	 * the old snapshot to this type, so implementations must supply it.
	 */
	Attributes getAttributes();
}
