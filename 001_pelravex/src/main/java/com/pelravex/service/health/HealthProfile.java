package com.pelravex.service.health;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The open health history of one device, obtained from
 * {@link DeviceHealthService#open}.
 * <p>
 * The methods declare {@link Exception} for the same reason as
 * {@link DeviceHealthService}.
 */
public interface
HealthProfile
extends Remote
{
    /**
     * @return the service that opened this profile
     * @throws RemoteException if an RMI error occurred
     */
    DeviceHealthService getService () throws RemoteException;

    /**
     * @param sequenceNumber the number of the record, starting at 1
     * @return the record with its changes from the record before it
     * @throws java.io.IOException if the record cannot be read
     * @throws MonitoringDisabledException if health monitoring of the device
     * is not supported or disabled
     * @throws IndexOutOfBoundsException if there is no such record
     * @throws Exception for other errors of the implementation
     */
    HealthRecord getRecord (int sequenceNumber)
        throws Exception;

    /**
     * Takes a new health sample of the device.
     *
     * @return the sequence number of the latest record
     * @throws java.io.IOException if the device or the history cannot be read
     * @throws MonitoringDisabledException if health monitoring of the device
     * is not supported or disabled
     * @throws Exception for other errors of the implementation
     */
    int update ()
        throws Exception;

    /**
     * Closes this profile; it cannot be used afterwards.
     *
     * @throws Exception if the profile cannot be closed
     */
    void close ()
        throws Exception;
}
