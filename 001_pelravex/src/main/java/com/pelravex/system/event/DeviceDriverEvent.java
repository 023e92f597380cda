package com.pelravex.system.event;

import com.pelravex.system.device.DeviceDriver;

/**
 * An event signifying something changing in the
 * state of a {@link DeviceDriver}
 */
public class DeviceDriverEvent extends SystemEvent{
	private final DeviceDriver driver;


	/**
	 * Creates an instance.
	 *
	 * @param driver See {@link #getDriver()}
	 */
	public DeviceDriverEvent(DeviceDriver driver){
		// The source is the driver's controlled device, not the driver; a null driver fails here
		// with NullPointerException.
		super(driver.getControlledDevice());
		this.driver = driver;
	}


	/**
	 * Retrieves the affected driver.
	 *
	 * @return See above.
	 */
	public DeviceDriver getDriver(){
		return driver;
	}
}
