/*
 * Binds an adapter on a PCI mass storage bus to flash and NVRAM access. The constructor chooses
 * the channels once, from the OS and the inherited USING_SYSFS setting: sysfs-backed providers,
 * native ioctl and NVRAM calls, or error channels carrying a message. createFlash picks FMAPI or
 * scripted flashing from the device ID. Ioctl traffic runs through lock, execute and unlock steps
 * that share the native handle returned by Open. The factory scores candidate devices, and the
 * nested NVRAM class maps the virtual SES setting to and from its stored byte.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FmapiFlash;
import com.pelravex.hba.flash.ScriptedFlash;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciMassStorageController;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * Driver for ATTO Express SAS HBAs based on a PCI device.
 */
public final class ExpressSasHba extends AttoHBADriver {
  /**
   * Null when the controlled device has another type; createNvRam and createFlash both refuse in
   * that case.
   */
  protected final AttoMassStorageController controlledDevice;

  private final NvRam.SPI nvramSPI;
  private final IoctlProvider flashSPI;

  private ExpressSasHba(final DeviceDriver.Properties properties,
                        final long                    handle,
                        final String                  auxiliaryID,
                        final String                  identifier) {
    super(properties, handle, auxiliaryID, identifier);

    if (super.controlledDevice instanceof AttoMassStorageController) {
      controlledDevice = (AttoMassStorageController) super.controlledDevice;

      if (OS.isWindows() ||
          OS.isMacOSX() ||
          OS.isLinux()) {
        // If sysfs is selected but no sysfs handle exists, both channels become error channels
        // instead of reaching the driver.
        if (USING_SYSFS) {
          if (sysfs == null) {
            flashSPI = new FlashErrorSPI("Unable to communicate with the driver");
            nvramSPI = new NvRamErrorSPI("Unable to communicate with the driver");
          } else {
            flashSPI = super.createSysfsFsapiProvider(sysfs);
            // Only working NVRAM channels go through replaceSPI; error channels are stored
            // directly.
            nvramSPI = replaceSPI(new Nvram_Sysfs_SPI(sysfs));
          }
        } else {
          flashSPI = new FlashIoctlProvider();
          nvramSPI = replaceSPI(new NvRam_SPI());
        }
      } else {
        final String msg = "This functionality is not supported on " + OS.getName();

        flashSPI = new FlashErrorSPI(msg);
        nvramSPI = new NvRamErrorSPI(msg);
      }
    } else {
      controlledDevice = null;
      flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
      nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
    }
  }

  @Override
  protected NvRam createNvRam() throws NvRamException {
    if (controlledDevice != null) {
      return controlledDevice.createNvRam(this);
    }
    throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
  }

  /**
   * The SPI built for this adapter's NVRAM, or the host's NVRAM channel for a remote adapter.
   */
  public NvRam.SPI getNvRamSPI() {
    return remote ? super.getNvRamSPI() : nvramSPI;
  }

