/*
 * Models a device of base class 0x0C. The constructor wraps the raw class code from the properties
 * in a private ClassCode; its getDeviceType switches on the subclass and, for subclasses 0x00,
 * 0x03 and 0x07, switches again on the interface value held in iface, so one subclass can yield
 * several labels.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciSerialBusController extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x0C;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciSerialBusController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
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
      return "Serial bus controller";
    }

    /**
     * @hidden
     */
    public String getDeviceType() {
      switch (subClass) {
        case 0x00: // FireWire
          // Every branch of this inner switch returns, including its default, so control never
          // falls through into the 0x01 case below.
          switch (iface) {
            case 0x00:
              return "FireWire (IEEE 1394) Controller";
            case 0x10:
              return "FireWire (IEEE 1394) OpenHCI Controller";
            default:
              return "Unknown FireWire controller: " + "0x" + Integer.toHexString(cc);
          }
        case 0x01: // ACCESS bus
          return "ACCESS bus";
        case 0x02: // SSA
          return "SSA";
        case 0x03: // USB
          // iface values 0x00, 0x10 and 0x80 are named; 0x20, for example, returns the unknown USB
          // message with cc in hex.
          switch (iface) {
            case 0x00:
              return "USB Universal Host Controller";
            case 0x10:
              return "USB Open Host Controller";
            case 0x80:
              return "USB Controller";
            default:
              return "Unknown USB controller: " + "0x" + Integer.toHexString(cc);
          }
        case 0x04:
          return "Fibre Channel Controller";
        case 0x05:
          return "SMBus (System Management Bus)";
        case 0x06:
          return "InfiniBand Controller";
        case 0x07: // IPMI
          // Unlike the other inner switches, the named values here are consecutive, 0x00 to 0x02;
          // any other iface returns from the inner default.
          switch (iface) {
            case 0x00:
              return "IPMI SMIC Interface";
            case 0x01:
              return "IPMI Kybd Controller Style Interface";
            case 0x02:
              return "IPMI Block Transfer Interface";
            default:
              return "Unknown IMPI interface: " + "0x" + Integer.toHexString(cc);
          }
        case 0x08:
          return "SERCOS Interface";
        case 0x09:
          return "CANbus";
        default:
          // Reached for any subclass outside 0x00 to 0x09; iface is not consulted on this path.
          return "Unknown serial bus controller: " + "0x" + Integer.toHexString(cc);
      }
    }
  }
}
