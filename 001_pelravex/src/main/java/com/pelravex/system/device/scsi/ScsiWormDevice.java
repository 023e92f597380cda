package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * Represents a device (scsi object) with a peripheral device type of 4 (write-once device).
 */
public class ScsiWormDevice extends ScsiStorage
{
  /** The device type of this class. */
  public static final int DEVICE_TYPE = 0x4;
  
  /** Creates a constructor of the appropriate type for this class. */
  protected ScsiWormDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties)
  {
    super(parent, handle, properties);
  }

  /** From SystemObject */
  public String getDeviceType()
  {
    return "Write-once device";
  }
  
  /** From ScsiDevice */
  final int getPeripheralDeviceType()
  {
    // The value is fixed at 0x4 for every instance, so a peripheral device type of 4 always maps
    // back to this class.
    return DEVICE_TYPE;
  }
}
