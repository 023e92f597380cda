package com.pelravex.hba;

import com.pelravex.system.device.pci.PciDevice;

/** Interface used to determine which PCI data channels are tied together within the
 * same piece of equipment.
 */
public interface ChannelLinker {

	/** Return the token used to indicate that multiple instances belong to the same base
	 * piece of hardware
	 */
	public Object getSharedToken(PciDevice device);

	/** Return the int value used to order the instances in the base piece of hardware
	 */
	public int getDeviceOrdinal(PciDevice device);

}
