/*
 * Models a device of base class 0x04, building a private ClassCode from the raw class code in the
 * properties before the PciDevice constructor runs, so the object carries multimedia labels.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciMultimediaDevice extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x04;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciMultimediaDevice(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Multimedia device";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Video 0x00, audio 0x01 and other 0x80 are named; a subclass such as 0x03 falls to default,
      // which prints cc in hex.
      switch (subClass) {
        case 0x00:
          return "Video device";
        case 0x01:
          return "Audio device";
        case 0x80:
          return "Other multimedia device";
        default:
          return "Unknown multimedia device: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
