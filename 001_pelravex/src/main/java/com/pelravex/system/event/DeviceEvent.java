package com.pelravex.system.event;

import com.pelravex.system.device.Device;

public class DeviceEvent extends SystemEvent{
	/**
	 * The type of event.
	 */
	public enum Type{
		ADDED,
		REMOVED
	}


	protected final Device device;
	private final Type type;

	/**
	 * source becomes the event source, while device is the one added or removed, kept separately
	 * from source.
	 */
	public DeviceEvent(Device source, Device device, Type type){
		super(source);
		this.device = device;
		this.type = type;
	}

	/**
	 * Returns the device that was added or removed.
	 */
	public Device getDevice(){
		return device;
	}

	/**
	 * Identifies if the device was added or removed
	 */
	public Type getType(){
		return type;
	}
}
