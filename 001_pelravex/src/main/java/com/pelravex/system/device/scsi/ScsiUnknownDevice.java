package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * Represents an object on the SCSI bus that does not have a peripheral device type.
 */
public class ScsiUnknownDevice extends ScsiDevice
{
  /** The device type of this class. */
  public static final int DEVICE_TYPE = 0x1F;

  /** Creates a constructor of the appropriate type for this class. */
  protected ScsiUnknownDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties)
  {
    super(parent, handle, properties);
  }

  /** From SystemObject */
  public String getDeviceType()
  {
    return "Unknown SCSI device";
  }
  
  /** From ScsiDevice */
  final int getPeripheralDeviceType()
  {
    // The value is fixed at 0x1F for every instance, so a peripheral device type of 0x1F always
    // maps back to this class.
    return DEVICE_TYPE;
  }
}
