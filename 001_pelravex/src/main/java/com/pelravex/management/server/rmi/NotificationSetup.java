package com.pelravex.management.server.rmi;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remotely accessible utility providing access to event notification settings and the ability to test them.
 */
public
interface NotificationSetup extends Remote
{
  /**
   * Returns a self-contained configuration object.
   * @return A self-contained configuration object
   * @throws RemoteException For general problems during remote calls
   */
    public
    NotificationConfig getConfiguration()
        throws RemoteException;

    /**
     * Sends a configuration object whose settings are used for future notifications.
     * @param config The configuration object to send
     * @throws RemoteException For general problems during remote calls
     * @throws IOException For persistent data errors
     * @throws IllegalArgumentException For logical data errors [e.g. values out of range]
     */
    public
    void setConfiguration(NotificationConfig config)
        throws RemoteException, IOException, IllegalArgumentException;

    /**
     * Sends a configuration object whose settings are only used for testing purposes.
     * @param config The configuration object to send
     * @throws RemoteException For general problems during remote calls
     * @throws IllegalArgumentException For logical data errors [e.g. values out of range] or testing errors
     */
    public
    void testConfiguration(NotificationConfig config)
        throws RemoteException, IllegalArgumentException;
}
