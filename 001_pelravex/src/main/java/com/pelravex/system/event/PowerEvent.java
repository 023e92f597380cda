package com.pelravex.system.event;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;

/**
 * An event signifying that something has changed with the power state of a device
 */
public class PowerEvent extends SystemEvent{
	private final DeviceDriver driver;


	/**
	 * Creates an event.
	 *
	 * @param source The affected driver.
	 */
	public PowerEvent(DeviceDriver source){
		// Unlike DeviceDriverEvent, the source here is the driver itself; getDevice asks it for
		// the device on each call.
		super(source);
		driver = source;
	}


	/**
	 * Retrieves the affected device.
	 *
	 * @return See above.
	 */
	public Device getDevice(){
		return driver.getControlledDevice();
	}
}
