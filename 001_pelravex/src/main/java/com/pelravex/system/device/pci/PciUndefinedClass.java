/*
 * Models a device of base class 0xFF; like the pre-standard class, it accepts a ClassCode from the
 * caller rather than building its own.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciUndefinedClass extends PciDevice {
  public static final int BASE_CLASS_CODE = 0xFF;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciUndefinedClass(final Device parent, final SystemObject.Handle handle, final ClassCode classCode,
      final Properties properties) {
    super(parent, handle, classCode, properties);

    // Throws if the supplied ClassCode holds a different cc from properties.getClassCode(), after
    // the superclass constructor has already run.
    if (this.classCode.cc != properties.getClassCode())
      throw new IllegalArgumentException(getClass().getName() + " changed the class code.");
  }
}
