package com.pelravex.service.health;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives notice of new health samples for the device of an open
 * {@link HealthProfile}.
 * <p>
 * The method declares {@link RemoteException}, as RMI requires of every
 * method of a remote interface that is exported (the service calls it back on
 * the client's exported object).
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
     * @throws RemoteException if an RMI error occurred
     */
    void recordAdded (HealthProfile profile, String serial, int sequenceNumber)
        throws RemoteException;
}
