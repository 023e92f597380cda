package com.pelravex.management.server.health;

import java.util.EventListener;

/**
 * An interface definition for interest in device health status change events.  Those wishing to
 * receive health status notification events must implement this interface and register or add
 * themselves as a <code>DeviceHealthListener</code>.
 *
 */
public interface DeviceHealthListener extends EventListener
{
	/**
	 * Invoked when the health status of a device has been changed as the result of a polling 
	 * opertion.
	 * 
	 * @param event		the event describing the device and the changed health status.
	 */
	public void deviceHealthChanged(DeviceHealthEvent event);
}
