/*
 * Carries one SMART health change from HealthHistoryManager to DeviceHealthListener
 * implementations: the device, the previous and new samples, and per-attribute change flags with
 * the overall status. For a device's first sample, oldData is null and every attribute carries all
 * four flags.
 */
package com.pelravex.management.server.health;

import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;

/**
 * A <code>SmartHealthChangedEvent</code> is an event object used with <code>DeviceHealthListener</code>
 * objects and represents status change data for SMART based devices. 
 *
 */
public class SmartHealthChangedEvent extends DeviceHealthEvent
{
	private static final long serialVersionUID = 1L;
	private final SmartData oldData;
	private final SmartData newData;
	private final SmartChanges differences;
	
	public SmartHealthChangedEvent(DeviceHealthManager.HealthHistoryManager source, Device device,
			SmartData oldData, SmartData newData, SmartChanges differences)
	{
		super(source, device);
		
		this.oldData = oldData;
		this.newData = newData;
		this.differences = differences;
	}
	
	public SmartData getOldData()
	{
		return oldData;
	}
	
	public SmartData getNewData()
	{
		return newData;
	}
	
	public SmartChanges getComparisonResults()
	{
		return differences;
	}
}
