/*
 * Models a device of base class 0x0E; the constructor builds a private ClassCode from the raw code
 * in the properties and hands it to PciDevice, and that ClassCode maps the subclass to a label.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciIntelligentIOController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x0E;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciIntelligentIOController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Intelligent I/O Controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Only subclass 0x00 is named, and with the same text as the class label; every other
      // subclass takes the default branch, which appends cc in hex.
      switch (subClass) {
        case 0x00:
          return "Intelligent I/O Controller";
        default:
          return "Unknown intelligent I/O controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
