package com.pelravex.system.device.pci;

import java.io.IOException;

/**
 * This interface represents PciExpress properties support
 */
public interface PciePropertySupport {
  /**
   * @return The PciExpress properties
   * @throws IOException
   */
  PcieProperties getPcieProperties() throws IOException;
}
