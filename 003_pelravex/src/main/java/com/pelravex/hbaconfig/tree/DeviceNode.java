package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.panels.DeviceTabPanel;
import com.pelravex.system.device.Device;

import javax.swing.ImageIcon;

/**
 * A node for a device of a host. Its first tab shows the device's basic information and its
 * driver. Nodes of one kind are ordered by {@link #compareTo(DeviceNode)}, which subclasses
 * override; by default they keep the order they were added in.
 *
 * @param <T> the kind of node this one compares with
 */
@SuppressWarnings("rawtypes")
public abstract class DeviceNode<T extends DeviceNode<?>> extends CustomNode implements Comparable {

	private final NodeHandler handler;

	protected DeviceNode(Device device, ImageIcon icon, NodeHandler handler) {
		super(device, icon);
		// The handler is set before the tabs, which register with it.
		this.handler = handler;
		panels.add(new DeviceTabPanel(this));
	}

	public Device getDevice() {
		return (Device) userObject;
	}

	@Override
	public NodeHandler getHandler() {
		return handler;
	}

	/** Compares with a node of the same kind; the tree compares only nodes of one class. */
	@SuppressWarnings("unchecked")
	public int compareTo(Object o) {
		return compareTo((T) o);
	}

	public int compareTo(T node) {
		return 0;
	}

	@Override
	public String toString() {
		return getDevice().getName();
	}
}
