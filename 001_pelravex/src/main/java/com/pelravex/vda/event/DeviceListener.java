package com.pelravex.vda.event;

import java.util.EventListener;

/**
 * A listener interface for implementing a listener on a {@link DeviceManager}
 * object.
 */
public interface DeviceListener extends EventListener {
  
  /**
   * Invoked when a new device has been discovered.
   * @param bde the event describing the newly discovered device.
   */
  void deviceAdded(DeviceEvent bde);
  
  /**
   * Invoked when an existing device is no longer discovered.
   * @param bde the event describing the device.
   */
  void deviceRemoved(DeviceEvent bde);
  
  /**
   * Invoked when a change in device status has been detected.
   * @param bdsce the event describing the change in {@link Device.Status}.
   */
  void deviceStatusChanged(DeviceStatusChangeEvent bdsce);
  
  /**
   * Invoked when any of a devices attribute values change.
   * @param bdpe the event describing the change in {@link Device.Attributes}.
   * @see Device#getAttributes()
   */
  void devicePropertiesChanged(DevicePropertyEvent bdpe);
  
}
