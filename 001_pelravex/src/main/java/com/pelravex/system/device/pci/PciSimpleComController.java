/*
 * Models a device of base class 0x07, where the constructor creates a private ClassCode from
 * properties.getClassCode() so that the device reports a communication controller class and a
 * subclass label.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSimpleComController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x07;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciSimpleComController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Simple communication controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Serial 0x00, parallel 0x01 and other 0x80 are named; 0x02, for instance, takes the default
      // with cc in hex.
      switch (subClass) {
        case 0x00:
          return "Serial controller";
        case 0x01:
          return "Parallel port";
        case 0x80:
          return "Other communication device";
        default:
          return "Unknown communication device: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
