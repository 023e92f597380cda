/*
 * Wires a RAID event handler to each device driver that loads. On load, the event's driver is cast
 * to ExpressSasRaid, and a LoggerRaidEventHandler is built with this object as its parent. The
 * handler is stored under that driver and registered with the driver's RaidManager for partition,
 * RAID group and RAID member events, and then the manager is probed. On unload, the driver's map
 * entry is dropped. The device, logger and owner are fixed at construction.
 */
package com.pelravex.management.server.handlers;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.system.device.Device;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.RaidManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for handling driver events, such as probing devices for RAID changes.
 *
 */
public class DriverEventHandler implements DeviceDriverListener {

    //==
    //== Instance Data
    //==

    private final Device m_device;
    /**
     * Holds one RAID handler per loaded driver, keyed by the driver's equals/hashCode, so a second
     * load of an equal driver replaces the stored handler.
     */
    private final Map<ExpressSasRaid, RaidEventHandler> m_driverToEventHandlerMap;
    private final Logger m_logger;
    private final SystemEventHandler m_owner;    

    //==
    //== Constructors
    //==
    public DriverEventHandler(SystemEventHandler owner, Device device, Logger logger) {
        super();
        this.m_driverToEventHandlerMap = new HashMap<ExpressSasRaid, RaidEventHandler>();
        this.m_device = device;
        this.m_logger = logger;
        this.m_owner = owner;
    }

    //==
    //== Public Interface Methods
    //==
    @Override
    public void driverLoaded(DeviceDriverEvent deviceDriverEvent) {
        //The event is expected to come from an ExpressSasRaid device driver.
        ExpressSasRaid driver = (ExpressSasRaid) deviceDriverEvent.getDriver();
        m_logger.fine(ResourceAccessor.RESOURCES
                .getFormattedMessage("DRIVER_EVENT_HANDLER__DRIVER_LOADED_MESSAGE_KEY", driver));
        // Only IOException is caught. A failure while building, registering or probing is logged
        // at WARNING instead of escaping the load event.
        try {
            //Create a RAID event handler and attach to the RAID manager for this driver.
            RaidEventHandler raidEventHandler = new LoggerRaidEventHandler(this, driver, m_logger);
            // The handler is mapped before any registration, so it stays in the map even if a
            // later step throws.
            m_driverToEventHandlerMap.put(driver, raidEventHandler);
            RaidManager raidManager = driver.getRaidManager();
            raidManager.addPartitionListener(raidEventHandler);
            raidManager.addRaidGroupListener(raidEventHandler);
            raidManager.addRaidMemberListener(raidEventHandler);
            // Probing runs last, once all three listener kinds are attached to the manager.
            raidManager.probe();
        } catch (IOException exception) {
            m_logger.log(
                    Level.WARNING,
                    ResourceAccessor.RESOURCES.getFormattedMessage(
                            "DRIVER_EVENT_HANDLER__RAID_MANAGER_FAILED_MESSAGE_KEY", exception));
        }
    }

    @Override
    public void driverUnloaded(DeviceDriverEvent deviceDriverEvent) {    	
        ExpressSasRaid driver = (ExpressSasRaid) deviceDriverEvent.getDriver();
        m_logger.fine(ResourceAccessor.RESOURCES
                .getFormattedMessage("DRIVER_EVENT_HANDLER__DRIVER_UNLOADED_MESSAGE_KEY", driver));           
        // Removing a driver that was never mapped leaves the map unchanged.
        m_driverToEventHandlerMap.remove(driver);      
    }

    /**
     * @return the device
     */
    public Device getDevice() {
        return m_device;
    }
    
    /**
     * @return the associated SystemEventHandler instance
     */
    public SystemEventHandler getOwner() {
    	return m_owner;    	
    }

}
