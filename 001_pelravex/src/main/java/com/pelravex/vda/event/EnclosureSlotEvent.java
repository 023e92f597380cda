/*
 * Pairs an enclosure slot with the enclosable device involved. A DeviceManager issues this event.
 * Neither value is checked for null.
 */
package com.pelravex.vda.event;

import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;

import java.util.EventObject;

public class EnclosureSlotEvent extends EventObject {
  private static final long serialVersionUID = 8025365065246932587L;
  
  private final EnclosureDevice.Slot slot;
  private final EnclosableDevice device;
  
  public EnclosureSlotEvent(DeviceManager source, EnclosureDevice.Slot slot,
                            EnclosableDevice device) {
    // getSource is not overridden here, so callers get an Object and must cast to DeviceManager.
    super(source);
    this.slot = slot;
    this.device = device;
  }
  
  public EnclosureDevice.Slot getSlot() {
    return slot;
  }
  
  public EnclosableDevice getDevice() {
    return device;
  }
  
}
