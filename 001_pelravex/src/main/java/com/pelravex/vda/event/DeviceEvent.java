package com.pelravex.vda.event;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;

import java.util.EventObject;

public class DeviceEvent extends EventObject {
  private static final long serialVersionUID = 4876326005951716033L;
  
  /** The device referenced by this event. */
  private final Device device;
  
  /**
   * Creates a new device event.
   * @param source the {@link DeviceManager} source.
   * @param device the associated device.
   */
  public DeviceEvent(DeviceManager source, Device device) {
    // EventObject rejects a null source with IllegalArgumentException, so a manager is required.
    // The device is not checked.
    super(source);
    this.device = device;
  }
  
  /**
   * Returns the {@link DeviceManager} that issued this event.
   * @return the {@link DeviceManager} that issued this event.
   */
  @Override
  public final DeviceManager getSource() {
    // The cast holds because the constructor only accepts a DeviceManager.
    return (DeviceManager)super.getSource();
  }
  
  /**
   * Returns the device affected by this event.
   * @return the device affected by this event.
   */
  public Device getDevice() {
    return device;
  }
}
