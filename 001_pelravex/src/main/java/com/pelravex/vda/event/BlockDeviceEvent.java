package com.pelravex.vda.event;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.DeviceManager;

/**
 * Describes an event regarding a {@link BlockDevice}.
 * @see DeviceEvent
 */
public class BlockDeviceEvent extends DeviceEvent {
  private static final long serialVersionUID = -6532412703612977853L;
  
  
  /** The device referenced by this event. */
  private final BlockDevice device;
  
  /**
   * Creates a new block device event.
   * @param devices the {@link DeviceManager} source.
   * @param device the associated block device.
   */
  public BlockDeviceEvent(DeviceManager devices, BlockDevice device) {
    // The same device goes to the superclass, so both getDevice methods return one object.
    super(devices, device);
    this.device = device;
  }
  
  /**
   * Narrows the return type through the typed field, so callers need no cast.
   */
  @Override
  public BlockDevice getDevice() {
    return device;
  }
  
}
