/*
 * Pairs a device with the event's source for health notifications; the device is set once at
 * construction and never changes.
 */
package com.pelravex.attomgtd.health;

import com.pelravex.vda.Device;

import java.util.EventObject;

/**
 * <p>Event about the health of a device.</p>
 */
public class DeviceHealthEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    public DeviceHealthEvent(Object source, Device device)
    {
        super(source);
        m_device = device;
    }
    
    public Device getDevice()
    {
        return m_device;
    }

    private final Device m_device;
}
