/*
 * Models a device of base class 0x01. A private ClassCode built in the constructor from
 * properties.getClassCode() supplies a fixed class label and maps the subclass to a storage
 * controller kind, while getBaseClassCode returns the constant.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciMassStorageController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x01;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciMassStorageController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Mass storage controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      // Subclasses 0x00 through 0x07 each have their own label and 0x80 is the catch-all the table
      // itself names; anything else, such as 0x08, goes to default.
      switch (subClass) {
        case 0x00:
          return "SCSI bus controller";
        case 0x01:
          return "IDE controller";
        case 0x02:
          return "Floppy disk controller";
        case 0x03:
          return "IPI bus controller";
        case 0x04:
          return "RAID controller";
        case 0x05:
          return "ATA controller";
        case 0x06:
          return "SATA controller";
        case 0x07:
          return "SAS controller";
        case 0x80:
          return "Other mass storage controller";
        default:
          // The default text includes the cc value in hex rather than only the subclass.
          return "Unknown mass storage controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
