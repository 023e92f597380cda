/*
 * Carries one SCSI health change from HealthHistoryManager to DeviceHealthListener
 * implementations: the device, the previous and new samples, and the flags that differ. For a
 * device's first sample, oldData is null and both increase flags are set.
 */
package com.pelravex.management.server.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.ScsiHealthChanges;
import com.pelravex.vda.Device;

/**
 * A <code>ScsiHealthChangedEvent</code> is an event object used with <code>DeviceHealthListener</code>
 * objects and represents status change data for SCSI based devices. 
 *
 */
@Deprecated
public class ScsiHealthChangedEvent extends DeviceHealthEvent
{
	private static final long serialVersionUID = 1L;
	private final ScsiHealthData oldData;
	private final ScsiHealthData newData;
	/**
	 * Not final, but the class has no setter, so the value set in the constructor is the one
	 * returned.
	 */
	private ScsiHealthChanges differences;
	
	public ScsiHealthChangedEvent(DeviceHealthManager.HealthHistoryManager source, Device device,
			ScsiHealthData oldData, ScsiHealthData newData, ScsiHealthChanges differences)
	{
		super(source, device);
		
		this.oldData = oldData;
		this.newData = newData;
		this.differences = differences;
	}
	
	public ScsiHealthData getOldData()
	{
		return oldData;
	}
	
	public ScsiHealthData getNewData()
	{
		return newData;
	}
	
	public ScsiHealthChanges getComparisonResults()
	{
		return differences;
	}
}
