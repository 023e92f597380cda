package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.ScsiHealthChanges;
import com.pelravex.vda.Device;

/**
 * A SCSI version of DeviceHealthEvent.  Provides access to the old and new data
 * as well as the ScsiHealthChanges.
 *
 */
@Deprecated
public class ScsiHealthChangedEvent extends DeviceHealthEvent
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Null for a device's first sample. The differences are never null in events fired by
     * HealthManager; a first sample reports both counters as increased.
     */
    private final ScsiHealthData oldData;
    private final ScsiHealthData newData;
    private ScsiHealthChanges differences;    

    /**
     * Constructor
     * @param source The object that originated the event.
     * @param device The device the event relates to.
     * @param oldData The old data.
     * @param newData The new data.
     * @param differences The changes between the old and new data.
     */
    public ScsiHealthChangedEvent(HealthManager source, Device device, ScsiHealthData oldData, ScsiHealthData newData, ScsiHealthChanges differences)
    {
        super(source, device);
        this.oldData = oldData;
        this.newData = newData;
        this.differences = differences;
    }
    
    /**
     * The old data gathered from the device.
     * @return old data.
     */
    public ScsiHealthData getOldData()
    {
        return oldData;
    }
    
    /**
     * The new data gathered from the device.
     * @return new data.
     */
    public ScsiHealthData getNewData()
    {
        return newData;
    }
    
    /**
     * The differences between the old and new data.
     * @return changes.
     */
    public ScsiHealthChanges getComparisonResults()
    {
        return differences;
    }
}
