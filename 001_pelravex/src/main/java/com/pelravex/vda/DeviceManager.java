/*
 * Declares the manager through which clients list devices, register listeners for device, block
 * device, enclosure slot and LUN mapping events, and run device actions such as identify and start
 * or cancel an operation, each of which may fail with IOException.
 */
package com.pelravex.vda;

import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.EnclosureSlotListener;
import com.pelravex.vda.event.MapListener;

import java.io.IOException;
import java.util.Set;

public interface DeviceManager {
	
	//-------------------------------------------------------------------------------
	// Nested Types
	//-------------------------------------------------------------------------------
	public static enum Operation {
		/**
		 * The label is taken from the matching RAID operation type's short string, so both show
		 * the same text.
		 */
		SECTOR_SCAN(RaidOperation.Type.SECTOR_SCAN.toShortString());
		
		private final String tostring;
		private Operation(String tostring) { this.tostring = tostring; }
		
		@Override
		public String toString() { return this.tostring; }
	}
	
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	Set<Device> getDevices();
	
	/**
	 * The abstract manager ignores a null listener here and in every other add and remove method.
	 */
	void addDeviceListener(DeviceListener dl);
	
	void removeDeviceListener(DeviceListener dl);
	
	void addEnclosureSlotListener(EnclosureSlotListener esl);
	
	void removeEnclosureSlotListener(EnclosureSlotListener esl);
	
	void addBlockDeviceListener(BlockDeviceListener bdl);
	
	void removeBlockDeviceListener(BlockDeviceListener bdl);
	
	void identify(Device dev, boolean enable) throws IOException;
	
	void startOp(Device dev, Operation op) throws IOException;
	
	void cancelOp(Device dev, Operation op) throws IOException;
	
	void addMapListener(MapListener l);
	
	void removeMapListener(MapListener l);
}
