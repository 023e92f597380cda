package com.pelravex.system.device.pci;

public class PciUndefinedClass extends PciDevice {
  public static final int BASE_CLASS_CODE = 0xFF;

  /**
   * @hidden
   */
  @Override
  final int getBaseClassCode() {
    return BASE_CLASS_CODE;
  }

  protected PciUndefinedClass(final Properties properties, final ClassCode classCode, final long handle,
      final String auxiliaryID, final String identifier) {
    super(properties, classCode, handle, auxiliaryID, identifier);

    // This is checked after super runs. The supplied ClassCode must hold the same value as
    // properties, or construction throws.
    if (this.classCode.cc != properties.getClassCode())
      throw new IllegalArgumentException(getClass().getName() + " changed the class code.");
  }
}
