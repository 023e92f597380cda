package com.pelravex.service.health;

import java.rmi.Remote;

/**
 * Receives notice of new health samples for the device of an open
 * {@link HealthProfile}.
 * <p>
 * The method declares no checked exception because the remote protocol
 * client calls it from its event dispatch, which allows none; an RMI stub
 * reports a failed call as an unchecked exception.
 */
public interface
DeviceHealthCallback
extends Remote
{
    /**
     * Called when a health record has been added for a device.
     *
     * @param profile the profile of the device
     * @param serial the serial number of the device
     * @param sequenceNumber the sequence number of the latest record
     */
    void recordAdded (HealthProfile profile, String serial, int sequenceNumber);
}
