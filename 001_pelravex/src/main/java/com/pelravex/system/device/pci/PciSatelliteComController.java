/*
 * Models a device of base class 0x0F; a private ClassCode, created in the constructor from
 * properties.getClassCode(), returns a fixed class label and a label per subclass.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSatelliteComController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x0F;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciSatelliteComController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Satellite Communication Controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Numbering starts at 0x01 and there is no 0x00 or 0x80 case, so both of those, like any
      // subclass above 0x04, return the unknown message with cc in hex.
      switch (subClass) {
        case 0x01:
          return "TV satellite communication controller";
        case 0x02:
          return "Audio satellite communication controller";
        case 0x03:
          return "Voice satellite communication controller";
        case 0x04:
          return "Data satellite communication controller";
        default:
          return "Unknown satellite communication controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
