/*
 * Builds the tree node for one channel of a PCI adapter, labelled "Channel N". The channel number
 * also sets the sort order. Every channel gets the info and NVRAM tabs, and on Windows the
 * Celerity FC8 and FC16 families also get an NPIV tab.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ChannelInfoTabPanel;
import com.pelravex.hbaconfig.panels.NpivTabPanel;
import com.pelravex.hbaconfig.panels.NvRamTabPanel;
import com.pelravex.system.device.pci.PciDevice;

import javax.swing.ImageIcon;

public class ChannelNode extends CustomNode implements Comparable {

	private static final ImageIcon BASIC_ICON = ImageCache.getChannelIcon();

	private final String string;
	private final int channel;
	private final NodeHandler handler;
	private final PciDevice device;

	ChannelNode(PciDevice dev, NodeHandler handler) {
		super(dev, BASIC_ICON);
		this.handler = handler;
		this.device = dev;

		if (dev instanceof AttoHBA) {
			// Non-AttoHBA devices number channels from the PCI function plus one, so function 0
			// shows as "Channel 1".
			channel = ((AttoHBA)dev).getChannelNumber();
		} else {
			channel = dev.properties.getFunctionNumber() + 1;
		}

		// The label is built once, because the channel number never changes.
		string = "Channel " + channel;

		panels.add(new ChannelInfoTabPanel(this));
		
		panels.add(new NvRamTabPanel(this));
		
		
		if (dev instanceof AttoHBA && handler.getOperatingSystem().isWindows()) {
			AttoHBAFamily family = ((AttoHBA)dev).getAdapterFamily();
			// Both conditions must hold: the device is an AttoHBA, and the handler reports
			// Windows.
			if (family == AttoHBAFamily.CELERITY_FC8 || family == AttoHBAFamily.CELERITY_FC16)
			panels.add(new NpivTabPanel(this));
		}
	}

	@Override
	public int compareTo(Object o) throws ClassCastException {
		// Ascending by channel number: channel 1 against channel 3 gives -2.
		return channel - ((ChannelNode)o).channel;
	}

	@Override
	public NodeHandler getHandler() {
		return handler;
	}

	public PciDevice getDevice() {
		return device;
	}

	@Override
	public String toString() {
		return string;
	}

}
