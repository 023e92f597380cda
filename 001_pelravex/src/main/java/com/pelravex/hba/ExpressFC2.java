/*
 * Binds one adapter on a PCI serial bus to native flash and NVRAM calls. The factory's probe
 * scores a candidate device and, on a match, builds the driver. The constructor picks the flash
 * and NVRAM channels once: native-backed inner classes when the controlled device matches and the
 * inherited OS value is Windows or Mac OS X, and error channels carrying a message otherwise.
 * Flash and NVRAM objects are created on demand from those channels, while a remote adapter uses
 * the superclass's NVRAM channel and a DefaultFlash instead. The nested NVRAM class declares which
 * settings are offered and their allowed ranges and choices.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FmapiFlash;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.UnsupportedFieldException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciSerialBusController;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Driver for ATTO ExpressPCI FC2 adapters.
 */
public class ExpressFC2 extends AttoHBADriver {
  /**
   * Narrowed copy of the superclass's controlled device; it is null when that device has another
   * type, and createNvRam relies on that null to refuse.
   */
  private AttoSerialBusController controlledDevice;
  
  private final NvRam.SPI nvramSPI;
  private final AbstractFlash.SPI flashSPI;

  protected ExpressFC2(final DeviceDriver.Properties properties,
                       final long                    handle,
                       final String                  auxiliaryID,
                       final String                  identifier) {
    super(properties, handle, auxiliaryID, identifier);

    // The type test decides everything below: without a matching controlled device, neither native
    // class is built, whatever the OS.
    if (super.controlledDevice instanceof AttoSerialBusController) {
      controlledDevice = (AttoSerialBusController) super.controlledDevice;

      // Only Windows and Mac OS X get native channels; any other OS gets error channels whose
      // message carries its name.
      if (OS.isWindows() ||
          OS.isMacOSX()) {
        flashSPI = new FMAPI_SPI();
        nvramSPI = new NvRam_SPI();
      } else {
        flashSPI = new FlashErrorSPI("This functionality is not supported on " + OS.getName());
        nvramSPI = new NvRamErrorSPI("This functionality is not supported on " + OS.getName());
      }
    } else {
      controlledDevice = null;

      flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
      nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
    }
  }

  /**
   * Delegates NVRAM construction to the controlled device, passing this driver; a null device
   * fails at once with an NvRamException.
   */
  protected NvRam createNvRam() throws  NvRamException{
    if (controlledDevice == null) {
      throw new NvRamException("The adapter does not appear to be an ATTO device");
    }
    return controlledDevice.createNvRam(this);
  }

  /**
   * The SPI built for this adapter's NVRAM, or the host's NVRAM channel for a remote adapter.
   */
  public NvRam.SPI getNvRamSPI() {
    return remote ? super.getNvRamSPI() : nvramSPI;
  }

  protected Flash createFlash(String identifier, final int bios) throws FlashException {
    /*
     * Identifiers ending in ",1b" are passed on with an upper-case 'B'.
     */
    if (identifier.endsWith(",1b")) {
      final StringBuffer idBuffer = new StringBuffer(identifier);

      // Replaces only the last character, so "0,1b" becomes "0,1B"; the test is case-sensitive, so
      // an identifier already ending in ",1B" is left unchanged.
      idBuffer.setCharAt(identifier.length()-1, 'B');
      identifier = idBuffer.toString();
    }
    if (remote) {
      // A remote adapter is flashed through the host's flash channel.
      return new DefaultFlash(this, FlashData.Type.FMAPI, identifier, DefaultFlash.FMAPI_VERSION_0);
    }
    // A local adapter always uses flashSPI, which for an unsupported OS or device is the error
    // channel built with its message; this method makes no separate device check.
    return new FmapiFlash(flashSPI, identifier, 0);
  }

  protected IoctlProvider createHwIoctlProvider() {
    return null;
  }

