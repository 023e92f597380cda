/*
 * Models a device of base class 0x02; getBaseClassCode returns that constant and the constructor
 * passes a private ClassCode, made from properties.getClassCode(), up to PciDevice so its labels
 * describe a network controller.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciNetworkController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x02;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciNetworkController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Network controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Subclasses 0x00 to 0x03 and 0x80 have labels; others, for instance 0x07, reach the
      // default, whose message holds the cc value in hex rather than the subclass alone.
      switch (subClass) {
        case 0x00:
          return "Ethernet controller";
        case 0x01:
          return "Token Ring controller";
        case 0x02:
          return "FDDI controller";
        case 0x03:
          return "ATM controller";
        case 0x80:
          return "Other network controller";
        default:
          return "Unknown network controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
