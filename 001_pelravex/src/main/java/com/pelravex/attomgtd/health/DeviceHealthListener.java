package com.pelravex.attomgtd.health;

import java.util.EventListener;

/**
 * <p>Listener interface for receiving events about health changes of a
 * device.</p>
 */
public interface DeviceHealthListener extends EventListener {
	
	/**
	 * <p>Called when the health data of a device has changed.</p>
	 * 
	 * @param event The device health event.
	 */
	void deviceHealthChanged(DeviceHealthEvent event);
	
}
