/*
 * Records a block device's status before and after a change. The old status is passed in; the new
 * one is read from the device.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

/** Describes a change in the status of a block device.
  */
public class BlockDeviceStatusChangeEvent extends BlockDeviceEvent {
  private static final long serialVersionUID = -2536330104637314667L;
  
  private final Device.Status old;
  private final Device.Status current;
  
  public BlockDeviceStatusChangeEvent(DeviceManager devices, BlockDevice device,
                                      Device.Status previous) {
    super(devices, device);
    
    old = previous;
    // Read now, so create the event after the device's status is set, or both values may match.
    current = device.getStatus();
  }
  
  public Device.Status getOldStatus() {
    return old;
  }
  
  public Device.Status getNewStatus() {
    return current;
  }
  
}
