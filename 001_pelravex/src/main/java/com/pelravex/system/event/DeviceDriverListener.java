package com.pelravex.system.event;

import java.util.EventListener;

/**
 * Receives driver load and unload notices; each event carries the driver and its controlled
 * device.
 */
public interface DeviceDriverListener extends EventListener{
	/**
	 * Called when a driver is loaded on a device.
	 *
	 * @param dde An event
	 */
	public void driverLoaded(DeviceDriverEvent dde);

	/**
	 * Called when the driver on a device is unloaded.
	 *
	 * @param dde An event
	 */
	public void driverUnloaded(DeviceDriverEvent dde);
}
