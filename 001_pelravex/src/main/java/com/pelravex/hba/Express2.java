/*
 * Decides, per adapter, how NVRAM, flash and bus-rescan requests reach the driver. The constructor
 * maps the device class, host operating system and driver version to either working channels or
 * error channels carrying a message. The working channels are native calls, or sysfs-backed SPIs
 * on Linux. rescanBus, getNvRamSPI, createNvRam and createFlash then act on those choices, and a
 * remote adapter is sent to the host's NVRAM and flash paths instead. CommonNvRam fixes the option
 * sets for a U320NvRam subclass, and Factory scores a driver's properties to decide whether this
 * driver is built and offered.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FmapiFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.U320NvRam;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciMassStorageController;

import java.io.IOException;
import java.util.Map;

public class Express2
    extends AttoHBADriver
{
    /**
     * Narrowed copy of the inherited controlled device, or null when it is not an
     * AttoMassStorageController; createNvRam and FMAPI_SPI.GetVersion read it.
     */
    private AttoMassStorageController controlledDevice;

    /**
     * Every constructor branch assigns all three channels, each to either a working SPI or an
     * error SPI holding the reason, so none is left null.
     */
    private final NvRam.SPI nvramSPI;
    private final AbstractFlash.SPI flashSPI;
    private final CommandSPI rescanSPI;

    protected Express2(final DeviceDriver.Properties properties,
                       final long handle,
                       final String auxiliaryID,
                       final String identifier)
    {
        super(properties, handle, auxiliaryID, identifier);

        if (super.controlledDevice instanceof AttoMassStorageController) {
            this.controlledDevice = (AttoMassStorageController)super.controlledDevice;

            String version = properties.getVersion();

            if (OS.isMacOSX()) {
                // Mac OS X trace: "1.4" gets errors on all three channels, and "2.0.1" or "3.0.9"
                // get working NVRAM and flash but no rescan. "3.6.0" gets a working rescan but
                // errors for NVRAM and flash. "3.1.0" or a null version get all three working.
                if ((version != null) && version.startsWith("1.")) {
                    this.nvramSPI = new NvRamErrorSPI(
                        "The minimum supported driver version is 2.0.1");
                    this.flashSPI = new FlashErrorSPI(
                        "The minimum supported driver version is 2.0.1");
                    this.rescanSPI = new CommandErrorSPI(
                        "The minimum supported driver version is 3.1.0");
                } else {
                    if ((version != null) && (version.startsWith("2.") ||
                                              version.startsWith("3.0"))) {
                        this.rescanSPI = new CommandErrorSPI(
                            "The minimum supported driver version is 3.1.0");
                    } else {
                        this.rescanSPI = new CommandSPI() {
                               @Override
                               protected int Invoke(int flags)
                                       throws DriverException,
                                              SysCallException {
                                   return Express2.this.RescanBus(flags);
                               }};
                    }
                    // Only the exact string "3.6.0" is rejected, so "3.6.1" or "3.6" still get
                    // working NVRAM and flash channels.
                    if ((version != null) && version.equals("3.6.0")) {
                        String msg = " access is not supported with this driver version";
                        this.nvramSPI = new NvRamErrorSPI("NvRam" + msg);
                        this.flashSPI = new FlashErrorSPI("Flash" + msg);
                    } else {
                        this.nvramSPI = new NvRam_SPI();
                        this.flashSPI = new FMAPI_SPI();
                    }
                }
            } else if (OS.isWindows()) {
                // Exact match only: "1.00" is refused, while "1.01", "1.02" and a null version get
                // the native channels. Rescan is unavailable on Windows whatever the version.
                if ((version != null) && version.equals("1.00")) {
                    this.nvramSPI = new NvRamErrorSPI(
                        "The minimum supported driver version is 1.02");
                    this.flashSPI = new FlashErrorSPI(
                        "The minimum supported driver version is 1.02");
                } else {
                    this.nvramSPI = new NvRam_SPI();
                    this.flashSPI = new FMAPI_SPI();
                }
                this.rescanSPI = new CommandErrorSPI(
                    "This functionality is not supported on "
                    + AttoHBADriver.OS.getName());
            } else if (OS.isLinux()) {
                // Linux refuses both "1.00" and "1.01". Calling equals on the literal keeps a null
                // version from throwing and sends it to the working branch.
                if (("1.00".equals(version) || "1.01".equals(version))) {
                    this.nvramSPI = new NvRamErrorSPI(
                        "The minimum supported driver version is 1.02");
                    this.flashSPI = new FlashErrorSPI(
                        "The minimum supported driver version is 1.02");
                } else {
                    // When the sysfs route is selected but no sysfs handle is present, both
                    // channels report a communication error rather than falling back to the native
                    // calls.
                    if (USING_SYSFS) {
                        if (sysfs == null) {
                            this.flashSPI = new FlashErrorSPI(
                                "Unable to communicate with the driver");
                            this.nvramSPI = new NvRamErrorSPI(
                                "Unable to communicate with the driver");
                        } else {
                            this.flashSPI = new Flash_Sysfs_SPI(sysfs);
                            this.nvramSPI = new Nvram_Sysfs_SPI(sysfs);
                        }
                    } else {
                        this.flashSPI = new FMAPI_SPI();
                        this.nvramSPI = new NvRam_SPI();
                    }
                }
                this.rescanSPI = new CommandErrorSPI(
                    "This functionality is not supported on "
                    + AttoHBADriver.OS.getName());
            } else {
                String msg = "This functionality is not supported on "
                    + AttoHBADriver.OS.getName();

                this.nvramSPI = new NvRamErrorSPI(msg);
                this.flashSPI = new FlashErrorSPI(msg);
                this.rescanSPI = new CommandErrorSPI(msg);
            }
        } else {
            this.controlledDevice = null;

            String msg = "The adapter does not appear to be an ATTO device";
            this.nvramSPI = new NvRamErrorSPI(msg);
            this.flashSPI = new FlashErrorSPI(msg);
            this.rescanSPI = new CommandErrorSPI(msg);
        }
    }

    /**
     * Only a matching device on a Mac OS X host, with a version outside 1.x, 2.x and 3.0 (null
     * included), reaches the native rescan; every other combination gets the error channel's
     * response.
     */
    public int rescanBus(final int flags)
            throws DriverException, SysCallException {
        return this.rescanSPI.invoke(flags);
    }

    @Override
    protected final NvRam createNvRam()
            throws NvRamException {
        // Tested before the device check, so a 3.6.0 driver reports the version message even when
        // the device is not an AttoMassStorageController.
        if ("3.6.0".equals(this.getVersion())) {
            throw new NvRamException(
                "NvRam access is not supported with this driver version");
        }
        if (this.controlledDevice == null) {
            throw new NvRamException(
                "The adapter does not appear to be an ATTO device");
        }
        // The controller builds the NVRAM object from this driver; the null test above keeps this
        // line from dereferencing null.
        return this.controlledDevice.createNvRam(this);
    }

    /**
     * The SPI built for this adapter's NVRAM, or the host's NVRAM channel for a remote adapter.
     */
    public NvRam.SPI getNvRamSPI() {
        return remote ? super.getNvRamSPI() : nvramSPI;
    }

    @Override
    protected Flash createFlash(final String name, final int width)
            throws FlashException {
        // Needed here because the remote branches below build a DefaultFlash from this driver and
        // never touch flashSPI, which is where the constructor records the 3.6.0 refusal for local
        // adapters.
        if ("3.6.0".equals(this.getVersion())) {
            throw new FlashException(
                "Flash access is not supported with this driver version");
        }

        String version = this.getVersion();

        // Windows drivers with a "1." or "2." version get FmapiFlash with 0 as the third argument.
        // A null version, or any other OS, uses the two-argument form. The OS is the host's.
        if (getOperatingSystem().isWindows() &&
            (version != null) &&
            (version.startsWith("1.") ||
             version.startsWith("2."))) {
            // Example: on Windows with version "2.3.0", a local adapter gets FmapiFlash(flashSPI,
            // name, 0), and a remote one gets DefaultFlash tagged FMAPI_VERSION_0, so both keep
            // the version-0 handling.
            if (remote) {
                return new DefaultFlash(this, FlashData.Type.FMAPI, name, DefaultFlash.FMAPI_VERSION_0);
            }
            return new FmapiFlash(this.flashSPI, name, 0);
        } else if (remote) {
            // A remote adapter is flashed through the host's flash channel.
            return new DefaultFlash(this, FlashData.Type.FMAPI, name);
        } else {
            // Local adapters such as Mac OS X with "3.1.0" or Windows with "3.x" land here, and
            // flashSPI is whatever channel the constructor chose, possibly an error SPI.
            return new FmapiFlash(this.flashSPI, name);
        }
    }

    @Override
    protected IoctlProvider createHwIoctlProvider() {
        // No hardware ioctl provider for this controller
        return null;
    }

    /**
     * Being synchronized instance methods, these native calls all lock this driver, so rescans,
     * flash and NVRAM operations on one adapter never overlap.
     */
    private synchronized native int RescanBus(int flags)
            throws DriverException, SysCallException;
    private synchronized native boolean ReadFlash(byte[] flash)
            throws IOException;
    private synchronized native boolean WriteFlash(byte[] flash)
            throws IOException;
    private synchronized native int ReadNvRam(byte[] nvram)
            throws IOException;
    private synchronized native boolean WriteNvRam(byte[] nvram)
            throws IOException;
    private synchronized native boolean DefaultNvRam(byte[] nvram)
            throws IOException;

    /**
     * Lets the NVRAM layer reach this driver's native NVRAM calls; each method hands its buffer
     * straight through and returns the native result.
     */
    protected class NvRam_SPI
           extends NvRam.SPI
    {
        public final DeviceDriver getDriver() {
            return Express2.this;
        }
        protected int ReadNvRam(byte[] nvram) throws IOException {
            return Express2.this.ReadNvRam(nvram);
        }
        protected boolean WriteNvRam(byte[] nvram)
                throws IOException {
            return Express2.this.WriteNvRam(nvram);
        }
        protected boolean DefaultNvRam(byte[] nvram)
                throws IOException {
            return Express2.this.DefaultNvRam(nvram);
        }
    }

    /**
     * The constructor builds this flash channel on Mac OS X, on Windows and on Linux without
     * sysfs, but GetVersion below works only on Mac OS X.
     */
    protected class FMAPI_SPI
           extends AbstractFlash.SPI
    {
        public DeviceDriver getDriver() {
            return Express2.this;
        }
        /**
         * Access is refused once the driver reports itself dead, before any native call is
         * attempted.
         */
        protected boolean isAccessible() {
            return !Express2.this.isDead();
        }
        protected boolean ReadFlash(FlashData flash)
                throws IOException {
            // Only the raw image bytes cross to native code; the native read and write take no
            // algorithm argument.
            return Express2.this.ReadFlash(flash.getFlash());
        }
        protected boolean WriteFlash(FlashData flash)
                throws IOException {
            return Express2.this.WriteFlash(flash.getFlash());
        }
        @SuppressWarnings("unchecked")
        protected String GetVersion() {
            // On any other host, reaching this method is treated as an internal error rather than
            // returning a value.
            if (!OS.isMacOSX()) {
                throw new InternalError("This platform uses the BIOS version");
            }
            Map m = Express2.this.controlledDevice.properties
                .getRawProperties();

            // buildversionnumber is preferred, and rom-revision is tried only when that key is
            // absent. A present value that is not a byte array therefore yields null without the
            // fallback.
            Object o = m.get("buildversionnumber");
            if (o == null) {
                o = m.get("rom-revision");
            }
            // The bytes are decoded with the platform default charset and trimmed of surrounding
            // spaces and control padding such as trailing zero bytes.
            return (o instanceof byte[])
                ? new String((byte[])o).trim()
                : null;
        }
    }

    /**
     * This class contains the common code for manipulating the
     * non-volatile ram (NVRAM) on ATTO ExpressPCI U320 HBAs.
     **/
    public static abstract class CommonNvRam
           extends U320NvRam
    {
        /** all of the options for the selection timeout **/
        private static final int[] SELECTION_TO_OPTIONS = {
            1, 2, 4, 8, 16, 32, 64, 128, 250, 500, 1000,
        };
        /**
         * These option arrays are static and shared; every option getter except getBiosOptions
         * returns the same instance on each call.
         */
        private static final MinSEPeriod[] MIN_SE_OPTIONS =
                new MinSEPeriod[] {
            MinSEPeriod._40, MinSEPeriod._20, MinSEPeriod._10,
        };
        private static final SyncRate[] SYNC_RATE_OPTIONS =
                new SyncRate[] {
            SyncRate._320_DTIU, SyncRate._160_DTIU,
            SyncRate._160_DT, SyncRate._80_DT, SyncRate._53_2_DT,
            SyncRate._40_DT, SyncRate._20_DT, SyncRate._10_DT,
            SyncRate._80_ST, SyncRate._53_2_ST, SyncRate._40_ST,
            SyncRate._20_ST, SyncRate._10_ST
        };
        private static final LunRange[] LUN_RANGE_OPTIONS =
                new LunRange[] {
            LunRange.DISABLED, LunRange.ZERO, LunRange.ZERO_TO_7,
            LunRange.ZERO_TO_63,
        };
        private static final Termination[] TERMINATION_OPTIONS =
                new Termination[] {
            Termination.AUTO, Termination.HIGH,
        };

        /**
         * Constructs a new <code>CommonNvRam</code> that uses the specified
         * SPI.
         **/
        protected CommonNvRam(final SPI spi)
                throws NvRamException {
            super(spi);
        }

        public boolean supportsControllerID() {
            return true;
        }
        public boolean supportsBios() {
            return true;
        }
        public boolean supportsMinSEPeriod() {
            return true;
        }
        public boolean supportsQuickArbSupport() {
            return true;
        }
        public boolean supportsResetDelay() {
            return true;
        }
        public boolean supportsSelectionTimeout() {
            return true;
        }
        public boolean supportsTermination() {
            return true;
        }

        public boolean supportsDisconnect(final int target) {
            return true;
        }
        public boolean supportsLunRange(final int target) {
            return true;
        }
        public boolean supportsSync(final int target) {
            return true;
        }
        public boolean supportsSyncOffset(final int target) {
            return true;
        }
        public boolean supportsTaggedCmds(final int target) {
            return true;
        }
        public boolean supportsSyncRate(final int target) {
            return true;
        }
        public boolean supportsWideTransfers(final int target) {
            return true;
        }

        protected int getControllerIDMin() {
            return 0;
        }
        protected int getControllerIDMax() {
            // Controller IDs run from 0 to 15 inclusive.
            return 15;
        }

        protected int getSyncOffsetMin(final int target) {
            return 0;
        }
        /**
         * Offsets run from 0 to 127 inclusive for every target, and the target argument does not
         * change the range.
         */
        protected int getSyncOffsetMax(final int target) {
            return 127;
        }

        public ScsiNvRam.Bios[] getBiosOptions() {
             // Unlike the other option getters, this builds a fresh three-element array on each
             // call.
             return new ScsiNvRam.Bios[] {
                 ScsiNvRam.Bios.DISABLED, ScsiNvRam.Bios.ENABLED,
                 ScsiNvRam.Bios.SCAN_ONLY,
             };
        }
        public int[] getSelectionTimeoutOptions() {
            return SELECTION_TO_OPTIONS;
        }
        public ScsiNvRam.MinSEPeriod[] getMinSEPeriodOptions() {
             return MIN_SE_OPTIONS;
        }
        public ScsiNvRam.SyncRate[] getSyncRateOptions() {
            return SYNC_RATE_OPTIONS;
        }
        public ScsiNvRam.LunRange[] getLunRangeOptions() {
             return LUN_RANGE_OPTIONS;
        }
        public ScsiNvRam.Termination[] getTerminationOptions() {
             return TERMINATION_OPTIONS;
        }
    }

    static final class Factory
           extends DeviceDriver.Factory
    {
        /**
         * Created eagerly when the class initialises, and getInstance always returns this same
         * object.
         */
        static private final Express2.Factory INSTANCE = new Factory();
        protected Factory() { super(); }
        static public Express2.Factory getInstance()
                { return INSTANCE; }
        protected Probe probe(
                DeviceDriver.Properties driverProps,
                long handle, String auxiliaryID, String identifier) {
            // The operating system of the host of the device, which may be another than this one.
            final OperatingSystem OS = driverProps.getControlledDevice().getOperatingSystem();
            // Score example: a Mac OS X host with either accepted bundle identifier and a matching
            // vendor gives 4000 + 1000 + 2000 + 300 = 7300, whatever the version. Windows with
            // "1.00" gives 7000, and with "1.02" or a null version 7300. Linux tops out at 7000,
            // since the bonus covers only Mac OS X and Windows.
            int score = 0;

            if (driverProps.getControlledDevice()
                instanceof PciMassStorageController) {
                score += 4000;

                if (OS.isMacOSX()) {
                    Object id = driverProps.getRawProperties()
                        .get("CFBundleIdentifier");

                    // Two bundle identifiers are accepted; any other value, including a missing
                    // one, rejects the device outright.
                    if (!"com.ATTO.driver.ATTOExpressPCI4".equals(id) &&
                        !"com.ATTO.driver.ATTOExpressPCIUl4".equals(id)) {
                        return null;
                    }
                    score += 1000; // Driver name is intuitive
                } else if (OS.isWindows() || OS.isLinux()) {
                    // Windows and Linux share one case-insensitive name test, so "express2" and
                    // "EXPRESS2" both pass.
                    if (!"Express2".equalsIgnoreCase(driverProps.getName())) {
                        return null;
                    }
                    score += 1000; // Driver name is intuitive
                } else {
                    return null;
                }
                String vendor = driverProps.getVendorName();

                // A null or non-matching vendor only forfeits these points, and the driver is
                // still offered with a score of 5000.
                if ((vendor != null) &&
                    (vendor.indexOf("ATTO Technology") != -1)) {
                    // At least the vendor id looks right
                    score += 2000;

                    // But give a bonus on Mac, or on Windows if the
                    // revision is not the old driver revision.
                    String version = driverProps.getVersion();
                    if (OS.isMacOSX() || (OS.isWindows()
                                          && !"1.00".equals(version))) {
                        score += 300; // And a bonus for the good driver
                    }
                }
                // The constructor applies its own AttoMassStorageController check, so a PCI
                // controller of another class still yields a driver whose channels all report
                // errors.
                Express2 driver = new Express2(
                    driverProps, handle, auxiliaryID, identifier);
                return new Probe(driver, score);
            }
            // Controllers that are not PCI mass-storage controllers are not offered this driver at
            // all.
            return null;
        }
    }
}
