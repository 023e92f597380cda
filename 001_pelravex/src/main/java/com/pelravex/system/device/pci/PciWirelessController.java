/*
 * Models a device of base class 0x0D; the constructor hands PciDevice a private ClassCode made
 * from the raw class code in the properties, which gives a fixed class label and a label per
 * subclass.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciWirelessController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x0D;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciWirelessController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Wireless Controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // 0x00, 0x01, 0x10 and 0x80 are named; the gap values 0x02 to 0x0F fall to default and show
      // cc in hex.
      switch (subClass) {
        case 0x00:
          return "iRDA compatible controller";
        case 0x01:
          return "Consumer IR controller";
        case 0x10:
          return "RF controller";
        case 0x80:
          return "Other wireless controller";
        default:
          return "Unknown wireless controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
