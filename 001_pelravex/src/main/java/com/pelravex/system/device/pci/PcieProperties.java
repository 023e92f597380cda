package com.pelravex.system.device.pci;

/**
 * The PcieProperties class represents the curent and maximum link settings for a PciExpressDevice
 */
public final class PcieProperties {
  private final int maxLink;
  private final int curLink;

  private final PciTransferRate maxTransfer;
  private final PciTransferRate curTransfer;

  /**
   * Arguments come current first, then maximum, the reverse of the field order. Values are stored
   * unchecked, so current may exceed maximum and rates may be null.
   */
  public PcieProperties(final int curLink, final int maxLink, final PciTransferRate curTransfer,
      final PciTransferRate maxTransfer) {
    this.curLink = curLink;
    this.maxLink = maxLink;

    this.curTransfer = curTransfer;
    this.maxTransfer = maxTransfer;
  }

  /**
   * @return The maximum link width supported
   */
  public int getMaxLinkWidth() {
    return maxLink;
  }

  /**
   * @return The current link width
   */
  public int getCurLinkWidth() {
    return curLink;
  }

  /**
   * @return The maximum transfer rate supported
   */
  public PciTransferRate getMaxTransferRate() {
    return maxTransfer;
  }

  /**
   * @return The current transfer rate
   */
  public PciTransferRate getCurTransferRate() {
    return curTransfer;
  }
}
