package com.pelravex.system.device.pci;

public class PciPreStandardDevice extends PciDevice {
  public static final int BASE_CLASS_CODE = 0x00;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciPreStandardDevice(final Properties properties, final ClassCode classCode, final long handle,
      final String auxiliaryID, final String identifier) {
    super(properties, classCode, handle, auxiliaryID, identifier);

    // This runs after super, so the supplied ClassCode must carry the same value as properties or
    // construction throws.
    if (this.classCode.cc != properties.getClassCode())
      throw new IllegalArgumentException(getClass().getName() + " changed the class code.");
  }
}
