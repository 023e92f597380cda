/*
 * Hooks ExpressSasRaid drivers into the SNMP agent and health monitoring as they load and unload,
 * and keeps track of which controlled devices can sound a buzzer. On load, the unit is added to
 * SNMP and an EventHandler is built and stored for the driver. Any buzzer device is recorded under
 * that handler's logger name, the device manager is registered with the health manager, and the
 * raid manager probes. Unload undoes these steps in roughly the same order. Buzzer queries take a
 * logger name, and VDA logger names are first rewritten into the handler's naming so both forms
 * hit the same map keys.
 */
package com.pelravex.attomgtd.raid;

import com.pelravex.attomgtd.health.HealthManager;
import com.pelravex.attomgtd.logging.AttoLogManager;
import com.pelravex.attomgtd.snmp.AttoSnmpAgent;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class RaidSystemMonitor implements DeviceDriverListener
{
    /**
     * Logs under ManagementServer's class name, so these messages go to that logger rather than to
     * one named for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());

    private static final AttoSnmpAgent SNMP_AGENT = AttoSnmpAgent.getInstance();
    private static final HealthManager HEALTH_MANAGER = HealthManager.getInstance();

    /**
     * Keyed by driver so driverUnloaded can find and drop the handler that driverLoaded created;
     * the synchronized wrapper makes each single put or remove atomic.
     */
    private final Map<DeviceDriver, EventHandler> eventHandlers = Collections.synchronizedMap(new HashMap<DeviceDriver, EventHandler>());

    // Buzzer-capable devices keyed by their event handler's logger name
    private final Map<String, BuzzerSupport> buzzerDevices = Collections.synchronizedMap(new HashMap<String, BuzzerSupport>());

    /***********************************************
     * DeviceDriverListener Interface methods
     ***********************************************/

    @Override
    public void driverLoaded(DeviceDriverEvent e)
    {
        DeviceDriver devDriver = e.getDriver();

        if (devDriver instanceof ExpressSasRaid)
        {
            ExpressSasRaid esasRaid = (ExpressSasRaid) devDriver;

            LOGGER.fine(String.format("Driver: %s loaded.", devDriver.toString()));

            try
            {
                SNMP_AGENT.addUnit(esasRaid);
                EventHandler evtHandler = new EventHandler(esasRaid);
                
                eventHandlers.put(devDriver, evtHandler);
                
                Device device = esasRaid.getControlledDevice();
                
                if (device instanceof BuzzerSupport)
                {
                    // The key is the handler's logger name, which is the form activateBuzzer and
                    // willProduceBeep look up after rewriting any VDA name.
                    buzzerDevices.put(evtHandler.getLoggerName(), (BuzzerSupport) device);
                }

                RaidManager raidManager = esasRaid.getRaidManager();
                DeviceManager dm = raidManager.getDeviceManager();

                // The health manager first receives the devices already known and then listens for
                // changes; the probe comes last, after both of these steps are in place.
                HEALTH_MANAGER.registerDevices(dm);
                dm.addDeviceListener(HEALTH_MANAGER);

                raidManager.probe(); // Detect existing Raid sets and VD's
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.SEVERE, "An error occurred initializing the Raid System Monitor", ioe);
            }
        }
    }

    @Override
    public void driverUnloaded(DeviceDriverEvent e)
    {
        DeviceDriver devDriver = e.getDriver();

        if (devDriver instanceof ExpressSasRaid)
        {
            ExpressSasRaid esasRaid = (ExpressSasRaid) devDriver;

            LOGGER.fine(String.format("Driver: %s unloaded.", esasRaid.toString()));

            try
            {
                // A driver whose load failed before its handler was stored has no entry here.
                EventHandler evtHandler = eventHandlers.remove(devDriver);
                if (evtHandler != null)
                {
                    buzzerDevices.remove(evtHandler.getLoggerName());
                }

                // Runs even when no handler was found, so the SNMP unit and health registration
                // are still removed.
                SNMP_AGENT.removeUnit(esasRaid);

                DeviceManager dm = esasRaid.getRaidManager().getDeviceManager();

                HEALTH_MANAGER.unRegisterDevices(dm);
                dm.removeDeviceListener(HEALTH_MANAGER);
            }
            catch (IOException ioe)
            {
                LOGGER.log(Level.SEVERE, "An error occurred notifying the daemon of the driver unloaded event", ioe);
            }
        }
    }

    /**
     * Activates the buzzer of the device registered under the logger name for the given duration.
     * 
     * @return true if a buzzer was activated
     */
    public boolean activateBuzzer(String loggerName, long duration)
    {
        LogManager lm = LogManager.getLogManager();
        
        if (lm instanceof AttoLogManager)
        {
            if (AttoLogManager.LoggerType.VDA.isLoggerType(loggerName))
            {
                // A VDA logger name, e.g. "com.pelravex.hba.ExpressSasRaid.<sas>.vda", maps to the
                // handler's logger name for the same controller, the management server's name plus
                // ".<sas>". A VDA name without '.' makes substring throw.
                int pos = loggerName.lastIndexOf(".");
                // Worked example: for "x.ab.vda", pos is 4, lastIndexOf(".", 3) is 1, and
                // substring(1, 4) gives ".ab", which is appended to the management server's class
                // name.
                loggerName = ManagementServer.class.getName() + loggerName.substring(loggerName.lastIndexOf(".", pos - 1), pos);
            }

            BuzzerSupport bs = buzzerDevices.get(loggerName);

            if (bs != null)
            {
                try
                {
                    Buzzer buzzer = bs.getBuzzer();
                    // The duration is narrowed to int, so values beyond the int range wrap; for
                    // example, 2^32 + 5 becomes 5.
                    buzzer.activate((int) duration);
                    
                    return true;
                }
                catch (SensorUnavailableException sue)
                {
                    LOGGER.log(Level.WARNING, "An error occurred activating the buzzer.", sue);
                    return false;
                }
            }
        }
        
        // Reached when the log manager is not an AttoLogManager or when no buzzer device is
        // registered under the name.
        return false;
    }

    /**
     * Returns the logger names of all devices with buzzer support.
     */
    public Set<String> getBuzzerDrivers()
    {
        // The view is backed by the map, so later loads and unloads show up in it.
        return Collections.unmodifiableSet(buzzerDevices.keySet());
    }

    /**
     * Returns true if a buzzer device is registered under the logger name.
     */
    public boolean willProduceBeep(String loggerName)
    {
        // Unlike activateBuzzer, this rewrite runs without checking whether the log manager is an
        // AttoLogManager.
        if (AttoLogManager.LoggerType.VDA.isLoggerType(loggerName))
        {
            int pos = loggerName.lastIndexOf(".");
            loggerName = ManagementServer.class.getName() + loggerName.substring(loggerName.lastIndexOf(".", pos - 1), pos);
        }

        boolean result = false;

        // Iterating a synchronizedMap's key set requires holding the map's own lock, which this
        // block takes. The linear scan answers the same question as a containsKey lookup.
        synchronized (buzzerDevices)
        {
            for (String buzzerDevice : buzzerDevices.keySet())
            {
                if (buzzerDevice.equals(loggerName))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
