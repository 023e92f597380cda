/*
 * Holds a block device's attributes before and after a change. The caller supplies the earlier
 * attributes, but the current ones are read from the device when the event is built.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;

public class BlockDevicePropertyEvent extends BlockDeviceEvent {
  private static final long serialVersionUID = -5319579578528831992L;
  
  protected final BlockDevice.Attributes previous;
  protected final BlockDevice.Attributes current;
  
  public BlockDevicePropertyEvent(DeviceManager devices, BlockDevice device,
                                  BlockDevice.Attributes oldAttributes) {
    super(devices, device);
    previous = oldAttributes;
    // Snapshot taken at construction, so build the event only after the device's attributes are
    // updated.
    current = device.getAttributes();
  }
  
  public BlockDevice.Attributes getPreviousState() {
    return previous;
  }
  
  public BlockDevice.Attributes getNewState() {
    return current;
  }
}
