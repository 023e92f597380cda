package com.pelravex.service.snmp;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provide methods for administering the SNMP services.
 */
public interface
SnmpService
extends Remote
{
    /**
     * @return the current operational state of the system SNMP services
     * @throws RemoteException if an RMI error occurred
     */
    ServiceStates getSnmpServiceStates () throws RemoteException;

    /**
     * @return a binary blob containing customized MIBs
     * @throws RemoteException if an RMI error occurred
     * @throws IOException if an error occurred while reading a MIB file
     */
    byte[] getCustomMibs () throws RemoteException, IOException;

    /**
     * @return the current service configuration
     * @throws RemoteException if an RMI error occurred
     */
    SnmpConfiguration getSnmpConfiguration () throws RemoteException;

    /**
     * @return the default configuration of the snmp service
     * @throws RemoteException if an RMI error occurred
     */
    SnmpConfiguration getDefaultSnmpConfiguration () throws RemoteException;

    /**
     * Applies the service configuration. If saveSettings is true, write the
     * service configuration to storage.
     * 
     * @param running the intended snmp service configuration
     * @param saveSettings if true, write config if applying the config is
     * successful
     * @return the total number of ports that the snmpd process will listen on
     * @throws RemoteException if an RMI error occurred
     * @throws SnmpException if unable to properly configure the services
     * @throws SnmpGenerationException if the requested generation of the snmpd
     * process doesn't match the current generation of the process
     */
    int setSnmpConfiguration (SnmpConfiguration running, boolean saveSettings)
        throws RemoteException, SnmpGenerationException, SnmpException;

    /**
     * Tests the given SNMP service configuration.
     * 
     * @param running the SNMP service configuration to be tested
     * @throws RemoteException if an RMI error occurs
     * @throws SnmpException if the test fails
     */
    void testSnmpConfiguration (SnmpConfiguration running)
        throws RemoteException, SnmpException;
}
