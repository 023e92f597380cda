/*
 * Models a device of base class 0x11; its public constructor makes a private ClassCode from the
 * raw class code in the properties and passes it to PciDevice, and that ClassCode labels the class
 * and subclass.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSignalProcessingController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x11;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  public PciSignalProcessingController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
    super(parent, handle, new ClassCode(properties.getClassCode()), properties);
  }

  private static class ClassCode extends PciDevice.ClassCode {
    protected ClassCode(final int cc) {
      super(cc);
    }

    /**
     * @hidden
     */
    @Override
    public String getClassDefinition() {
      return "Data Aquisition and Signal Processing Controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Only 0x00 and 0x80 are named; any other subclass returns the default text followed by cc
      // in hex.
      switch (subClass) {
        case 0x00:
          return "DPIO module";
        case 0x80:
          return "Other signal processing controller";
        default:
          return "Unknown signal processing : " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
