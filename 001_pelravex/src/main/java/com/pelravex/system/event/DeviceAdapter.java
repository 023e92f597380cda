package com.pelravex.system.event;

/**
 * Convenience adapter for device events.
 */
public abstract class DeviceAdapter implements DeviceListener{
	/** {@inheritDoc} */
	public void deviceConnected(DeviceEvent de){}

	/** {@inheritDoc} */
	public void deviceDisconnected(DeviceEvent de){}
}
