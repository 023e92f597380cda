package com.pelravex.management.server.handlers;

import com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348;
import com.pelravex.management.server.ManagementServer;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A device listener for connection and disconnection events of
 * {@link ExpressSAS_81348} devices, which registers a
 * {@link DriverEventHandler} for each connected device.
 */
public final class SystemEventHandler implements DeviceListener {
   
    /**
     * The predefined device driver manager.
     */
    private static final DeviceDriverManager DEVICE_DRIVER_MANAGER = DeviceDriverManager.getInstance();
   
    /**
     * The mapping from {@link ExpressSAS_81348} instances to their respective
     * {@link DriverEventHandler} instances.
     */
    private final Map<Device, DriverEventHandler> m_deviceToEventHandlerMap;
    
    /**
     * The logger used for logging events.
     */
    private final Logger m_logger;
    
    /**
     * The server using this system event handler.
     */
    private final ManagementServer m_owner;
    
    /**
     * Constructs a new {@link SystemEventHandler} instance.
     */
    public SystemEventHandler (final ManagementServer owner, final Logger logger) {
        m_deviceToEventHandlerMap = new HashMap<Device, DriverEventHandler>();
        m_logger = logger;
        m_owner = owner;
    }
    
    /**
     * (non-JavaDoc)
     * 
     * @see com.pelravex.system.event.DeviceListener#deviceConnected(com.pelravex.system.event.DeviceEvent)
     */
    @Override
    public void deviceConnected(final DeviceEvent deviceEvent) {
        final Device device = deviceEvent.getDevice();        
        // Events for any other device type are ignored, both here and on disconnection.
        if (device instanceof ExpressSAS_81348) {
            // Devices whose name starts with "**" get no handler and no map entry. Disconnection
            // still logs them, because that branch has no such name check.
            if (!device.getName().startsWith("**")) {
                m_logger.fine(ResourceAccessor.RESOURCES.getFormattedMessage(ResourceAccessor.SYSTEM_EVENT_HANDLER__DEVICE_CONNECTED_MESSAGE_KEY, device));                

                final DriverEventHandler driverEventHandler = new DriverEventHandler(this, device, m_logger);
                // HashMap keys use the device's equals and hashCode, so a second connect for an
                // equal device replaces the handler mapped here.
                m_deviceToEventHandlerMap.put(device, driverEventHandler);
                DEVICE_DRIVER_MANAGER.addDriverListener(device, driverEventHandler);
            }
        }
    }
    
    /**
     * (non-JavaDoc)
     * 
     * @see com.pelravex.system.event.DeviceListener#deviceDisconnected(com.pelravex.system.event.DeviceEvent)
     */
    @Override
    public void deviceDisconnected(final DeviceEvent deviceEvent) {
        final Device device = deviceEvent.getDevice();
        if (device instanceof ExpressSAS_81348) {
            m_logger.fine(ResourceAccessor.RESOURCES.getFormattedMessage(ResourceAccessor.SYSTEM_EVENT_HANDLER__DEVICE_DISCONNECTED_MESSAGE_KEY, device));                
            
            // Removing a device that was never mapped, such as one named with "**", leaves the map
            // unchanged.
            final DriverEventHandler driverEventHandler = m_deviceToEventHandlerMap.remove(device);
            if (driverEventHandler != null) {
                DEVICE_DRIVER_MANAGER.removeDriverListener(device, driverEventHandler);
            }
        }
    }
    
    /**
     * Returns the server that owns this system event handler.
     */
    public ManagementServer getOwner () {
        return m_owner;
    }
}
