package com.pelravex.vda.event;

import java.util.EventListener;

/**
 * Each kind of block device change has its own callback and event type. BlockDeviceAdapter gives
 * empty defaults for all five.
 */
public interface BlockDeviceListener extends EventListener {
  
  /**
   * Invoked when a new block device has been discovered.
   * @param bde the event describing the newly discovered device.
   */
  void deviceAdded(BlockDeviceEvent bde);
  
  /**
   * Invoked when an existing block device is no longer discovered.
   * @param bde the event describing the device.
   */
  void deviceRemoved(BlockDeviceEvent bde);
  
  /**
   * Invoked when a change in usage of a tracked block device has been detected.
   * @param bduce the event describing the change in {@link BlockDevice.Usage}.
   */
  void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce);
  
  /**
   * Invoked when a change in device status has been detected.
   * @param bdsce the event describing the change in {@link Device.Status}.
   */
  void deviceStatusChanged(BlockDeviceStatusChangeEvent bdsce);
  
  /**
   * Invoked when any of a devices attribute values change.
   * @param bdpe the event describing the change in {@link BlockDevice.Attributes}.
   * @see BlockDevice#getAttributes()
   */
  void devicePropertiesChanged(BlockDevicePropertyEvent bdpe);
  
}
