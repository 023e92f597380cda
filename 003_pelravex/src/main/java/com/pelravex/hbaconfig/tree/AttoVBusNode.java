/*
 * Builds the tree node for an AttoVirtualBus, with a fixed icon and one fewer panel than
 * DeviceNode adds.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.vbus.AttoVirtualBus;
import com.pelravex.hbaconfig.images.ImageCache;

import javax.swing.ImageIcon;

class AttoVBusNode extends DeviceNode<AttoVBusNode> {

	static final ImageIcon ICON = ImageCache.getAttoVirtualBusIcon();

	public AttoVBusNode(AttoVirtualBus bus, NodeHandler handler) {
		super(bus, ICON, handler);
		// Drops the second entry from the panels the superclass constructor added.
		panels.remove(1);
	}

	@Override
	public int compareTo(AttoVBusNode node) {
		// Every bus node compares equal, so sorting keeps their existing order.
		return 0;
	}
}
