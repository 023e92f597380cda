package com.pelravex.service.health;

import java.rmi.Remote;

/**
 * Provides access to the health history of devices.
 * <p>
 * The methods declare {@link Exception} because implementations reach the
 * health data over different transports (RMI, or the remote protocol, whose
 * errors are not IOExceptions); an RMI implementation throws
 * {@link java.rmi.RemoteException}.
 */
public interface
DeviceHealthService
extends Remote
{
    /**
     * Opens the health profile of a device.
     *
     * @param serial the serial number of the device
     * @param callback notified when a record is added for the device; may be
     * null
     * @return the profile of the device, or null if no health data of the
     * device is available
     * @throws Exception if the profile cannot be opened
     */
    HealthProfile open (String serial, DeviceHealthCallback callback)
        throws Exception;
}
