/*
 * Holds a device's attributes before and after a change. The caller passes the old attributes; the
 * new ones are read from the device.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

public class DevicePropertyEvent extends DeviceEvent {
  private static final long serialVersionUID = 4850533442125250004L;
  
  protected final Device.Attributes previous;
  protected final Device.Attributes current;
  
  public DevicePropertyEvent(DeviceManager devices, Device device,
                             Device.Attributes oldAttributes) {
    super(devices, device);
    previous = oldAttributes;
    // Read at construction, so the device must already hold its new attributes.
    current = device.getAttributes();
  }
  
  public Device.Attributes getPreviousState() {
    return previous;
  }
  
  public Device.Attributes getNewState() {
    return current;
  }
}
