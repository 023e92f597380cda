/*
 * Binds a Fibre Channel host adapter driver to native calls for NVRAM, flash and restart, choosing
 * at construction which native path to use. The constructor checks the host OS and the driver
 * version string and picks a pair of SPIs: one using channel-indexed native calls, one using newer
 * calls that take no channel, or error SPIs carrying a message. NVRAM and flash objects built
 * later send their reads and writes through whichever SPI was chosen, and most native methods
 * synchronize on the driver instance. CommonNvRam supplies fixed option lists and numeric ranges
 * for NVRAM subclasses, and Factory scores a candidate device so the driver is created only for
 * matching PCI controllers on Windows or Mac OS X.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.RawFlash;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.device.pci.PciSerialBusController;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The public class that represents a Fibre Channel HBA and provides OS-neutral access to its functions.
 *
 * @see DeviceDriver
 */
public class ExpressFC extends AttoHBADriver
{
    /**
     * Chosen once in the constructor and never replaced: either a native-backed SPI or an error
     * SPI built with a message saying why access is unavailable.
     */
    private final NvRam.SPI nvramSPI;
    private final AbstractFlash.SPI flashSPI;
    /**
     * Channel byte passed to the first-generation native calls; it is set from GetChannelIndex
     * only on the Windows 2.3 path and stays -1 everywhere else.
     */
    private final int index;

