package com.pelravex.vda.event;

/**
 * No-op assist implementation of a {@link DeviceListener}.  This can be
 * extended by sub-classes to provide an easier way to listen for limited
 * {@link DeviceEvent} event types.
 */
public abstract class DeviceAdapter implements DeviceListener {
  
  /**
   * No-op can only be sub-classed.
   */
  protected DeviceAdapter() {
  }
  
  /**
   * Empty bodies let subclasses override only the callbacks they need; unhandled events are
   * ignored.
   */
  @Override
  public void deviceAdded(DeviceEvent bde) {
  }
  
  @Override
  public void deviceRemoved(DeviceEvent bde) {
  }
  
  @Override
  public void deviceStatusChanged(DeviceStatusChangeEvent bdsce) {
  }
  
  @Override
  public void devicePropertiesChanged(DevicePropertyEvent bdpe) {
  }
  
}