  @Override
  protected Flash createFlash(final String identifier, final int bios) throws FlashException {
    // The null check comes before the remote test, so even a remote adapter needs a matching
    // controlled device.
    if (controlledDevice == null) {
      throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device",
                                           null);
    }
    // Device ID 0x56 selects FMAPI flashing and any other ID selects scripted flashing, both
    // remotely and locally; for example, a local adapter with ID 0x50 gets a ScriptedFlash over
    // flashSPI.
    if (remote) {
      // A remote adapter is flashed through the host's flash channel.
      return new DefaultFlash(this, controlledDevice.properties.getDeviceID() == 0x56
          ? FlashData.Type.FMAPI : FlashData.Type.SCRIPT, identifier);
    } else if (controlledDevice.properties.getDeviceID() == 0x56) {
      return new FmapiFlash(flashSPI, identifier);
    } else {
      return new ScriptedFlash(flashSPI, identifier);
    }
  }

  @Override
  AddressList createDomainAddresses() throws IOException {
    try {
      SasNvRam nvram = (SasNvRam) getNvRam();
      EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);

      addrs.put(AddressType.SAS_ADDRESS, nvram.getSasAddress());
      return new AddressList(addrs);
    } catch (NvRamException ne) {
      IOException ioe = new IOException("The SAS address cannot be accessed");

      ioe.initCause(ne);
      throw ioe;
    }
  }

  /**
   * The synchronized natives lock the driver object, so NVRAM calls and Open never overlap on one
   * driver; Close and ExecuteFlashCmd take no such lock.
   */
  private synchronized native int ReadNvRam(byte[] nvram) throws IOException;

  private synchronized native boolean WriteNvRam(byte[] nvram) throws IOException;

  private synchronized native boolean DefaultNvRam(byte[] nvram) throws IOException;

  private synchronized native long Open(int size) throws IOException;

  private native void Close(long lock);

  /**
   * Executes a flash command.
   */
  private native int ExecuteFlashCmd(long lock, byte[] data, int code) throws IOException;

  /**
   * Gives the NVRAM layer access to this driver's native NVRAM calls.
   */
  protected class NvRam_SPI extends NvRam.SPI {
    public final DeviceDriver getDriver() {
      return ExpressSasHba.this;
    }

    protected int ReadNvRam(final byte[] nvram) throws IOException {
      return ExpressSasHba.this.ReadNvRam(nvram);
    }

    protected boolean WriteNvRam(final byte[] nvram) throws IOException {
      return ExpressSasHba.this.WriteNvRam(nvram);
    }

    protected boolean DefaultNvRam(final byte[] nvram) throws IOException {
      return ExpressSasHba.this.DefaultNvRam(nvram);
    }
  }

  /**
   * Runs the ioctl lifecycle on a native handle: lockImpl opens it, executeImpl uses it and
   * unlockImpl closes it.
   */
  private abstract class DefaultIoctlProvider extends AbstractIoctlProvider {
    @Override
    protected Object lockImpl(final int access) throws IOException {
      // The access value is passed as Open's int argument. A zero handle means the open failed and
      // becomes an IOException; a non-zero handle is boxed so the other steps can unbox it.
      final long lock = ExpressSasHba.this.Open(access);

      if (lock == 0) {
        throw new IOException("The device driver could not be opened");
      }
      return new Long(lock);
    }

    @Override
    protected void unlockImpl(final Object lock) {
      // The lock must be the Long returned by lockImpl; any other object fails the cast.
      ExpressSasHba.this.Close(((Long) lock).longValue());
    }

    @Override
    protected void executeImpl(final Object cookie, final HwIoctl ioctl) throws IOException {
      // Unboxes the handle and passes the array behind the ioctl's bytes to the subclass's
      // long-handle step.
      executeImpl(((Long) cookie).longValue(), ioctl.getBytes().array());
    }

    abstract void executeImpl(long lock, byte[] data) throws IOException;

    public boolean isAccessible() {
      return !ExpressSasHba.this.isDead();
    }
  }

  private final class FlashIoctlProvider extends DefaultIoctlProvider {
    private Class type;

    @Override
    protected void executeImpl(final Object cookie, final HwIoctl ioctl) throws IOException {
      // The flash type must be recorded before the super call, because the long-handle step below
      // reads this field to choose the command code.
      type = AttoHBADriver.getFlashType(ioctl);
      super.executeImpl(cookie, ioctl);
    }

    @Override
    void executeImpl(final long lock, final byte[] data) throws IOException {
      ExpressSasHba.this.ExecuteFlashCmd(lock, data, AttoHBADriver.getFlashCode(type));
    }

    @Override
    protected void exceptionThrown(final Throwable thrown) throws IOException {
      // Always throws. An UnsatisfiedLinkError, raised when a native method cannot be linked,
      // becomes a FlashNotSupportedException; any other failure becomes a FlashException carrying
      // the throwable's text. Both keep the original as the cause.
      if (thrown instanceof UnsatisfiedLinkError) {
        throw new FlashNotSupportedException("Flash access is not supported", thrown);
      } else {
        throw new FlashException(thrown.toString(), thrown);
      }
    }
  }

  public static class CommonNvRam extends SasNvRam {
    /**
     * Both constructors pass 256 to the SAS NVRAM base; one works through an SPI and the other
     * through a driver.
     */
    protected CommonNvRam(final NvRam.SPI spi) throws NvRamException {
      super(spi, 256);
    }

    protected CommonNvRam(final AttoHBADriver driver) throws NvRamException {
      super(driver, 256);
    }

    public boolean supportsBootDriver() {
      return true;
    }

    public boolean supportsHeartbeatEnabled() {
      return true;
    }

    public boolean supportsNcqEnabled() {
      return true;
    }

    public boolean supportsDevWaitTime() {
      return true;
    }

    public boolean supportsDevWaitCount() {
      return true;
    }

    public boolean supportsSpinupDelay() {
      return true;
    }

    @Override
    public BootDriver[] getBootDriverOptions() {
      // Each call builds a new array, so a caller may change it without affecting later calls.
      return new BootDriver[]{BootDriver.DISABLED, BootDriver.ENABLED, BootDriver.SCAN_ONLY};
    }

    public Set<VirtualSesMode> getVirtualSesModeOptions() {
      return EnumSet.of(VirtualSesMode.DISABLED, VirtualSesMode.I2C, VirtualSesMode.SGPIO);
    }

    @Override
    protected final byte getVirtualSesMode(final VirtualSesMode mode) throws InvalidDataException {
      // Stores DISABLED as 0, I2C as 1 and SGPIO as 2, the inverse of the read mapping below. A
      // constant not listed reaches the exception, and a null mode throws NullPointerException at
      // the switch.
      switch (mode) {
        case DISABLED:
          return 0;
        case I2C:
          return 1;
        case SGPIO:
          return 2;
      }
      throw new InvalidDataException("Unrecognized virtual SES mode setting: " + mode);
    }

    /**
     * Unknown stored values are reported as DISABLED.
     */
    @Override
    protected final VirtualSesMode getVirtualSesMode(final byte mode) {
      // A stored 7 or -1 falls to the default, so writing the result back stores 0 rather than the
      // original byte.
      switch (mode) {
        case 0:
          return VirtualSesMode.DISABLED;
        case 1:
          return VirtualSesMode.I2C;
        case 2:
          return VirtualSesMode.SGPIO;
        default:
          return VirtualSesMode.DISABLED;
      }
    }
  }

  /**
   * A factory to create drivers of this type.
   */
  protected static final class Factory extends DeviceDriver.Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory getInstance() {
      return INSTANCE;
    }

    @Override
    protected Probe probe(final DeviceDriver.Properties properties,
                          final long handle,
                          final String auxiliaryID,
                          final String identifier) {
      // The operating system of the host of the device, which may be another than this one.
      final OperatingSystem OS = properties.getControlledDevice().getOperatingSystem();
      final String name = properties.getName();
      int score = 0;

      if (properties.getControlledDevice() instanceof PciMassStorageController) {
        // Scoring starts at 4000 for a PCI mass storage controller. Mac OS X with one of three
        // bundle identifiers, or Windows or Linux with driver name ESasHBA, ESas2HBA or ESas3HBA
        // in any case, adds 1000; any other OS or name returns null. Matching vendor text adds
        // 2300, so Linux with name esas2hba and the vendor text scores 7300.
        score += 4000;

        if (OS.isMacOSX()) {
          final Object id = properties.getRawProperties().get("CFBundleIdentifier");

          if (("com.ATTO.driver.ATTOExpressSASHBA").equals(id) ||
              ("com.ATTO.driver.ATTOExpressSASHBA2").equals(id) ||
              ("com.ATTO.driver.ATTOExpressSASHBA3").equals(id)) {
            score += 1000;
          } else {
            return null;
          }
        } else if (OS.isWindows()) {
          if ("ESasHBA".equalsIgnoreCase(name) ||
              "ESas2HBA".equalsIgnoreCase(name) ||
              "ESas3HBA".equalsIgnoreCase(name)) {
            score += 1000;
          } else {
            return null;
          }
        } else if (OS.isLinux()) {
          if ("ESasHBA".equalsIgnoreCase(name) ||
              "ESas2HBA".equalsIgnoreCase(name) ||
              "ESas3HBA".equalsIgnoreCase(name)) {
            score += 1000;
          } else {
            return null;
          }
        } else {
          return null;
        }

        {
          final String vendor = properties.getVendorName();

          if (vendor != null &&
              vendor.indexOf("ATTO Technology") != -1) {
            score += 2300;
          }
        }
        return new Factory.Probe(new ExpressSasHba(properties,
                                                   handle,
                                                   auxiliaryID,
                                                   identifier),
                                 score);
      }
      return null;
    }
  }
}
