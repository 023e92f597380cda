package com.pelravex.vda.event;

/**
 * No-op assist implementation of a {@link BlockDeviceListener}.  This can be
 * extended by sub-classes to provide an easier way to listen for limited
 * {@link BlockDeviceEvent} event types.
 */
public abstract class BlockDeviceAdapter implements BlockDeviceListener {
  
  /**
   * No-op can only be sub-classed.
   */
  protected BlockDeviceAdapter() {
  }
  
  /**
   * Every callback is empty, so a subclass overrides only the block device events it needs; the
   * rest are silently ignored.
   */
  @Override
  public void deviceAdded(BlockDeviceEvent bde) {
  }
  
  @Override
  public void deviceRemoved(BlockDeviceEvent bde) {
  }
  
  @Override
  public void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce) {
  }
  
  @Override
  public void deviceStatusChanged(BlockDeviceStatusChangeEvent bdsce) {
  }
  
  @Override
  public void devicePropertiesChanged(BlockDevicePropertyEvent bdpe) {
  }
  
}
