/*
 * Models a device of base class 0x05; its constructor wraps the raw class code from the properties
 * in a private ClassCode that labels the class and, through a switch on the subclass, the kind of
 * memory controller.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciMemoryController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x05;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciMemoryController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Memory controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Only subclasses 0x00, 0x01 and 0x80 are named; for example 0x02 returns the unknown
      // message followed by cc in hex.
      switch (subClass) {
        case 0x00:
          return "RAM controller";
        case 0x01:
          return "FLASH controller";
        case 0x80:
          return "Other memory controller";
        default:
          return "Unknown memory controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
