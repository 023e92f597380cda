package com.pelravex.system.event;

/**
 * Convenience adapter for device driver events.
 */
public abstract class DeviceDriverAdapter implements DeviceDriverListener{
	/** {@inheritDoc} */
	public void driverLoaded(DeviceDriverEvent dde){}


	/** {@inheritDoc} */
	public void driverUnloaded(DeviceDriverEvent dde){}
}
