/*
 * Lists link transfer rates as constants whose toString returns the stored label, not the constant
 * name.
 */
package com.pelravex.system.device.pci;

public enum PciTransferRate {
  UNKNOWN("Unknown"), _2_5_GTS("2.5 GT/s"), _5_0_GTS("5.0 GT/s");

  private final String string;

  PciTransferRate(final String string) {
    this.string = string;
  }

  public String toString() {
    return string;
  }
}
