/*
 * Builds the tree node for a PCI adapter, choosing its icon from the device type and vendor ID and
 * adding extra tabs for some controller types. Adapter nodes sort by slot string, and nodes
 * without a slot come first.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348;
import com.pelravex.hba.ExpressSAS_81348.ExpressSas3808;
import com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.CliTabPanel;
import com.pelravex.hbaconfig.panels.RaidTabPanel;
import com.pelravex.hbaconfig.panels.TasksTabPanel;
import com.pelravex.system.device.pci.PciDevice;

import javax.swing.ImageIcon;

public class AdapterNode extends DeviceNode<AdapterNode> {

	public static final ImageIcon ATTO_HBA_ICON = ImageCache.getAttoHbaIcon();
	private static final ImageIcon POSSIBLE_ATTO_HBA_ICON = ImageCache.getGenericAttoHbaIcon();
	public static final ImageIcon HBA_ICON = ImageCache.getPlainHbaIcon();
	public static final ImageIcon THUNDERBOLT_ICON = ImageCache.getAttoThunderboltIcon();
	
	AdapterNode(PciDevice dev, NodeHandler handler) {
		super(dev, getDeviceIcon(dev), handler);
		// Only these three controller classes get the RAID, CLI and Tasks tabs; other adapters
		// keep just the panels the superclass added.
		if ((dev instanceof ExpressSAS_81348) || (dev instanceof ExpressSasR6xx) || (dev instanceof ExpressSas3808)) {
			panels.add(new RaidTabPanel(this));
			panels.add(new CliTabPanel(this));
			panels.add(new TasksTabPanel(this));
		}
	}

	@Override
	public int compareTo(AdapterNode node) throws ClassCastException {
		PciDevice thisDev = (PciDevice)userObject;
		PciDevice thatDev = (PciDevice)node.userObject;
		String thisSlot = thisDev.properties.getSlot();
		String thatSlot = thatDev.properties.getSlot();

		if (thisSlot == null) {
			return (thatSlot != null) ? -1 : 0;
		}
		return (thatSlot != null) ? thisSlot.compareTo(thatSlot) : 1;
	}

	private static ImageIcon getDeviceIcon(PciDevice dev) {
		// The Thunderlink test comes before the vendor ID test, so a Thunderlink device gets the
		// Thunderbolt icon whatever its subsystem vendor is.
		if (dev instanceof AttoHBA) {
			if (((AttoHBA)dev).isThunderlink()) {
				return THUNDERBOLT_ICON;
			}
			// 4476 (0x117C) is ATTO's PCI vendor ID
			if (dev.properties.getSubSystemVendorID() == 4476) {
				return ATTO_HBA_ICON;
			} else {
				return POSSIBLE_ATTO_HBA_ICON;
			}
		}
		// Any device that is not an AttoHBA gets the plain HBA icon.
		return HBA_ICON;
	}
}
