package com.pelravex.attomgtd.health;

import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.Device;

/**
 * A SMART version of DeviceHealthEvent.  Provides access to the old and new data
 * as well as the SmartChanges.
 *
 */
public class SmartHealthChangedEvent extends DeviceHealthEvent
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Null for a device's first SMART sample, when the differences flag every attribute as
     * increased. The differences are never null in events fired by HealthManager.
     */
    private final SmartData oldData;
    private final SmartData newData;
    private final SmartChanges differences;    

    /**
     * Constructor
     * @param source The object that originated the event.
     * @param device The device the event relates to.
     * @param oldData The old data.
     * @param newData The new data.
     * @param differences The changes between the old and new data.
     */
    public SmartHealthChangedEvent(HealthManager source, Device device, SmartData oldData, SmartData newData, SmartChanges differences)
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
    public SmartData getOldData()
    {
        return oldData;
    }
    
    /**
     * The new data gathered from the device.
     * @return new data.
     */
    public SmartData getNewData()
    {
        return newData;
    }
    
    /**
     * The differences between the old and new data.
     * @return changes.
     */
    public SmartChanges getComparisonResults()
    {
        return differences;
    }
}
