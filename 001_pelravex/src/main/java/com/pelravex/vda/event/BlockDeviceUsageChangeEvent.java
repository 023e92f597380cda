/*
 * Records a block device's previous and current usage. Unlike the status and attribute events,
 * both values come from the caller.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;

/**
 * The BlockDeviceUsageChangeEvent provides information about the previous and
 * current BlockDevice.Usage states.
 */
public class BlockDeviceUsageChangeEvent extends BlockDeviceEvent {
  private static final long serialVersionUID = 7304286792860320823L;
  
  private final BlockDevice.Usage old;
  private final BlockDevice.Usage current;
  
  public BlockDeviceUsageChangeEvent(DeviceManager devices, BlockDevice device,
                                     BlockDevice.Usage previous, BlockDevice.Usage currUsage) {
                                       
    super(devices, device);
    
    old = previous;
    // Taken from the argument, never from the device, so it reflects whatever the caller passes.
    current = currUsage;
  }
  
  public BlockDevice.Usage getOldUsage() {
    return old;
  }
  
  public BlockDevice.Usage getNewUsage() {
    return current;
  }
  
}
