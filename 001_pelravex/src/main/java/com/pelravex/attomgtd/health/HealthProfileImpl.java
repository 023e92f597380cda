/*
 * Exposes one device's health history to a remote RMI client. Each profile binds a device to its
 * HealthHistory and sends refreshes to the shared HealthManager singleton, which appends new data
 * to that same history. When a callback is given, the profile subscribes to HealthManager events
 * and pushes the latest sequence number for its own device to the client. Call close to
 * unsubscribe and unexport the object.
 */
package com.pelravex.attomgtd.health;

import com.pelravex.management.server.ManagementServer;
import com.pelravex.service.health.DeviceHealthCallback;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.service.health.HealthRecord;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.vda.Device;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of the Remote HealthProfile interface.
 */
public class HealthProfileImpl extends UnicastRemoteObject implements DeviceHealthListener, HealthProfile
{
    private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());
    
    private final Device device;
    private final HealthHistory history;
    private final DeviceHealthCallback callback;
    private final DeviceHealthService creator;
    private final HealthManager manager;
    /**
     * Client host captured at construction and used only in the warning logged when a callback
     * fails.
     */
    private String host;
    
    /**
     * Constructor
     * @param device The device we want to retrieve health data on.
     * @param history The HealthHistory instance that corresponds to the input device.
     * @param callback The callback notified when a record is added, may be null.
     * @param creator The health service that created this profile.
     * @throws RemoteException Thrown if an RMI related error occurs.
     */
    public HealthProfileImpl(Device device, HealthHistory history, DeviceHealthCallback callback, DeviceHealthService creator)
                                                                                                         throws RemoteException
    {
        if (device == null)
        {
            throw new IllegalArgumentException("The device cannot be null");
        }
        
        if (history == null)
        {
            throw new IllegalArgumentException("The history cannot be null");
        }
        
        if (creator == null)
        {
            throw new IllegalArgumentException("The creating health service cannot be null");
        }
            
        this.device = device;
        this.history = history;
        this.callback = callback;
        this.creator = creator;
        this.manager = HealthManager.getInstance();
        
        // Only profiles with a callback subscribe, so the removal in close does nothing for the
        // others. A subscribed profile stays reachable from the singleton's listener list until
        // close runs.
        if (this.callback != null)
        {
            this.manager.addListener(this);
        }

        try
        {
            // getClientHost succeeds only while an RMI call is in progress on this thread, so a
            // profile created outside a remote call gets the placeholder host.
            host = getClientHost();
        }
        catch (ServerNotActiveException snae)
        {
            LOGGER.log(Level.INFO, "The host name cannot be rectified", snae);
            host = "<Unknown>";
        }
    }
    
    @Override
    public DeviceHealthService getService() throws RemoteException
    {
        return creator;
    }
    
    @Override
    public HealthRecord getRecord(int seqNum) throws RemoteException, IOException, MonitoringDisabledException,
                                                                                    IndexOutOfBoundsException
    {
        HealthRecord rec = history.getHealthData(seqNum);
        
        // A missing record, or one without data, triggers an uncached update that may append a new
        // record before the sequence number is looked up again. The second lookup is returned as
        // is, even if it is still empty.
        if (rec == null || rec.getData() == null)
        {
            manager.update(device, false);
        }
        
        return history.getHealthData(seqNum);
    }
    
    @Override
    public int update() throws RemoteException, IOException, MonitoringDisabledException
    {
        // Forces an uncached refresh. The returned number is the history's latest, which stays the
        // same when the comparator found no change and nothing was appended.
        manager.update(device, false);
        return history.getLatestSequenceNumber();
    }
    
    @Override
    public void close() throws RemoteException
    {
        this.manager.removeListener(this);
        // Passing true unexports the object even if remote calls are still running on it.
        unexportObject(this, true);
    }
    
    @Override
    public void deviceHealthChanged(DeviceHealthEvent event)
    {
        if (callback == null)
        {
            return;
        }
        
        // HealthManager delivers every device's events to every listener, so events for other
        // devices are dropped here.
        if (event.getDevice().equals(device))
        {
            try
            {
                // Runs on whichever thread triggered the refresh, either the health probe thread
                // or a caller of update, while HealthManager holds its listener lock, so a slow
                // client delays the other listeners. The client gets only the latest sequence
                // number and must fetch the record through getRecord.
                callback.recordAdded(this, device.getSerialNumber(), history.getLatestSequenceNumber());
            }
            catch (RemoteException re)
            {
                LOGGER.log(Level.WARNING, "Unable to send health changed notification to " + host, re);
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.WARNING, "An error occurred accessing the health history", ioe);
            }
        }
    }
}
