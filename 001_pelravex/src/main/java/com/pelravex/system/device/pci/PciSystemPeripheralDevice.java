/*
 * Models a device of base class 0x08; getBaseClassCode returns the constant, and the constructor
 * supplies a private ClassCode, built from the raw code in the properties, whose switch names the
 * peripheral kind.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSystemPeripheralDevice extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x08;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciSystemPeripheralDevice(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Base system peripheral";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Subclasses 0x00 to 0x03 and 0x80 are named; 0x04 or any other unnamed value returns the
      // unknown message carrying cc in hex.
      switch (subClass) {
        case 0x00:
          return "PIC device";
        case 0x01:
          return "DMA controller";
        case 0x02:
          return "System timer";
        case 0x03:
          return "RTC controller";
        case 0x80:
          return "Other system peripheral";
        default:
          return "Unknown system peripheral: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
