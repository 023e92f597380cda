/*
 * Models a device of base class 0x00 that, unlike most classes here, takes its ClassCode from the
 * caller instead of building one, then checks it.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciPreStandardDevice extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x00;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciPreStandardDevice(final Device parent, final SystemObject.Handle handle, final ClassCode classCode,
      final Properties properties) {
    super(parent, handle, classCode, properties);

    // Rejects a ClassCode whose cc differs from the raw code in the properties; the check runs
    // only after the PciDevice constructor has finished.
    if (this.classCode.cc != properties.getClassCode())
      throw new IllegalArgumentException(getClass().getName() + " changed the class code.");
  }
}