  /**
   * Builds the address list from the NVRAM's port and node names; an NvRamException is rethrown as
   * an IOException that keeps it as the cause.
   */
  AddressList createDomainAddresses() throws IOException {
      try {
        final FibreNvRam nvram = (FibreNvRam) getNvRam();
        final EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);

        addrs.put(AddressType.PORT_NAME, nvram.getPortName());
        addrs.put(AddressType.NODE_NAME, nvram.getNodeName());
        return new AddressList(addrs);
      } catch (NvRamException ne) {
        IOException ioe = new IOException("The WWNs cannot be accessed");

        ioe.initCause(ne);
        throw ioe;
      }
  }

  /**
   * These are synchronized instance methods, so every native call locks the driver object and no
   * two of them run at once on the same driver.
   */
  private synchronized native boolean ReadFlash(final byte[] flash) throws IOException;
  private synchronized native boolean WriteFlash(final byte[] flash) throws IOException;

  private synchronized native int ReadNvRam(final byte[] nvram) throws IOException;
  private synchronized native boolean WriteNvRam(final byte[] nvram) throws IOException;
  private synchronized native boolean DefaultNvRam(final byte[] nvram) throws IOException;

  /**
   * Gives the NVRAM layer access to this driver's native NVRAM calls.
   */
  protected class NvRam_SPI extends NvRam.SPI {
    public final DeviceDriver getDriver() {
      return ExpressFC2.this;
    }

    protected int ReadNvRam(final byte[] nvram) throws  IOException{
      return ExpressFC2.this.ReadNvRam(nvram);
    }

    protected boolean WriteNvRam(final byte[] nvram) throws  IOException{
      return ExpressFC2.this.WriteNvRam(nvram);
    }

    protected boolean DefaultNvRam(final byte[] nvram) throws IOException {
      return ExpressFC2.this.DefaultNvRam(nvram);
    }
  }

  /**
   * Flash channel for Windows and Mac OS X: reads and writes pass the FlashData's byte array to
   * the synchronized natives, and flash counts as reachable until the driver reports itself dead.
   */
  protected class FMAPI_SPI extends AbstractFlash.SPI {
    public DeviceDriver getDriver() {
      return ExpressFC2.this;
    }

    protected boolean isAccessible() {
      return !ExpressFC2.this.isDead();
    }

    protected boolean ReadFlash(final FlashData flash) throws IOException {
      return ExpressFC2.this.ReadFlash(flash.getFlash());
    }

    protected boolean WriteFlash(final FlashData flash) throws IOException {
      return ExpressFC2.this.WriteFlash(flash.getFlash());
    }

    /**
     * On Mac OS X the version comes from the raw properties, with buildversionnumber tried first
     * and rom-revision used when it is absent. Only a byte array becomes a string, decoded with
     * the default charset and trimmed; any other value, or none, gives null. This class is built
     * only on Windows or Mac OS X, so the InternalError branch is the Windows case.
     */
    protected String GetVersion(){
      if (OS.isMacOSX()) {
        Map rawProperties = controlledDevice.properties.getRawProperties();
        Object value = rawProperties.get("buildversionnumber");

        if (value == null) {
          value = rawProperties.get("rom-revision");
        }

        if (value instanceof byte[]) {
          return new String((byte[]) value).trim();
        }
        return null;
      } else {
        throw new InternalError("This platform uses the BIOS version");
      }
    }
  }

  /**
   * Support flags depend on the inherited os value: BIOS, PCI latency timer and PCI memory write
   * only on Windows; LUN enabling, loop retry and LUNs per target only on Mac OS X; the rest
   * always.
   */
  public static abstract class CommonNvRam extends FibreNvRam {
    /**
     * The getters below return these static arrays as they are, so a caller that writes into one
     * changes the options that every instance reports.
     */
    private static final FibreNvRam.Bios[]                BIOS_SUPPORT          = {FibreNvRam.Bios.DISABLED, FibreNvRam.Bios.ENABLED, FibreNvRam.Bios.SCAN_ONLY};
    private static final FibreNvRam.ConnectionMode[]      CONNECTION_SUPPORT    = {FibreNvRam.ConnectionMode.ARBITRATED_LOOP, FibreNvRam.ConnectionMode.POINT_TO_POINT, FibreNvRam.ConnectionMode.AUTO};
    private static final FibreNvRam.DataRate[]            DATA_RATE_SUPPORT     = {FibreNvRam.DataRate.ONE_GIG, FibreNvRam.DataRate.TWO_GIG, FibreNvRam.DataRate.AUTO};
    private static final FibreNvRam.DeviceDiscovery[]     DEV_DISCOVERY_SUPPORT = {FibreNvRam.DeviceDiscovery.NODE_WWN, FibreNvRam.DeviceDiscovery.PORT_WWN};
    private static final Number[]                         FRAME_SIZE_SUPPORT    = {FibreNvRam.FrameSize._512, FibreNvRam.FrameSize._1024, FibreNvRam.FrameSize._2048};
    private static final FibreNvRam.InterruptCoalesce[]   INT_COALESCE_SUPPORT  = {FibreNvRam.InterruptCoalesce.NONE, FibreNvRam.InterruptCoalesce.MIN, FibreNvRam.InterruptCoalesce.MID, FibreNvRam.InterruptCoalesce.MAX};
    private static final FibreNvRam.PciMemoryWrite[]      PCI_MEM_WRITE_SUPPORT = {FibreNvRam.PciMemoryWrite.DEFAULT, FibreNvRam.PciMemoryWrite.DISABLED};

    protected CommonNvRam(final NvRam.SPI spi) throws NvRamException {
      super(spi);
    }

    public boolean supportsBios() {
      return os.isWindows();
    }

    public boolean supportsConnectionMode() {
      return true;
    }

    public boolean supportsDataRate() {
      return true;
    }

    public boolean supportsDeviceDiscovery() {
      return true;
    }

    public boolean supportsEnableLuns() {
      return os.isMacOSX();
    }

    public boolean supportsHardAddress() {
      return true;
    }

    public boolean supportsInterruptCoalesce() {
      return true;
    }

    public boolean supportsLoopRetryCount() {
      return os.isMacOSX();
    }

    public boolean supportsMaxLunsPerTarg() {
      return os.isMacOSX();
    }

    public boolean supportsNodeName() {
      return true;
    }

    public boolean supportsPciLatencyTimer() {
      return os.isWindows();
    }

    public boolean supportsPciMemoryWrite() {
      return os.isWindows();
    }

    public boolean supportsPortName(){
      return true;
    }

    /**
     * Numeric bounds are fixed: hard address 0 to 125, loop retry 0 to 255, LUNs per target 1 to
     * 255, and PCI latency timer 8 to 248.
     */
    public int getHardAddressMin() {
      return 0;
    }

    public int getHardAddressMax() {
      return 125;
    }

    public int getLoopRetryMin() {
      return 0;
    }

    public int getLoopRetryMax() {
      return 255;
    }

    public int getMaxLunsPerTargMin() {
      return 1;
    }

    public int getMaxLunsPerTargMax() {
      return 255;
    }

    public int getPciLatencyTimerMin() {
      return 8;
    }

    public int getPciLatencyTimerMax() {
      return 248;
    }

    public FibreNvRam.Bios[] getBiosOptions() {
      return BIOS_SUPPORT;
    }

    public FibreNvRam.ConnectionMode[] getConnectionModeOptions() {
      return CONNECTION_SUPPORT;
    }

    public FibreNvRam.DataRate[] getDataRateOptions() {
      return DATA_RATE_SUPPORT;
    }

    public FibreNvRam.DeviceDiscovery[] getDeviceDiscoveryOptions() {
      return DEV_DISCOVERY_SUPPORT;
    }

    public FibreNvRam.InterruptCoalesce[] getInterruptCoalesceOptions(){
      return INT_COALESCE_SUPPORT;
    }

    public Number[] getMaxFrameSizeOptions() {
      return FRAME_SIZE_SUPPORT;
    }

    public FibreNvRam.PciMemoryWrite[] getPciMemoryWriteOptions(){
      return PCI_MEM_WRITE_SUPPORT;
    }

    /**
     * Any stored mode other than loop or point-to-point is reported as AUTO.
     */
    public FibreNvRam.ConnectionMode getConnectionMode() throws UnsupportedFieldException {
      // A null from the base also ends as AUTO, because only the two explicit modes pass through
      // unchanged.
      final FibreNvRam.ConnectionMode mode = super.getConnectionMode();

      if (mode == FibreNvRam.ConnectionMode.ARBITRATED_LOOP || mode
           == FibreNvRam.ConnectionMode.POINT_TO_POINT) {
        return mode;
      }
      return FibreNvRam.ConnectionMode.AUTO;
    }
  }

  /**
   * A factory to create drivers of this type.
   */
  static final class Factory extends DeviceDriver.Factory {
    private static final ExpressFC2.Factory INSTANCE = new ExpressFC2.Factory();

    protected Factory() {}

    public static ExpressFC2.Factory getInstance() {
      return INSTANCE;
    }

    protected Probe probe(final DeviceDriver.Properties driverProps,
                          final long                    handle,
                          final String                  auxiliaryID,
                          final String                  identifier) {
      // The operating system of the host of the device, which may be another than this one.
      final OperatingSystem OS = driverProps.getControlledDevice().getOperatingSystem();
      int score = 0;

      // Scoring starts at 4000 for a PCI serial bus controller. Mac OS X with the expected bundle
      // identifier, or Windows with driver name EpciFc2 in any case, adds 1000; any other OS or
      // name returns null. A vendor name containing the expected text adds 2300, so a full match
      // scores 7300 and one without the vendor text scores 5000.
      if (driverProps.getControlledDevice() instanceof  PciSerialBusController) {
        score += 4000;

        if (OS.isMacOSX()) {
          final Object id = driverProps.getRawProperties().get("CFBundleIdentifier");

          if (("com.ATTO.driver.ATTOExpressPCIFC2").equals(id)) {
            score += 1000;
          } else {
            return null;
          }
        } else if (OS.isWindows()) {
          if ("EpciFc2".equalsIgnoreCase(driverProps.getName())) {
            score += 1000;
          } else {
            return null;
          }
        } else {
            return null;
        }

        {
          final String vendor = driverProps.getVendorName();

          if (vendor != null &&
              vendor.indexOf("ATTO Technology") != -1) {
            score += 2300;
          }
        }
        // The driver is built only after every check passes, so a rejected device never runs the
        // constructor.
        return new Factory.Probe(new ExpressFC2(driverProps,
                                                handle,
                                                auxiliaryID,
                                                identifier),
                                 score);
      }
      return null;
    }
  }
}
