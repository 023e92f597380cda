package com.pelravex.attomgtd.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.hba.vda.VdaDeviceHealthMonitor;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.service.health.MonitoringDisabledException;
import com.pelravex.service.health.ScsiHealthChanges;
import com.pelravex.service.health.SmartChanges;
import com.pelravex.system.device.ata.SmartData;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.event.DeviceEvent;
import com.pelravex.vda.event.DeviceListener;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.DeviceStatusChangeEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * The health data manager.  This class is responsible for retrieving
 * the health data from devices, triggering a health event, and keeping the history.
 *
 */
public class HealthManager implements DeviceListener
{
    /**
     * Single shared instance. The constructor is private, so every caller shares one history map,
     * one probe table and one listener list.
     */
    private final static HealthManager INSTANCE = new HealthManager();
    /**
     * Logs under the ManagementServer logger name, so health messages appear with the server's own
     * log output.
     */
    private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());
    
    /**
     * These comparators return null when nothing changed. The processing methods rely on that to
     * skip both storing and firing.
     */
    private static final Comparator SCSI_COMPARATOR = ScsiHealthComparator.getInstance();
    private static final Comparator SMART_COMPARATOR = SmartHealthComparator.getInstance();
    
    /**
     * One periodic probe per registered manager, kept so unRegisterDevices can cancel it.
     */
    private final Map<DeviceManager, ScheduledFuture> probes;
    /**
     * Concurrent because the probe thread, callers of update and device events all read and write
     * it.
     */
    private final Map<Device, HealthHistory> healthMap;
    /**
     * A single worker thread, so probe tasks run one at a time in submission order. A slow probe
     * delays every task queued behind it.
     */
    private final static ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "ATTO Health Thread");
        }
    });
    /**
     * Guarded by synchronizing on itself in add, remove and fire.
     */
    private final EventListenerList listeners = new EventListenerList();
    
    /**
     * Constructor.
     */
    private HealthManager()
    {
        this.healthMap = new ConcurrentHashMap<Device, HealthHistory>();
        this.probes = new ConcurrentHashMap<DeviceManager, ScheduledFuture>();
    }
    
    /**
     * Accessor for the singleton instance of this class.
     * @return the singleton instance of this class.
     */
    public static HealthManager getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Registers the health-capable devices of the input manager for health monitoring,
     * probes them once, and schedules a periodic probe of the manager's devices.
     * @param manager The device manager whose devices should be registered.
     */
    public void registerDevices(DeviceManager manager)
    {
        // Only block devices that are not yet tracked and that report the HEALTH feature get a
        // history. A device whose history cannot be created is logged and left out; the others
        // still register.
        Set<Device> probeDevices = new HashSet<Device>();
        Device device = null;
        
        for (Device dev : manager.getDevices())
        {
            device = dev;
            
            // Skipping tracked devices keeps an existing history when a manager is registered
            // again.
            if (device instanceof BlockDevice && !healthMap.containsKey(device))
            {
                try
                {
                    if (isHealthSupported(device))
                    {
                        HealthHistory history = new HealthHistoryImpl(device);
                        healthMap.put(device, history);
                        probeDevices.add(device);
                    }
                }
                catch(IOException e)
                {
                    LOGGER.log(Level.WARNING, "An error occurred creating the HealthHistory object for device: " + device.getSerialNumber(), e);
                }
            }
        }
        
        // The first probe runs at once with cached controller data. An empty set makes it do
        // nothing.
        EXECUTOR.schedule(new ProbeTask(probeDevices, true), 0, TimeUnit.SECONDS);
        
        // The interval is in minutes and comes from a system property, default 60. Values below 1
        // fall back to 60. E.g. a value of 5 gives 300 seconds between periodic probes, with the
        // first one 300 seconds after registration.
        Long delay = Long.getLong("com.pelravex.attomgtd.health.HealthManager.delay", 60);
        
        if (delay < 1)
        {
            LOGGER.warning("The health delay parameter is invalid: " + delay + ". Defaulting to 60.");
            delay = new Long(60);
        }
        
        // The delay is given in minutes
        delay = delay * 60;
        
        // The periodic task reads the manager's current device list on each run and requests
        // uncached data.
        ProbeTask pt = new ProbeTask(manager);
        ScheduledFuture probe = EXECUTOR.scheduleAtFixedRate(pt, delay, delay, TimeUnit.SECONDS);
        ScheduledFuture previous = probes.put(manager, probe);
        
        if (previous != null)
        {
            previous.cancel(false);
        }
    }
    
    /**
     * Unregisters the input DeviceManager, cancelling it's probe and remvoing all devices
     * the health module may have been capturing data from.
     * @param manager The device manager we want to unregister.
     */
    public void unRegisterDevices(DeviceManager manager)
    {
        // Only the devices the manager lists at this moment lose their history.
        for (Device device : manager.getDevices())
        {
            healthMap.remove(device);
        }
        
        ScheduledFuture probe = probes.get(manager);
        
        if (probe != null)
        {
            // true interrupts a probe that is running right now.
            probe.cancel(true);
            probes.remove(manager);
        }
    }
    
    /**
     * This method allows listeners to know when the health data has changed.
     * @param newListener The listener to add.
     */
    public void addListener(DeviceHealthListener newListener)
    {
        if (newListener == null)
        {
            throw new IllegalArgumentException("The specified listener parameter cannot be null");
        }
        
        synchronized(listeners)
        {
            listeners.add(DeviceHealthListener.class, newListener);
        }
    }
    
    /**
     * Removes the specified listener.
     * @param listener The listener to remove.
     */
    public void removeListener(DeviceHealthListener listener)
    {
        if (listener == null)
        {
            return;
        }
        
        synchronized (listeners)
        {
            listeners.remove(DeviceHealthListener.class, listener);
        }        
    }
    
    /**
     * Fires the listeners when a health event has occurred.
     * @param evt The health event.
     */
    private void fireDeviceHealthChanged(DeviceHealthEvent evt)
    {
        // Listeners run on the thread that processed the data, while this lock is held. A slow
        // listener delays later listeners and any add or remove.
        synchronized (listeners)
        {
            // The array alternates class entries and listener entries. The instanceof test skips
            // the class entries.
            for (Object obj : listeners.getListenerList())
            {
                if (obj instanceof DeviceHealthListener)
                {
                    ((DeviceHealthListener) obj).deviceHealthChanged(evt);
                }
            }
        }
    }
    
    /**
     * Returns the health data associated with the input device.
     * @param device The device we want to retrieve data for.
     * @return the associated health data.
     */
    public HealthHistory getHealthData(Device device)
    {
        // Null when the device is not monitored.
        return healthMap.get(device);
    }

    /**
     * Forces an update of the device's health information.
     * @param device The device we want to update.
     * @param cached Use the data cached on the controller?
     * @throws IOException Thrown if an I/O error has occurred.
     * @throws MonitoringDisabledException Thrown if the health reporting is not supported or not enabled.
     */
    public void update(Device device, boolean cached) throws MonitoringDisabledException, IOException
    {
        if (device == null)
        {
            throw new IllegalArgumentException("The input device instance cannot be null");
        }
        
        // Devices without a serial number or without the HEALTH feature are rejected before any
        // device I/O.
        if (!isHealthSupported(device))
        {
            throw new MonitoringDisabledException("This device does not support the reporting of health data.");
        }
        
        try
        {
            refreshDeviceHealthHistory(device, cached);
        }
        catch(IOException ioe)
        {
            if (ioe instanceof VdaException)
            {
                VdaException vdae = (VdaException) ioe;
                
                // Code 16 is the only failure reported as disabled monitoring. Any other I/O error
                // reaches the caller unchanged.
                if (vdae.getCode() == 16)
                {
                    throw new MonitoringDisabledException("Device health reporting is disabled.");
                }
                
                throw vdae;
            }
            
            throw ioe;
        }
    }
    
    /**
     * Retrieves health data from the device, and adds to it's history.
     * @param device The device.
     * @param cached Make the call using cached data?
     * @throws IOException Thrown if an I/O error has occurred.
     */
    private void refreshDeviceHealthHistory(Device device, boolean cached) throws IOException
    {
        if (device == null)
        {
            throw new IllegalArgumentException("The device instance cannot be null");
        }
        
        // Only managers implementing VdaDeviceHealthMonitor can supply data. The type of the
        // returned object selects the SCSI or SMART path; any other type is an IOException.
        DeviceManager manager = device.getManager();
                                            
        if (manager instanceof VdaDeviceHealthMonitor)
        {
            VdaDeviceHealthMonitor vdhm = (VdaDeviceHealthMonitor) manager;
            Object healthData = vdhm.getHealthData(device, cached);
            
            if (healthData instanceof ScsiHealthData)
            {
                processScsiHealthData(device, (ScsiHealthData) healthData);
            }
            else if (healthData instanceof SmartData)
            {
                processSmartHealthData(device, (SmartData) healthData);
            }
            else
            {
                throw new IOException("The health data retrieved from the device is unsupported at this time.");
            }        
        }
        else
        {
            throw new IOException("The input device does not support the health feature.");
        }
    }
    
    /**
     * Compares the previous health data with the new health data, and fires an 
     * event to any listeners.  
     * @param device The device that's health data has changed.
     * @param shd The health data.
     */
    private synchronized void processScsiHealthData(Device device, ScsiHealthData shd)
    {
        // A missing history is created here, so data for an untracked device starts a new one. If
        // creation fails, the sample is dropped.
        HealthHistory history = healthMap.get(device);
        
        if (history == null)
        {
            try
            {
                history = new HealthHistoryImpl(device);
                healthMap.put(device, history);
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.WARNING, "Unable to retrieve and subsequently create a history object for device: " + device.getSerialNumber(), ioe);
                return;
            }
        }
        
        ScsiHealthData latest = null;
        DeviceHealthEvent evt = null;

        try
        {
            latest = history.getLatestScsiHealthData();
            
            // If there's nothing in the file, add the item, and fire event, 
            // informing the listener that some data is available.
            if (latest == null)
            {
                // First sample: it is stored with no predecessor and reported as if both counters
                // had risen, so listeners learn that data exists.
                history.add(shd, null);
                
                EnumSet<ScsiHealthChanges.Flags> fudgedChanges = EnumSet.of(ScsiHealthChanges.Flags.INFO_EX_INCREASE, ScsiHealthChanges.Flags.MEDIUM_DEFECT_INCREASE);
                
                evt = new ScsiHealthChangedEvent(HealthManager.this.getInstance(), 
                                                 device, 
                                                 null, 
                                                 shd,
                                                 new ScsiHealthChanges(fudgedChanges));
            }
            else
            {
                // The comparator returns null when neither counter moved. Then nothing is stored
                // and no event fires, so the history holds only changed samples.
                ScsiHealthChanges shc = (ScsiHealthChanges) SCSI_COMPARATOR.differences(latest, shd);
                
                if (shc == null)
                {
                    // We didn't find any difference, so ignore the new data and return.
                    return;
                }
                
                // Add the new SCSI health data to the file
                history.add(shd, null);
                
                // Fire the event with then new health data along with the health
                // changes that occurred.
                evt  = new ScsiHealthChangedEvent(HealthManager.this.getInstance(), 
                                                  device, 
                                                  latest, 
                                                  shd,
                                                  shc);
            }
        }
        catch (IOException ioe)
        {
            LOGGER.log(Level.WARNING, "An error occurred while accessing the health history for device: " + device.getSerialNumber(), ioe);
            return;
        }

        // The event fires only after the record is stored, so a listener asking for the latest
        // sequence number gets this sample. An I/O failure above returns before firing.
        if (evt != null)
        {
            fireDeviceHealthChanged(evt);
        }
    }

    /**
     * Compares the previous health data with the new health data, and fires an 
     * event to any listeners.  
     * @param device The device that's health data has changed.
     * @param sd The health data.
     */
    private synchronized void processSmartHealthData(Device device, SmartData sd)
    {
        // Same rules as the SCSI path: create a missing history, and drop the sample if that
        // fails.
        HealthHistory history = healthMap.get(device);
        
        if (history == null)
        {
            try
            {
                history = new HealthHistoryImpl(device);
                healthMap.put(device, history);
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.WARNING, "Unable to retrieve and subsequently create a history object for device: " + device.getSerialNumber(), ioe);
                return;
            }
        }
        
        SmartData latest = null;
        SmartHealthChangedEvent evt = null;

        try
        {
            latest = history.getLatestSmartData();
            
            // If there's nothing in the file, add the item, and fire event, 
            // informing the listener that some data is available.
            if (latest == null)
            {
                // First SMART sample: every attribute id is reported with all increase flags and
                // RAW_CHANGE, together with the device's own SMART status.
                history.add(null, sd);
                
                // Construct a SmartChanges object using the values already in the SMART response.
                Map<Integer, EnumSet<SmartChanges.Flags>> changes = new TreeMap<Integer, EnumSet<SmartChanges.Flags>>(); 
                
                for (Integer id : sd.getSmartAttrs().keySet())
                {
                    changes.put(id, EnumSet.of(SmartChanges.Flags.VALUE_INCREASE,
                                               SmartChanges.Flags.WORST_INCREASE,
                                               SmartChanges.Flags.THRESHOLD_INCREASE,
                                               SmartChanges.Flags.RAW_CHANGE));
                }
                
                SmartChanges chgs = new SmartChanges(sd.getSmartStatus(), changes);                
                evt = new SmartHealthChangedEvent(HealthManager.this.getInstance(), device, null, sd, chgs);
            }
            else
            {
                // Null means no attribute changed, so the sample is neither stored nor announced.
                SmartChanges sc = (SmartChanges) SMART_COMPARATOR.differences(latest, sd);
                
                if (sc == null)
                {
                    // We didn't find any difference, so ignore the new data and return.
                    return;
                }
                
                // Add the new SMART health data to the file
                history.add(null, sd);
                
                // Fire the event with then new health data along with the health
                // changes that occurred.
                evt  = new SmartHealthChangedEvent(HealthManager.this.getInstance(), 
                                                  device, 
                                                  latest, 
                                                  sd,
                                                  sc);
            }
        }
        catch (IOException ioe)
        {
            LOGGER.log(Level.WARNING, "An error occurred while accessing the health history for device: " + device.getSerialNumber(), ioe);
            return;
        }

        // Fired only after the store, as in the SCSI path.
        if (evt != null)
        {
            fireDeviceHealthChanged(evt);
        }        
    }
    
    /**
     * Returns the device associated with the input serial number.
     * @param serialNumber The serial number of the device.
     * @return the device associated with the serial number, null if not found.
     */
    public Device getDevice(String serialNumber)
    {
        // An empty serial number is rejected like null. The search covers only monitored devices
        // and is linear in their count.
        if (serialNumber == null || "".equals(serialNumber))
        {
            throw new IllegalArgumentException("The serial number cannot be null");
        }
        
        for (Device device : healthMap.keySet())
        {
            if (device.getSerialNumber().equals(serialNumber))
            {
                return device;
            }
        }
        
        return null;
    }
    
    /**
     * Returns whether or not health is supported on the input device.
     * @param device The device we want to check.
     * @return true if health is supported, false otherwise.
     */
    public boolean isHealthSupported(Device device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("The device cannot be null");
        }

        String serial = device.getSerialNumber();
        
        // A device without a serial number is never treated as health-capable.
        if (serial == null || "".equals(serial))
        {
            return false;
        }
        
        // First validate that device supports health reporting.
        if (device.getAttributes().getEnabledFeatures().contains(Device.Feature.HEALTH))
        {
            return true;
        }
        
        return false;
    }    

    /**
     * Checks if the input device supports health and is enabled
     * @param device The device we want to check.
     * @return true if the device supports health, and is enabled, false otherwise.
     */
    public boolean isHealthEnabled(Device device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("The device cannot be null");
        }
                
        // Asks the device's manager, not the device. A manager that is not a
        // VdaDeviceHealthMonitor, or an I/O failure, yields false.
        DeviceManager dm = device.getManager();
        
        if (dm instanceof VdaDeviceHealthMonitor)
        {
            VdaDeviceHealthMonitor vdhm = (VdaDeviceHealthMonitor) dm;
            
            try
            {
                return vdhm.getHealthEnabled();
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.WARNING, "An error occurred contacting the device health monitor", ioe);
                return false;
            }
        }
        
        return false;
    }
    
    @Override
    public void deviceAdded(DeviceEvent de)
    {
        Device device = de.getDevice();
        
        // Events for an already tracked device do nothing. A new device gets a history and a
        // single immediate probe with cached data.
        if (device instanceof BlockDevice && isHealthSupported(device))   
        {
            HealthHistory history = healthMap.get(device);
            
            if (history == null)
            {
                try
                {
                    history = new HealthHistoryImpl(device);
                }
                catch (IOException ioe)
                {
                    LOGGER.log(Level.WARNING, "An error ocurred creating the health history object", ioe);
                    return;
                }

                healthMap.put(device, history);
                
                Set<Device> devices = new HashSet<Device>();
                devices.add(device);
                
                ProbeTask pt = new ProbeTask(Collections.unmodifiableSet(devices), true);
                EXECUTOR.schedule(pt, 0, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void deviceRemoved(DeviceEvent de)
    {
        // Only the map entry is dropped. A later probe that reads this device would create a fresh
        // history.
        healthMap.remove(de.getDevice());
    }

    @Override
    public void deviceStatusChanged(DeviceStatusChangeEvent dsce)
    {
        // Status changes do not affect health monitoring.
        ;
    }
    
    @Override
    public void devicePropertiesChanged(DevicePropertyEvent bdpe)
    {
        // Property changes do not affect health monitoring.
        ;
    }    
    
    /**
     * Runs either over a fixed device set (initial probes, cached reads) or over a manager's
     * current device list (periodic, uncached reads).
     */
    private final class ProbeTask implements Runnable
    {
        private Set<Device> devices;
        private DeviceManager manager;
        private final boolean isInitialProbe;
        
        public ProbeTask(Set<Device> devices, boolean isInitial)
        {
            if (devices == null)
            {
                throw new IllegalArgumentException("The set of devices cannot be null");
            }
            
            this.devices = devices;
            this.manager = null;
            this.isInitialProbe = isInitial;
        }
        
        public ProbeTask(DeviceManager manager)
        {
            if (manager == null)
            {
                throw new IllegalArgumentException("The manager instance cannot be null");
            }
            
            this.devices = null;
            this.manager = manager;
            this.isInitialProbe = false;
        }
        
        @Override
        public void run()
        {
            // See which collection is available
            Set<Device> toProbe = (devices == null ? manager.getDevices() : devices);
            
            for (Device device : toProbe)
            {
                try
                {
                    // Initial probes read cached controller data; periodic probes query the
                    // device.
                    refreshDeviceHealthHistory(device, isInitialProbe);
                }
                catch (VdaException vdae)
                {
                    // Health reporting is disabled, stop probing
                    if (vdae.getCode() == 16)
                    {
                        // Code 16 ends this run and skips the remaining devices. The periodic
                        // schedule keeps running.
                        break;
                    }
                    
                    LOGGER.log(Level.WARNING, "An error occurred probing " + device.getSerialNumber() + " for health data", vdae);
                }
                catch (IOException ioe)
                {
                    // I/O failures are caught per device, so one failing device does not stop the
                    // others. An exception escaping run would cancel all later periodic runs.
                    LOGGER.log(Level.WARNING, "An error occurred probing " + device.getSerialNumber() + " for health data", ioe);
                }
            }
        }
    }    
}
