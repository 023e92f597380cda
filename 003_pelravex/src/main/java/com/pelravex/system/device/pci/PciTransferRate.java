/*
 * Enumerates PCI transfer rates, each carrying the fixed label that toString returns for display.
 */
package com.pelravex.system.device.pci;

public enum PciTransferRate
{
 UNKNOWN("Unknown"),
 _2_5_GTS("2.5 GT/s"),
 _5_0_GTS("5.0 GT/s"),
 _8_0_GTS("8.0 GT/s");

 private final String string;

 private PciTransferRate(String string)
 {
  this.string = string;
 }

 public String toString()
 {
  return string;
 }
}
