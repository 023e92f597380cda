package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Listener for devices connecting and disconnecting.
 */
public interface DeviceListener extends EventListener{
	/**
	 * Indicates when a new device has connected and is ready for use.
	 */
	public void deviceConnected(DeviceEvent de);

	/**
	 * A connected device has disconnected.
	 */
	public void deviceDisconnected(DeviceEvent de);
}
