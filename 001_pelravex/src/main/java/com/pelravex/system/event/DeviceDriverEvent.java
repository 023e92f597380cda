package com.pelravex.system.event;

import com.pelravex.system.device.DeviceDriver;

/**
 * An event signifying something changing in the
 * state of a {@link DeviceDriver}
 */
public class DeviceDriverEvent extends SystemEvent{
	/**
	 * The type of event.
	 */
	public enum Type{
		LOADED,
		UNLOADED
	}

	private final DeviceDriver driver;
	private final Type type;


	/**
	 * Creates an instance for a loaded driver.
	 *
	 * @param driver See {@link #getDriver()}
	 */
	public DeviceDriverEvent(DeviceDriver driver){
		this(driver, Type.LOADED);
	}

	/**
	 * Creates an instance.
	 *
	 * @param driver See {@link #getDriver()}
	 * @param type See {@link #getType()}
	 */
	public DeviceDriverEvent(DeviceDriver driver, Type type){
		// The source is the driver's controlled device, not the driver; a null driver fails here
		// with NullPointerException.
		super(driver.getControlledDevice());
		this.driver = driver;
		this.type = type;
	}

	/**
	 * Identifies if the driver was loaded or unloaded.
	 */
	public Type getType(){
		return type;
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