    /**
     * Instances are created by the driver {@link Factory}.
     *
     * @param properties the driver properties
     * @param handle the handle of the driver or of the device controlled by the driver
     * @param auxiliaryID the auxiliary ID of the driver, perhaps indicating the channel of a multichannel device or the port of a multiported device
     * @param signature an identifying value not intended to be interpreted
     *
     * @see DeviceDriver
     */
    protected ExpressFC(DeviceDriver.Properties properties, long handle, String auxiliaryID, String signature)
    {
        super(properties, handle, auxiliaryID, signature);

        // Every branch below assigns all three final fields, so a device of another type still
        // gets a usable driver object whose NVRAM and flash SPIs only carry the error message.
        if (this.controlledDevice instanceof AttoHBA) {
            String driverVersion = properties.getVersion();
            int channelIndex = -1;

            if (OS.isWindows()) {
                // The order matters because "2.30" must be caught before the broader "2.3" prefix:
                // "2.30" or "2.15" gives error SPIs, "2.31" takes the channel-index path, and
                // "2.4" or "3.0" falls through to the second-generation SPIs.
                if (driverVersion.startsWith("1.") ||
                    driverVersion.startsWith("2.0") ||
                    driverVersion.startsWith("2.1") ||
                    driverVersion.startsWith("2.2") ||
                    driverVersion.equals("2.30")) {
                    this.nvramSPI = new NvRamErrorSPI("The minimum supported driver version is 2.31");
                    this.flashSPI = new FlashErrorSPI("The minimum supported driver version is 2.31");
                } else if (driverVersion.startsWith("2.3")) {
                    PciDevice device = (PciDevice) this.controlledDevice;
                    try {
                        // The channel index comes from the PCI bus, device and function numbers of
                        // the controlled device; an IOException is printed and swallowed, leaving
                        // -1, which selects the error SPIs below.
                        channelIndex = GetChannelIndex(device.properties.getBusNumber(), device.properties.getDeviceNumber(),
                            device.properties.getFunctionNumber());
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    if (channelIndex != -1) {
                        this.nvramSPI = new NvRam_SPI();
                        this.flashSPI = new Flash_SPI();
                    } else {
                        this.nvramSPI = new NvRamErrorSPI("Unable to determine channel index");
                        this.flashSPI = new FlashErrorSPI("Unable to determine channel index");
                    }
                } else {
                    this.nvramSPI = new NvRam_SPI2();
                    this.flashSPI = new Flash_SPI2();
                }
            } else if (OS.isMacOSX()) {
                // A null version is tested first because calling startsWith on null would throw; a
                // missing version is treated like a current driver.
                if (driverVersion == null) {
                    this.nvramSPI = new NvRam_SPI2();
                    this.flashSPI = new Flash_SPI2();
                } else if (driverVersion.startsWith("1.0")) {
                    this.nvramSPI = new NvRamErrorSPI("The minimum supported driver version is 1.1.0f1");
                    this.flashSPI = new FlashErrorSPI("The minimum supported driver version is 1.1.0f1");
                } else if (driverVersion.startsWith("1.1")) {
                    this.nvramSPI = new NvRam_SPI();
                    this.flashSPI = new Flash_SPI();
                } else {
                    this.nvramSPI = new NvRam_SPI2();
                    this.flashSPI = new Flash_SPI2();
                }
            } else {
                this.nvramSPI = new NvRamErrorSPI("This functionality is not supported on " + OS.getName());
                this.flashSPI = new FlashErrorSPI("This functionality is not supported on " + OS.getName());
            }

            this.index = channelIndex;
        } else {
            this.index = -1;
            this.nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
            this.flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
        }
    }

    /**
     * Restarts the driver. This is supported only on Windows.
     *
     * @return {@code 0} if the native restart call reported success, {@code -1} otherwise
     * @throws DriverException if the OS or this application does not support restarting the driver, or there is another problem
     * @throws SysCallException if there is a known problem with the call
     */
    public int restart() throws DriverException, SysCallException
    {
        // An UnsatisfiedLinkError means the loaded native library has no Restart entry, and it is
        // rewrapped so callers see only DriverException.
        try {
            if (OS.isWindows()) {
                return this.Restart() ? 0 : -1;
            } else {
                throw new DriverException("This functionality is not supported on " + OS.getName());
            }
        } catch (UnsatisfiedLinkError ule) {
            throw new DriverException("This application does not support restarting this driver", ule);
        }
    }

    @Override
    protected final NvRam createNvRam() throws NvRamException
    {
        // NVRAM creation is delegated to the controlled device, passing this driver; the two
        // controller types are handled separately because each declares its own createNvRam.
        if (this.controlledDevice instanceof AttoSerialBusController) {
            AttoSerialBusController device = (AttoSerialBusController) this.controlledDevice;
            return device.createNvRam(this);
        } else if (this.controlledDevice instanceof AttoMassStorageController) {
            AttoMassStorageController device = (AttoMassStorageController) this.controlledDevice;
            return device.createNvRam(this);
        } else {
            throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
        }
    }

    /**
     * The SPI built for this adapter's NVRAM, or the host's NVRAM channel for a remote adapter.
     */
    public NvRam.SPI getNvRamSPI()
    {
        // The inherited remote flag switches to the superclass SPI, so the locally chosen SPI is
        // used only when the adapter is on this host.
        return remote ? super.getNvRamSPI() : nvramSPI;
    }

    @Override
    protected Flash createFlash(String id, int size) throws FlashException
    {
        // Every flash operation goes through the SPI picked in the constructor, so an error SPI
        // there also governs flash access.
        return new RawFlash(this.flashSPI, id, size);
    }

    @Override
    protected IoctlProvider createHwIoctlProvider()
    {
        return null;
    }

    @Override
    /* Package */ AddressList createDomainAddresses() throws IOException
    {
        try {
            // The NVRAM returned by getNvRam is cast to FibreNvRam to read the world wide name,
            // which becomes the only entry, under PORT_NAME, in the address map.
            FibreNvRam nvram = (FibreNvRam) getNvRam();
            EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
            addrs.put(AddressType.PORT_NAME, nvram.getWorldWideName());
            return new AddressList(addrs);
        } catch (NvRamException ne) {
            // The method may throw only IOException, so the NVRAM failure is kept as the cause
            // through initCause.
            IOException ioe = new IOException("The WWNs cannot be accessed");
            ioe.initCause(ne);
            throw ioe;
        }
    }

    /**
     * First-generation NVRAM access: each call passes the driver index narrowed to a byte, so an
     * index of -1 reaches native code as the byte -1.
     */
    protected class NvRam_SPI extends NvRam.SPI
    {
        public final DeviceDriver getDriver()
        {
            return ExpressFC.this;
        }

        protected int ReadNvRam(byte[] nvram) throws IOException
        {
            return ExpressFC.this.ReadNvRam(nvram, (byte) ExpressFC.this.index);
        }

        protected boolean WriteNvRam(byte[] nvram) throws IOException
        {
            return ExpressFC.this.WriteNvRam(nvram, (byte) ExpressFC.this.index);
        }

        protected boolean DefaultNvRam(byte[] nvram) throws IOException
        {
            return ExpressFC.this.DefaultNvRam(nvram, (byte) ExpressFC.this.index);
        }
    }

    /**
     * Second-generation NVRAM access: the native calls take only the buffer and no channel byte.
     */
    protected class NvRam_SPI2 extends NvRam.SPI
    {
        public final DeviceDriver getDriver()
        {
            return ExpressFC.this;
        }

        protected int ReadNvRam(byte[] nvram) throws IOException
        {
            return ExpressFC.this.ReadNvRam2(nvram);
        }

        protected boolean WriteNvRam(byte[] nvram) throws IOException
        {
            return ExpressFC.this.WriteNvRam2(nvram);
        }

        protected boolean DefaultNvRam(byte[] nvram) throws IOException
        {
            return ExpressFC.this.DefaultNvRam2(nvram);
        }
    }

    /**
     * First-generation flash access; the channel byte is the driver index except where Mac OS X
     * needs different handling.
     */
    protected class Flash_SPI extends AbstractFlash.SPI
    {
        public DeviceDriver getDriver()
        {
            return ExpressFC.this;
        }

        protected boolean isAccessible()
        {
            return (! ExpressFC.this.isDead());
        }

        protected boolean ReadFlash(FlashData file) throws IOException
        {
            // Reading flash is refused on Mac OS X before any native call is made.
            if (OS.isMacOSX()) {
                throw new FlashNotSupportedException("Reading flash is not supported on Mac OS X");
            }

            return ExpressFC.this.ReadFlash(file.getFlash(), (byte) ExpressFC.this.index);
        }

        protected boolean WriteFlash(FlashData file) throws IOException
        {
            if (OS.isMacOSX()) {
                // On Mac OS X the byte argument carries the flash file's algorithm value instead
                // of the channel index.
                return ExpressFC.this.WriteFlash(file.getFlash(), (byte) file.getAlgorithm());
            } else {
                return ExpressFC.this.WriteFlash(file.getFlash(), (byte) ExpressFC.this.index);
            }
        }

        protected String GetVersion() throws IOException
        {
            // On Mac OS X the version comes from the device's registry properties rather than from
            // a native call.
            if (OS.isMacOSX()) {
                return ExpressFC.this.getMacFlashVersion();
            } else {
                return ExpressFC.this.GetFlashVersion((byte) ExpressFC.this.index);
            }
        }
    }

    /**
     * Second-generation flash access: -1 is passed where the first-generation SPI passes the
     * channel index.
     */
    protected class Flash_SPI2 extends AbstractFlash.SPI
    {
        public DeviceDriver getDriver()
        {
            return ExpressFC.this;
        }

        protected boolean isAccessible()
        {
            return (! ExpressFC.this.isDead());
        }

        protected boolean ReadFlash(FlashData file) throws IOException
        {
            if (OS.isMacOSX()) {
                throw new FlashNotSupportedException("Reading flash is not supported on Mac OS X");
            }

            return ExpressFC.this.ReadFlash(file.getFlash(), (byte) -1);
        }

        protected boolean WriteFlash(FlashData file) throws IOException
        {
            // The algorithm is narrowed to a byte and then widened to int, so it stays within -128
            // to 127; outside Mac OS X the value is always -1.
            int algorithm = (OS.isMacOSX() ? (byte) file.getAlgorithm() : (byte) -1);
            return ExpressFC.this.WriteFlash2(file.getFlash(), algorithm);
        }

        protected String GetVersion() throws IOException
        {
            if (OS.isMacOSX()) {
                return ExpressFC.this.getMacFlashVersion();
            } else {
                return ExpressFC.this.GetFlashVersion((byte) -1);
            }
        }
    }

    private String getMacFlashVersion()
    {
        // Reads the raw "rom-revision" property; a byte array is decoded with the platform default
        // charset and trimmed, and any other value or a missing key gives null.
        Map m = ((Device) this.controlledDevice).properties.getRawProperties();
        Object o = m.get("rom-revision");
        return ((o instanceof byte[]) ? new String((byte[]) o).trim() : null);
    }

    /**
     * Being synchronized, these calls lock the driver instance, so flash and NVRAM operations on
     * one adapter never overlap; GetChannelIndex alone takes no lock.
     */
    private synchronized native boolean ReadFlash(byte[] file, byte channelIndex) throws IOException;
    private synchronized native boolean WriteFlash(byte[] file, byte channelIndex) throws IOException;
    private synchronized native boolean WriteFlash2(byte[] file, int algorithm) throws IOException;
    private synchronized native String GetFlashVersion(byte channelIndex);
    private native int GetChannelIndex(int bus, int device, int function) throws IOException;

    private synchronized native int ReadNvRam(byte[] nvram, byte channelIndex) throws IOException;
    private synchronized native boolean WriteNvRam(byte[] nvram, byte channelIndex) throws IOException;
    private synchronized native boolean DefaultNvRam(byte[] nvram, byte channelIndex) throws IOException;

    /**
     * Counterparts of the channel-indexed NVRAM calls above, used by NvRam_SPI2.
     */
    private synchronized native int ReadNvRam2(byte[] nvram) throws IOException;
    private synchronized native boolean WriteNvRam2(byte[] nvram) throws IOException;
    private synchronized native boolean DefaultNvRam2(byte[] nvram) throws IOException;

    private synchronized native boolean Restart() throws DriverException, SysCallException;

    /**
     * Abstract NVRAM base whose feature flags and option lists depend only on the host OS, read
     * through the inherited os field, and not on the NVRAM contents.
     */
    public abstract static class CommonNvRam extends FibreNvRam
    {
        /**
         * The option getters return these static arrays themselves, so a change made by one caller
         * would be seen by every instance.
         */
        private static final Bios[] BIOS_SUPPORT
                = {Bios.DISABLED, Bios.ENABLED, Bios.SCAN_ONLY};

        private static final ClassOfService[] COS_SUPPORT
                = {ClassOfService.DISABLED, ClassOfService.CLASS_2_ACK0, ClassOfService.CLASS_2_ACK1};

        private static final ConnectionMode[] CONNECTION_SUPPORT
                = {ConnectionMode.ARBITRATED_LOOP, ConnectionMode.POINT_TO_POINT,
                   ConnectionMode.ARBITRATED_LOOP_PREFERRED, ConnectionMode.POINT_TO_POINT_PREFERRED};

        private static final DeviceDiscovery[] DEV_DISCOVERY_SUPPORT
                = {DeviceDiscovery.NODE_WWN, DeviceDiscovery.PORT_WWN};

        private static final Duplexing[] DUPLEXING_SUPPORT
                = {Duplexing.FULL, Duplexing.HALF};

        private static final EnableLuns[] ENABLE_LUNS_SUPPORT
                = {EnableLuns.YES, EnableLuns.NO};

        private static final Fairness[] FAIRNESS_SUPPORT
                = {Fairness.ENABLED, Fairness.DISABLED};

        private static final Number[] FRAME_SIZE_SUPPORT
                = {FrameSize._512, FrameSize._1024, FrameSize._2048};

        private static final PciMemoryWrite[] PCI_MEM_WRITE_SUPPORT
                = {PciMemoryWrite.DEFAULT, PciMemoryWrite.DISABLED};

        protected CommonNvRam(NvRam.SPI spi) throws NvRamException
        {
            super(spi);
        }

        protected CommonNvRam(AttoHBADriver driver) throws NvRamException
        {
            super(driver);
        }

        // Public methods:

        public boolean supportsBios()
        {
            // BIOS, PCI latency timer and PCI memory write settings are offered only on Windows,
            // while loop retry count and max LUNs per target are offered only on Mac OS X.
            return os.isWindows();
        }

        public boolean supportsClassOfService()
        {
            return true;
        }

        public boolean supportsConnectionMode()
        {
            return true;
        }

        public boolean supportsDeviceDiscovery()
        {
            return true;
        }

        public boolean supportsDuplexing()
        {
            return true;
        }

        public boolean supportsEnableLuns()
        {
            return true;
        }

        public boolean supportsExecutionThrottle()
        {
            return true;
        }

        public boolean supportsFairness()
        {
            return true;
        }

        public boolean supportsHardAddress()
        {
            return true;
        }

        public boolean supportsIOCBAlloc()
        {
            return true;
        }

        public boolean supportsLoopRetryCount()
        {
            return os.isMacOSX();
        }

        public boolean supportsLoopResetDelay()
        {
            return true;
        }

        public boolean supportsMaxFrameSize()
        {
            return true;
        }

        public boolean supportsMaxLunsPerTarg()
        {
            return os.isMacOSX();
        }

        public boolean supportsPciLatencyTimer()
        {
            return os.isWindows();
        }

        public boolean supportsPciMemoryWrite()
        {
            return os.isWindows();
        }

        public boolean supportsWWN()
        {
            return true;
        }

        public Bios[] getBiosOptions()
        {
            return BIOS_SUPPORT;
        }

        public ClassOfService[] getClassOfServiceOptions()
        {
            return COS_SUPPORT;
        }

        public ConnectionMode[] getConnectionModeOptions()
        {
            return CONNECTION_SUPPORT;
        }

        public DeviceDiscovery[] getDeviceDiscoveryOptions()
        {
            return DEV_DISCOVERY_SUPPORT;
        }

        public Duplexing[] getDuplexingOptions()
        {
            return DUPLEXING_SUPPORT;
        }

        public Fairness[] getFairnessOptions()
        {
            return FAIRNESS_SUPPORT;
        }

        public EnableLuns[] getEnableLUNsOptions()
        {
            return ENABLE_LUNS_SUPPORT;
        }

        public Number[] getMaxFrameSizeOptions()
        {
            return FRAME_SIZE_SUPPORT;
        }

        public PciMemoryWrite[] getPciMemoryWriteOptions()
        {
            return PCI_MEM_WRITE_SUPPORT;
        }

        /**
         * Each min/max pair bounds a numeric setting, for example an execution throttle from 0x01
         * to 0xff, that is 1 to 255.
         */
        public int getExecThrottleMin()
        {
            return 0x01;
        }

        public int getExecThrottleMax()
        {
            return 0xff;
        }

        public int getHardAddressMin()
        {
            return 0x00;
        }

        public int getHardAddressMax()
        {
            // The hard address ceiling is 0x7d (125) on Mac OS X and 0x7e (126) elsewhere.
            return (os.isMacOSX() ? 0x7d : 0x7e);
        }

        public int getIOCBAllocationMin()
        {
            return 0x0001;
        }

        public int getIOCBAllocationMax()
        {
            // An IOCB allocation may range from 1 to 0x0200, that is 512.
            return 0x0200;
        }

        public int getLoopResetDelayMin()
        {
            return 0x00;
        }

        public int getLoopResetDelayMax()
        {
            // The loop reset delay ceiling is 255 on Mac OS X but only 15 on other systems.
            return (os.isMacOSX() ? 0xff : 0x0f);
        }

        public int getLoopRetryMin()
        {
            return 0x00;
        }

        public int getLoopRetryMax()
        {
            return 0xff;
        }

        public int getMaxLunsPerTargMin()
        {
            return 0x01;
        }

        public int getMaxLunsPerTargMax()
        {
            return 0xff;
        }

        public int getPciLatencyTimerMin()
        {
            return 0x08;
        }

        public int getPciLatencyTimerMax()
        {
            // The PCI latency timer runs from 8 to 248.
            return 0xf8;
        }
    }

    /**
     * Singleton factory; probe returns null to decline a device, or a Probe pairing a new driver
     * with a score.
     */
    static final class Factory extends DeviceDriver.Factory
    {
        private static final Factory INSTANCE = new Factory();

        // Public methods:

        public static Factory getInstance()
        {
            return INSTANCE;
        }

        // Protected constructors:

        protected Factory()
        {
            super();
        }

        // Protected methods:

        protected Probe probe(DeviceDriver.Properties properties, long handle,
                String auxiliaryID, String signature)
        {
            // The operating system of the host of the device, which may be another than this one.
            final OperatingSystem OS = properties.getControlledDevice().getOperatingSystem();
            // Worked score: a PCI serial bus controller on Windows whose driver name matches
            // scores 4000 + 1000 = 5000, or 7000 if the vendor name also matches; any failed
            // required check returns null at once.
            int score = 0;

            Object device = properties.getControlledDevice();
            // Only PCI mass storage or serial bus controllers are considered; anything else is
            // declined before OS checks.
            if ((device instanceof PciMassStorageController) || (device instanceof PciSerialBusController)) {
                score += 4000;
            } else {
                return null;
            }

            if (OS.isMacOSX()) {
                Object id = properties.getRawProperties().get("CFBundleIdentifier");
                // On Mac OS X the driver's bundle identifier must match exactly, and on Windows
                // the driver name must match ignoring case; other systems are declined.
                if ("com.ATTO.driver.ATTOExpressPCIFC".equals(id)) {
                    score += 1000;
                } else {
                    return null;
                }
            } else if (OS.isWindows()) {
                if ("ExpresFC".equalsIgnoreCase(properties.getName())) {
                    score += 1000;
                } else {
                    return null;
                }
            } else {
                return null;
            }

            String vendor = properties.getVendorName();
            // The vendor match only raises the score and is never required, and a null vendor name
            // simply adds nothing.
            if ((vendor != null) && (vendor.indexOf("ATTO Technology") != -1)) {
                score += 2000;
            }

            // The driver is constructed only after all required checks pass, so declined probes
            // never run the constructor's native calls.
            ExpressFC driver = new ExpressFC(properties, handle, auxiliaryID, signature);
            return new DeviceDriver.Factory.Probe(driver, score);
        }
    }
}
