/*
 * Event object that pairs an event source with a Device, which receivers read back through
 * getDevice.
 */
package com.pelravex.management.server.health;

import com.pelravex.vda.Device;

import java.util.EventObject;

public class DeviceHealthEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    public DeviceHealthEvent(Object source, Device device)
    {
        // EventObject throws IllegalArgumentException on a null source, so construction fails
        // before the device is stored.
        super(source);
        m_device = device;
    }
    
    public Device getDevice()
    {
        return m_device;
    }

    private final Device m_device;
}
