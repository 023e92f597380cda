package com.pelravex.vda;

/**
 * An EnclosableDevice is a device that can be placed into slots of another device, generally
 * an EnclosureDevice.
 */
public interface EnclosableDevice extends Device {
	
	/**
	 * Returns the slot holding this device; see EnclosureDevice.Slot.
	 */
	EnclosureDevice.Slot getEnclosureSlot();
}
