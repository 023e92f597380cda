/*
 * Records a device's status before and after a change. The old status is passed in; the new one is
 * read from the device.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

public class DeviceStatusChangeEvent extends DeviceEvent {
  private static final long serialVersionUID = -7247834427636695561L;
  
  private final Device.Status old;
  private final Device.Status current;
  
  public DeviceStatusChangeEvent(DeviceManager devices, Device device,
                                 Device.Status previous) {
    super(devices, device);
    
    old = previous;
    current = device.getStatus();
  }
  
  public Device.Status getOldStatus() {
    return old;
  }
  
  public Device.Status getNewStatus() {
    return current;
  }
  
}
