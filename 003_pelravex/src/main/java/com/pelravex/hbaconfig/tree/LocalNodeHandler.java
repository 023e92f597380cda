/*
 * Keeps the device tree of the local host up to date by listening for device connect and
 * disconnect events and passing them to the inherited handler methods. The listener is registered
 * in the constructor and unregistered in remove(). Driver listeners are attached directly to each
 * device.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.system.Host;
import com.pelravex.system.device.Device;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class LocalNodeHandler extends NodeHandler {

	/**
	 * Field initialisers run before the constructor body, so the listener already exists when it
	 * is registered with the host.
	 */
	private final DeviceListener listener = EventQueueTrampoline.newInstance(new DeviceListener() {
		@Override
		public void deviceConnected(DeviceEvent e) {
			LocalNodeHandler.this.deviceConnected(e);
		}

		@Override
		public void deviceDisconnected(DeviceEvent e) {
			LocalNodeHandler.this.deviceDisconnected(e);
		}
	}, DeviceListener.class);

	public LocalNodeHandler(Host host, DefaultTreeModel treeModel, TreeSelectionModel selectionModel) {
		super(treeModel, selectionModel, host);
		host.addDeviceListener(listener);
	}

	@Override
	public void remove() {
		// The listener is unregistered before the superclass teardown, so it gets no events during
		// or after that teardown.
		host.removeDeviceListener(listener);
		super.remove();
	}

	@Override
	public void addDriverListener(Device dev, DeviceDriverListener l) {
		dev.addDriverListener(l);
	}

	@Override
	public void removeDriverListener(Device dev, DeviceDriverListener l) {
		dev.removeDriverListener(l);
	}
}
