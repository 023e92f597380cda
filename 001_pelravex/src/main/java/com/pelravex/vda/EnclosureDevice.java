package com.pelravex.vda;

import java.util.Collection;

/**
 * An EnclosureDevice instance represents a device with several discreet slots that can
 * each contain an EnclosableDevice.
 */
public interface EnclosureDevice extends Device {
	
	//-------------------------------------------------------------------------------
	// Nested Types
	//-------------------------------------------------------------------------------
	public static interface Slot {
		
		public EnclosureDevice getEnclosure();
		/**
		 * Slot number within its enclosure; DefaultSlot keeps it non-negative.
		 */
		public int getValue();
	}
	
	
	//-------------------------------------------------------------------------------
	// Methods
	//-------------------------------------------------------------------------------
	public Collection<EnclosableDevice> getEnclosedDevices();
}
