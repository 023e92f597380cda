/*
 * Models a device of base class 0x0B; the constructor builds a private ClassCode from the raw
 * class code in the properties and gives it to PciDevice, and that ClassCode names the class and
 * the processor kind.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciProcessorDevice extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x0B;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciProcessorDevice(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Processor device";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // The named subclasses are sparse: 0x00, 0x01, 0x02, 0x10, 0x20 and 0x40. There is no 0x80
      // case, so 0x80 and any gap such as 0x03 reach default.
      switch (subClass) {
        case 0x00:
          return "386 processor";
        case 0x01:
          return "486 processor";
        case 0x02:
          return "Pentium processor";
        case 0x10:
          return "Alpha processor";
        case 0x20:
          return "PowerPC processor";
        case 0x40:
          return "Co-processor";
        default:
          return "Unknown processor device: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
