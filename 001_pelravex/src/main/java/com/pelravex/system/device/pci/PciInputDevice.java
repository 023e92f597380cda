/*
 * Models a device of base class 0x09 and gives it readable names: getBaseClassCode reports that
 * fixed value, and the constructor wraps the raw class code from the properties in a private
 * ClassCode whose two methods return a class label and a subclass label.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciInputDevice extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x09;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciInputDevice(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Input device";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      switch (subClass) {
        case 0x00:
          return "Keyboard controller";
        case 0x01:
          return "Digitizer";
        case 0x02:
          return "Mouse controller";
        case 0x03:
          return "Scanner controller";
        case 0x04:
          return "Gameport controller";
        case 0x80:
          return "Other input controller";
        default:
          // Subclasses with no case, 0x05 for instance, land here; the message shows the cc value
          // in hex without leading zeros, not only the subclass.
          return "Unknown input controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
