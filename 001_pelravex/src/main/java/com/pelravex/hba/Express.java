/*
 * Routes one adapter's NVRAM, flash and bus-rescan requests to native calls on this driver. The
 * constructor picks, once, either a working inner SPI or an error SPI that carries a reason for
 * each channel. The choice depends on whether the controlled device is an
 * AttoMassStorageController, on the host operating system and on the driver version. The public
 * entry points then forward to whatever was chosen. CommonNvRam fixes the option sets offered by a
 * SymbiosNvRam subclass, and Factory scores a driver's properties to decide whether this driver is
 * built and offered.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.RawFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciMassStorageController;

import java.io.IOException;
import java.util.Map;

public class Express
    extends AttoHBADriver
{
    /**
     * Narrowed copy of the inherited controlled device, or null when that device is not an
     * AttoMassStorageController; createNvRam reads it, and Flash_SPI.GetVersion relies on it being
     * non-null.
     */
    private final AttoMassStorageController controlledDevice;

    /**
     * Every constructor branch assigns all three channels, each to either a working SPI or an
     * error SPI holding the reason, so none is left null afterwards.
     */
    private final NvRam.SPI nvramSPI;
    private final AbstractFlash.SPI flashSPI;
    private final CommandSPI rescanSPI;

    protected Express(final DeviceDriver.Properties properties,
                      final long handle,
                      final String auxiliaryID,
                      final String identifier)
    {
        super(properties, handle, auxiliaryID, identifier);

        // Every capability hinges on this check: a device of any other class gets error SPIs for
        // all three channels and a null controlledDevice.
        if (super.controlledDevice instanceof AttoMassStorageController) {
            this.controlledDevice = (AttoMassStorageController)super.controlledDevice;
            String v = properties.getVersion();

            // Only a Mac OS X host gets working flash and NVRAM channels; on any other host all
            // three channels report that the functionality is unsupported and name the OS.
            if (OS.isMacOSX()) {
                this.flashSPI = new Flash_SPI();
                this.nvramSPI = new NvRam_SPI();
                // Bus rescan needs driver version 3.1.0 or later
                if ((v != null) && (v.startsWith("1.") ||
                                    v.startsWith("2.") ||
                                    v.startsWith("3.0"))) {
                    // Example: "3.0.2" starts with "3.0" and gets this error channel, while
                    // "3.1.0" or "4.2" fall through to the native rescan. A null version also gets
                    // the working channel, because the null test fails first.
                    this.rescanSPI = new CommandErrorSPI(
                        "The minimum supported driver version is 3.1.0");
                } else {
                    // Forwards the flags unchanged to the native RescanBus of this driver
                    // instance.
                    this.rescanSPI = new CommandSPI() {
                           protected int Invoke(int flags)
                                   throws DriverException,
                                          SysCallException {
                               return Express.this.RescanBus(flags);
                           }};
                }
            } else {
                String msg = "This functionality is not supported on "
                    + com.pelravex.hba.AttoHBADriver.OS.getName();

                this.flashSPI = new FlashErrorSPI(msg);
                this.nvramSPI = new NvRamErrorSPI(msg);
                this.rescanSPI = new CommandErrorSPI(msg);
            }
        } else {
            this.controlledDevice = null;

            String msg = "The adapter does not appear to be an ATTO device";
            this.flashSPI = new FlashErrorSPI(msg);
            this.nvramSPI = new NvRamErrorSPI(msg);
            this.rescanSPI = new CommandErrorSPI(msg);
        }
    }

    /**
     * Uses whichever rescan channel the constructor chose, so callers on an unsupported host, an
     * old driver or a non-matching device get that channel's error instead of a native call.
     */
    public int rescanBus(final int flags)
            throws DriverException, SysCallException {
        return this.rescanSPI.invoke(flags);
    }

    @Override
    protected final NvRam createNvRam()
            throws NvRamException {
        // Repeats the constructor's device check because the controller itself builds the NVRAM
        // object from this driver; without the check the call below would dereference null.
        if (this.controlledDevice == null) {
            throw new NvRamException(
                "The adapter does not appear to be an ATTO device");
        }
        return this.controlledDevice.createNvRam(this);
    }

    /**
     * The SPI built for this adapter's NVRAM, or the host's NVRAM channel for a remote adapter.
     */
    public NvRam.SPI getNvRamSPI() {
        return remote ? super.getNvRamSPI() : nvramSPI;
    }

    @Override
    protected Flash createFlash(final String id, final int featureSet)
            throws FlashException {
        // Every flash object wraps the single flashSPI chosen in the constructor, so on a non-Mac
        // host or a non-matching device it works through an error SPI; id and featureSet pass
        // through untouched.
        return new RawFlash(this.flashSPI, id, featureSet);
    }

    @Override
    protected IoctlProvider createHwIoctlProvider() {
        // No hardware ioctl provider for this controller
        return null;
    }

    /**
     * Being synchronized instance methods, these native calls all lock this driver, so NVRAM
     * access, flash writes and rescans on one adapter never run concurrently.
     */
    private synchronized native int ReadNvRam(byte[] nvram)
            throws IOException;
    private synchronized native boolean WriteNvRam(byte[] nvram)
            throws IOException;
    private synchronized native boolean DefaultNvRam(byte[] nvram)
            throws IOException;
    private synchronized native boolean WriteFlash(byte[] flash,
                                                   int algorithm)
            throws IOException;
    private synchronized native int RescanBus(int flags)
            throws DriverException, SysCallException;

    /**
     * Lets the NVRAM layer reach this driver's native NVRAM calls; each method hands its buffer
     * straight through and returns the native result.
     */
    protected class NvRam_SPI
           extends NvRam.SPI
    {
        public final DeviceDriver getDriver() {
            return Express.this;
        }
        protected int ReadNvRam(byte[] nvram) throws IOException {
            return Express.this.ReadNvRam(nvram);
        }
        protected boolean WriteNvRam(byte[] nvram)
                throws IOException {
            return Express.this.WriteNvRam(nvram);
        }
        protected boolean DefaultNvRam(byte[] nvram)
                throws IOException {
            return Express.this.DefaultNvRam(nvram);
        }
    }

    protected class Flash_SPI
           extends AbstractFlash.SPI
    {
        /**
         * Matches the constructor, which builds this class only inside its Mac OS X branch;
         * creating it anywhere else fails at once with an InternalError.
         */
        protected Flash_SPI() {
            if (!OS.isMacOSX()) {
                throw new InternalError("Only create this on OS X.");
            }
        }

        /**
         * Access is refused once the driver reports itself dead, before any native call is
         * attempted.
         */
        protected boolean isAccessible() {
            return !Express.this.isDead();
        }
        public final DeviceDriver getDriver() {
            return Express.this;
        }
        protected boolean ReadFlash(FlashData flash)
                throws IOException {
            // Reading is not offered on this path, so only writes ever reach native code.
            throw new FlashNotSupportedException(
                "This driver does not supported reading flash");
        }
        protected boolean WriteFlash(FlashData flash)
                throws IOException {
            // The algorithm stored in the FlashData goes to native code along with the image
            // bytes.
            return Express.this.WriteFlash(
                flash.getFlash(), flash.getAlgorithm());
        }
        @SuppressWarnings("unchecked")
        protected String GetVersion() {
            // controlledDevice cannot be null here, because this class is only built in the branch
            // where the device matched.
            Map m = Express.this.controlledDevice.properties
                .getRawProperties();
            Object o = m.get("rom-revision");
            // A missing property or one that is not a byte array gives null; otherwise the bytes
            // are decoded with the platform default charset and trimmed, which strips surrounding
            // spaces and control padding such as trailing zero bytes.
            return (o instanceof byte[])
                ? new String(((byte[])o)).trim()
                : null;
        }
    }

    /**
     * This class contains the common code for manipulating the
     * non-volatile ram (NVRAM) on ATTO ExpressPCI HBAs.
     **/
    public static abstract class CommonNvRam
           extends SymbiosNvRam
    {
        /**
         * The option arrays below are static and shared, and each getter returns the same array
         * object on every call.
         */
        private static final LunRange[] LUN_RANGE_OPTIONS = {
            LunRange.ZERO, LunRange.ZERO_TO_7,
        };
        private static final Termination[] TERMINATION_OPTIONS = {
            Termination.AUTO, Termination.NONE,
            Termination.UPPER_8, Termination.FULL,
        };
        private static final int[] SELECTION_TO_OPTIONS = {
            1000, 2000, 4000, 8000, 16000, 32000,
            64000, 128000, 250000, 500000, 1000000
        };
        private static final int[] PCI_BURST_RATE_OPTIONS = {
            512, 256, 128, 64, 32, 16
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
        public boolean supportsMinSEPeriod() {
            return false;
        }
        public boolean supportsPciBurstRate() {
            return true;
        }
        public boolean supportsResetBusOnStartup() {
            return true;
        }
        public boolean supportsSelectionTimeout() {
            return true;
        }
        public boolean supportsTermination() {
            return true;
        }
        /**
         * Unlike the constant answers around it, this result follows os.isMacOSX().
         */
        public boolean
        supportsWideIDs() {
            return (os.isMacOSX());
        }

        public boolean
        supportsDisconnect(final int target) {
            return true;
        }
        public boolean
        supportsLunRange(final int target) {
            return true;
        }
        public boolean
        supportsSync(final int target) {
            return true;
        }
        public boolean
        supportsSyncOffset(final int target) {
            return true;
        }
        public boolean
        supportsTaggedCmds(final int target) {
            return true;
        }
        public boolean
        supportsSyncRate(final int target) {
            return true;
        }
        public boolean
        supportsWideTransfers(final int target) {
            return true;
        }

        protected int getControllerIDMin() {
            return 0;
        }
        protected int getControllerIDMax() {
            // Controller IDs 0 to 15 inclusive line up with the 16 targets reported by
            // getTargetCount.
            return 15;
        }
        public int getTargetCount() {
            return 16;
        }

        public int[] getPciBurstRateOptions() {
            return PCI_BURST_RATE_OPTIONS;
        }
        public int[] getSelectionTimeoutOptions() {
            return SELECTION_TO_OPTIONS;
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
        static private final Express.Factory INSTANCE = new Factory();
        protected Factory() { super(); }
        static public Express.Factory getInstance()
                { return INSTANCE; }
        protected Probe probe(
                DeviceDriver.Properties driverProps,
                long handle, String auxiliaryID, String identifier) {
            // The operating system of the host of the device, which may be another than this one.
            final OperatingSystem OS = driverProps.getControlledDevice().getOperatingSystem();
            // Score example: on a Mac OS X host, a PCI controller gives 4000, the matching bundle
            // identifier 1000, the vendor 2000 and a version such as "2.1" another 300, for 7300.
            // A Windows host tops out at 7000, because the version bonus requires Mac OS X.
            int score = 0;

            if (driverProps.getControlledDevice()
                instanceof PciMassStorageController) {
                score += 4000;

                if (OS.isMacOSX()) {
                    Object id = driverProps.getRawProperties()
                        .get("CFBundleIdentifier");

                    // A missing or different identifier rejects the device outright rather than
                    // lowering its score.
                    if (!"com.ATTO.driver.ATTOExpressPCIPlus".equals(id)) {
                        return null;
                    }
                    score += 1000; // Driver name is intuitive
                } else if (OS.isWindows()) {
                    if (!"express".equalsIgnoreCase(driverProps.getName())) {
                        return null;
                    }
                    score += 1000; // Driver name is intuitive
                } else {
                    return null;
                }
                String vendor = driverProps.getVendorName();

                // A null or non-matching vendor only forfeits these points: the driver is still
                // built and offered with a score of 5000.
                if ((vendor != null) &&
                    (vendor.indexOf("ATTO Technology") != -1)) {
                    // At least the vendor id looks right
                    score += 2000;

                    // But give a bonus if the revision is not
                    // the old driver revision.
                    String version = driverProps.getVersion();
                    if ((version != null) && OS.isMacOSX() &&
                        !version.startsWith("1.0.0")) {
                        score += 300; // And a bonus for the good driver
                    }
                }
                // The constructor applies its own AttoMassStorageController check, so a PCI
                // controller of another class still yields a driver whose channels all report
                // errors.
                Express driver = new Express(
                    driverProps, handle, auxiliaryID, identifier);
                return new Probe(driver, score);
            }
            // Controllers that are not PCI mass-storage controllers are not offered this driver at
            // all.
            return null;
        }
    }
}
