package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FmapiFlash;
import com.pelravex.hba.npiv.DefaultNpivManager;
import com.pelravex.hba.npiv.NpivIoctlSupport;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.EventDispatcher;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciSerialBusController;
import com.pelravex.system.remote.AsyncIoctlChannel;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The driver object for the ATTO Celerity FC adapters.
 */
public class CelerityFC extends AttoHBADriver
                        implements NpivIoctlSupport {
    /** The controlled device. */
    final AttoSerialBusController controlledDevice;


    /* The NPIV IOCTL provider for driver-based VDAs. */
    private final IoctlProvider npivProvider;

    /* The NVRAM and flash SPIs of an adapter of the local host; null for a remote one. */
    private final NvRam.SPI nvramSPI;
    private final AbstractFlash.SPI flashSPI;


    /**
     * Creates a new instance of this class with the specified parameters.
     *
     * @param parent the parent of this driver
     * @param handle this driver's handle in the service tree
     * @param props  the driver's properties
     */
    protected CelerityFC(PciDevice       parent,
                         Handle          handle,
                         Properties      props) {
        // This field shadows super.controlledDevice. It is null when the device is not an
        // AttoSerialBusController, and createNvRam and createFlash then throw.
        super(parent, handle, props);
        if ( super.controlledDevice instanceof AttoSerialBusController) {
            controlledDevice = (AttoSerialBusController) super.controlledDevice;
        } else {
            controlledDevice = null;
        }

        // The adapter of the local host is reached through sysfs or the native library; every
        // branch sets both SPIs, error stubs carrying the reason when the adapter, platform or
        // driver link is unusable.
        if ( remote ) {
            flashSPI = null;
            nvramSPI = null;
        } else if ( controlledDevice == null ) {
            nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
            flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
        } else if ( OS.isWindows() || OS.isMacOSX() || OS.isLinux() ) {
            if ( USING_SYSFS ) {
                if ( sysfs == null ) {
                    flashSPI = new FlashErrorSPI("Unable to communicate with the driver");
                    nvramSPI = new NvRamErrorSPI("Unable to communicate with the driver");
                } else {
                    flashSPI = replaceSPI(new Flash_Sysfs_SPI(sysfs));
                    nvramSPI = replaceSPI(new Nvram_Sysfs_SPI(sysfs));
                }
            } else {
                flashSPI = replaceSPI(new Flash_SPI());
                nvramSPI = replaceSPI(new NvRam_SPI());
            }
        } else {
            flashSPI = new FlashErrorSPI("This functionality is not supported on " + OS.getName());
            nvramSPI = new NvRamErrorSPI("This functionality is not supported on " + OS.getName());
        }

        // Now grab the NPIV provider.
        npivProvider = newNpivProvider();
    }

    /**
     * The SPI built for this adapter's NVRAM.
     */
    @Override
    public NvRam.SPI getNvRamSPI() {
        return nvramSPI != null ? nvramSPI : super.getNvRamSPI();
    }

    // Creates an NVRAM object through the controlled device on Windows,
    // Mac OS X and Linux.
    @Override
    protected NvRam createNvRam()
            throws NvRamException {
        // NVRAM is reached through the device only on Windows, Mac OS X and Linux. Any other
        // system gets NvRamNotSupportedException naming the OS.
        if ( controlledDevice != null ) {
            final OperatingSystem os = getOperatingSystem();

            if ( os.isWindows() || os.isMacOSX() || os.isLinux() ) {
                // The device's createNvRam always throws unless its class overrides it.
                return controlledDevice.createNvRam(this);
            }
            throw
                new
                 NvRamNotSupportedException("This functionality is not " +
                                            "supported on " + os.getName());
        }
        throw
            new NvRamNotSupportedException("The adapter does not appear to be " +
                                           "an ATTO device");
    }

    /**
     * Device ID 0x64 uses the SCRIPT flash type, and every other ATTO device uses FMAPI. length is
     * not used here.
     */
    @Override
    protected Flash createFlash(String id, int length)
            throws FlashException {
        if ( !remote ) {
            // The local adapter is flashed through the SPI chosen in the constructor.
            return new FmapiFlash(flashSPI, id);
        }
        if ( controlledDevice != null ) {
            if ( controlledDevice.properties.getDeviceID() == 0x64 ) {
                return new DefaultFlash(this, FlashData.Type.SCRIPT, id);
            }
            return new DefaultFlash(this, FlashData.Type.FMAPI, id);
        }
        throw
            new FlashNotSupportedException("The adapter does not appear to be " +
                                           "an ATTO device");
    }

    /**
     * This method creates this driver's NPIV IOCTL provider.
     *
     * @return  this driver's NPIV IOCTL provider instance or {@code null} if
     *          no NPIV channel could be opened
     */
    private IoctlProvider newNpivProvider() {
        BasicIoctlService service = getHost().getService(BasicIoctlService.class);
        // The local host has no ioctl service, and no NPIV provider.
        if ( service == null ) {
            return null;
        }
        // The provider is made once, at construction. Without a channel it stays null, and
        // getNpivManager then reports that the remote service needs an upgrade.
        AsyncIoctlChannel channel = service.openNpivChannel((int) getHandle());
        if ( channel != null ) {
            return new AttoDriver.RemoteIoctlProvider(channel,
                                           "com.pelravex.hba.CelerityFC.NpivIoctlProvider");
        }
        return null;
    }

    @Override
    AddressList createDomainAddresses()
            throws IOException {
        try {
            // The NVRAM is cast to FibreNvRam. An NvRamException while reading it becomes an
            // IOException with that exception as its cause.
            FibreNvRam nvram = (FibreNvRam) getNvRam();

            EnumMap<AddressType, Object> addrs = new EnumMap<>(AddressType.class);
            // Only names the NVRAM supports are added, so the list may be empty.
            if ( nvram.supportsPortName() ) {
                addrs.put(AddressType.PORT_NAME, nvram.getPortName());
            }
            if ( nvram.supportsNodeName() ) {
                addrs.put(AddressType.NODE_NAME, nvram.getNodeName());
            }
            return new AddressList(addrs);
        } catch ( NvRamException ne ) {
            IOException ioe = new IOException("The WWNs cannot be accessed");
            ioe.initCause(ne);
            throw ioe;
        }
    }


    /**
     * Returns this driver's NPIV IOCTL provider.  If no NPIV channel could be
     * opened then {@code null} is returned.
     *
     * @return  the IOCTL provider that can be used to perform NPIV IOCTLs
     *          or {@code null} if there is no provider available
     *
     * @see #getNpivManager() getNpivManager()
     */
    @Override
    public IoctlProvider getNpivProvider() {
        return npivProvider;
    }

    /**
     * Does nothing;  this driver does not deliver NPIV events.
     *
     * @param listener  the object to notify when an event occurs
     */
    @Override
    public void addNpivEventListener(NpivIoctlSupport.EventListener listener) {
    }

    /**
     * Does nothing;  this driver does not deliver NPIV events.
     *
     * @param listener  the object that is to be removed from the list
     */
    @Override
    public void removeNpivEventListener(NpivIoctlSupport.EventListener listener) {
    }

    /**
     * Returns a new NPIV manager for this ATTO device.
     *
     * @return  an NPIV manager for this device
     *
     * @throws IOException
     *         if there is no NPIV provider or the driver does not support NPIV
     *
     * @see HwiHbaGetAdapInfo.Feature#NPIV
     */
    @Override
    public NpivManager getNpivManager()
            throws IOException {
        // The order of checks decides the message. No provider means the remote service is too
        // old. A provider without the NPIV feature means the driver is too old.
        if ( npivProvider != null ) {
            if ( !features.contains(HwiHbaGetAdapInfo.Feature.NPIV) ) {
                throw new IOException("This version of the driver does not " +
                                      "support NPIV");
            }
            return DefaultNpivManager.newInstance(this,
            new VdaTaskExecutor() {
                // Runs all tasks on the event dispatch thread.
                public final void execute(final Runnable task) {
                    // Tasks always run on the event dispatch thread. On that thread they run
                    // inline and finish before execute returns; from any other thread they are
                    // queued.
                    if ( EventDispatcher.isDispatchThread() ) {
                        task.run();
                    } else {
                        EventDispatcher.enqueue(task);
                    }
                }

                // Returns whether we're on the event dispatch thread.
                public final boolean isExecutorThread() {
                    return EventDispatcher.isDispatchThread();
                }
            });
        }
        throw new IOException("The remote service must be upgraded for NPIV " +
                              "support");
    }




    /*
     * The synchronized natives lock this driver instance, so Open and the flash and NVRAM calls
     * run one at a time per adapter. Close and ExecuteMpCmd do not take that lock.
     */
    private synchronized native long Open(int hwVer) throws IOException;
    private native void Close(long lock);
    private native int ExecuteMpCmd(long lock, byte[] mpCmd) throws IOException;

    private synchronized native boolean ReadFlash(byte[] flashImage) throws IOException;
    private synchronized native boolean WriteFlash(byte[] flashImage) throws IOException;

    private synchronized native int ReadNvRam(byte[] nvramData) throws IOException;
    private synchronized native boolean WriteNvRam(byte[] nvramData) throws IOException;
    private synchronized native boolean DefaultNvRam(byte[] nvramData) throws IOException;

    /**
     * Reaches the NVRAM of a local adapter through the native library.
     */
    protected class NvRam_SPI extends NvRam.SPI {

        @Override
        public final DeviceDriver getDriver() {
            return CelerityFC.this;
        }
        @Override
        protected int ReadNvRam(byte[] nvramData) throws IOException {
            return CelerityFC.this.ReadNvRam(nvramData);
        }
        @Override
        protected boolean WriteNvRam(byte[] nvramData) throws IOException {
            return CelerityFC.this.WriteNvRam(nvramData);
        }
        @Override
        protected boolean DefaultNvRam(byte[] nvramData) throws IOException {
            return CelerityFC.this.DefaultNvRam(nvramData);
        }
    }

    /**
     * Reaches the flash of a local adapter through the native library.
     */
    protected class Flash_SPI extends AbstractFlash.SPI {

        @Override
        public final DeviceDriver getDriver() {
            return CelerityFC.this;
        }
        @Override
        protected boolean isAccessible() {
            return !CelerityFC.this.isDead();
        }
        @Override
        protected boolean ReadFlash(FlashData flash) throws IOException {
            return CelerityFC.this.ReadFlash(flash.getFlash());
        }
        @Override
        protected boolean WriteFlash(FlashData flash) throws IOException {
            return CelerityFC.this.WriteFlash(flash.getFlash());
        }
        /**
         * Only Mac OS X reads the ROM revision, from the raw device properties. It returns null
         * when the property is absent or not a byte array. Other platforms must not call it.
         */
        protected String GetVersion() {
            if (OS.isMacOSX()) {
                 Map m = controlledDevice.properties.getRawProperties();
                 Object o = m.get("rom-revision");
                 return (o instanceof byte[]) ? new String((byte[])o).trim() : null;
            }
            throw new InternalError("This platform uses the BIOS version");
        }
    }

    /**
     * Runs the multipath ioctls of a local adapter through the native library.
     */
    class MpIoctlProvider extends AbstractIoctlProvider {

        protected Object lockImpl(int hwVer) throws IOException {
            long lock = Open(hwVer);
            if (lock == 0) {
                throw new IOException("The device driver could not be opened");
            }
            return new Long(lock);
        }

        protected void unlockImpl(Object lock) {
            Close(((Long)lock).longValue());
        }

        protected void executeImpl(Object lock, HwIoctl cmd) throws IOException {
            executeImpl(((Long)lock).longValue(), cmd.getBytes().array());
        }

        public boolean isAccessible() {
            return !CelerityFC.this.isDead();
        }

        void executeImpl(long lock, byte[] mpCmd) throws IOException {
            CelerityFC.this.ExecuteMpCmd(lock, mpCmd);
        }
    }

    /**
     * The NVRAM settings common to the Celerity FC adapters.
     */
    public abstract static class CommonNvRam extends FibreNvRam {
        /* The supported BIOS options. */
        private static final Bios[] BIOS_SUPPORT =
        {
            Bios.DISABLED, Bios.ENABLED, Bios.SCAN_ONLY
        };

        /* The supported connection modes. */
        private static final ConnectionMode[] CONNECTION_SUPPORT =
        {
            ConnectionMode.ARBITRATED_LOOP,
            ConnectionMode.POINT_TO_POINT,
            ConnectionMode.ARBITRATED_LOOP_PREFERRED,
            ConnectionMode.POINT_TO_POINT_PREFERRED
        };

        /* The supported date rates. */
        private static final DataRate[] DATA_RATE_SUPPORT =
        {
            DataRate.ONE_GIG, DataRate.TWO_GIG, DataRate.AUTO
        };

        /* The supported device discovery options. */
        private static final DeviceDiscovery[] DEV_DISCOVERY_SUPPORT =
        {
            DeviceDiscovery.NODE_WWN, DeviceDiscovery.PORT_WWN
        };

        /* The supported frame sizes. */
        private static final Number[] FRAME_SIZE_SUPPORT =
        {
            FrameSize._512, FrameSize._1024, FrameSize._2048
        };

        /* The supported interrupt coalescing options. */
        private static final InterruptCoalesce[] INT_COALESCE_SUPPORT =
        {
            InterruptCoalesce.NONE, InterruptCoalesce.MIN,
            InterruptCoalesce.MID, InterruptCoalesce.MAX
        };

        /* The supported PCI memory write options. */
        private static final PciMemoryWrite[] PCI_MEM_WRITE_SUPPORT =
        {
            PciMemoryWrite.DEFAULT, PciMemoryWrite.DISABLED
        };

        /**
         * Creates a new instance of this class with the specified HBA driver.
         *
         * @param driver  the HBA driver for this NVRAM
         *
         * @throws NvRamException
         *         if the NVRAM could not be read
         */
        protected CommonNvRam(AttoHBADriver driver) throws NvRamException {
            super(driver);
        }

        /**
         * Creates a new instance of this class reading the NVRAM through the specified SPI.
         *
         * @param spi  the SPI of this NVRAM
         *
         * @throws NvRamException
         *         if the NVRAM could not be read
         */
        protected CommonNvRam(NvRam.SPI spi) throws NvRamException {
            super(spi);
        }

        /**
         * Indicates whether the BIOS is supported.
         *
         * @return  {@code true} if the BIOS is supported
         */
        @Override
        public boolean supportsBios() {
            return true;
        }

        /**
         * Indicates whether the connection mode is supported.
         *
         * @return  {@code true} if the connection mode is supported
         */
        @Override
        public boolean supportsConnectionMode() {
            return true;
        }

        /**
         * Indicates whether the data rate is supported.
         *
         * @return  {@code true} if the data rate is supported
         */
        @Override
        public boolean supportsDataRate() {
            return true;
        }

        /**
         * Indicates whether device discovery is supported.
         *
         * @return  {@code true} if device discovery is supported
         */
        @Override
        public boolean supportsDeviceDiscovery() {
            return true;
        }

        /**
         * Indicates whether the execution throttle rate is supported.
         *
         * @return  {@code true} if the execution throttle rate is supported
         */
        @Override
        public boolean supportsExecutionThrottle() {
            return true;
        }

        /**
         * Indicates whether the hard address is supported.
         *
         * @return  {@code true} if the hard address is supported
         */
        @Override
        public boolean supportsHardAddress() {
            return true;
        }

        /**
         * Indicates whether interrupt coalescing is supported.
         *
         * @return  {@code true} if interrupt coalescing is supported
         */
        @Override
        public boolean supportsInterruptCoalesce() {
            return true;
        }

        /**
         * Indicates whether the maximum frame size is supported.
         *
         * @return  {@code true} if the maximum frame size is supported
         */
        @Override
        public boolean supportsMaxFrameSize() {
            return true;
        }

        /**
         * Indicates whether the maximum LUNs per target is supported.
         *
         * @return  {@code true} if the maximum LUNs per target is supported
         */
        @Override
        public boolean supportsMaxLunsPerTarg() {
            // Only the MAC_OSX_2 and MAC_OSX_3 types offer this setting. Every other system, other
            // Mac types included, does not.
            final OperatingSystem.Type ver = os.getType();
            return (ver == OperatingSystem.Type.MAC_OSX_2) || (ver == OperatingSystem.Type.MAC_OSX_3);
        }

        /**
         * Indicates whether the node name is supported.
         *
         * @return  {@code true} if the node name is supported
         */
        @Override
        public boolean supportsNodeName() {
            return true;
        }

        /**
         * Indicates whether the PCI latency timer is supported.
         *
         * @return  {@code true} if the PCI latency timer is supported
         */
        @Override
        public boolean supportsPciLatencyTimer() {
            // The PCI latency timer and PCI memory write settings are offered only on Windows and
            // Linux.
            return os.isWindows() || os.isLinux();
        }

        /**
         * Indicates whether the PCI memory write is supported.
         *
         * @return  {@code true} if the PCI memory write is supported
         */
        @Override
        public boolean supportsPciMemoryWrite() {
            return os.isWindows() || os.isLinux();
        }

        /**
         * Indicates whether the port down retry count is supported.
         *
         * @return {@code true} if the port down retry count is supported
         */
        @Override
        public boolean supportsPortDownRetryCount() {
            return true;
        }

        /**
         * Indicates whether the port down timeout is supported.
         *
         * @return {@code true} if the port down timeout is supported
         */
        @Override
        public boolean supportsPortDownTimeout() {
            return true;
        }

        /**
         * Indicates whether the port name is supported.
         *
         * @return  {@code true} if the port name is supported
         */
        @Override
        public boolean supportsPortName() {
            return true;
        }

        /**
         * Indicates whether the spinup delay is supported.
         *
         * @return  {@code true} if the spinup delay is supported
         */
        @Override
        public boolean supportsSpinupDelay() {
            return true;
        }

        /**
         * Returns the minimum execution throttle value..
         *
         * @return  the minimum value
         */
        @Override
        public int getExecThrottleMin() {
            // With a minimum of 1, a stored 0 is out of range, and processData replaces it.
            return 1;
        }

        /**
         * Returns the maximum execution throttle value..
         *
         * @return  the maximum value
         */
        @Override
        public int getExecThrottleMax() {
            return 0xff;
        }

        /**
         * Returns the minimum hard address.
         *
         * @return  the minimum value
         */
        @Override
        public int getHardAddressMin() {
            return 0;
        }

        /**
         * Returns the maximum hard address.
         *
         * @return  the maximum value
         */
        @Override
        public int getHardAddressMax() {
            // Hard addresses run from 0 to 0x7d (125).
            return 0x7d;
        }

        /**
         * Returns the minimum loop retry count.
         *
         * @return  the minimum value
         */
        @Override
        public int getLoopRetryMin() {
            return 0;
        }

        /**
         * Returns the maximum loop retry count.
         *
         * @return  the maximum value
         */
        @Override
        public int getLoopRetryMax() {
            return 0xff;
        }

        /**
         * Returns the minimum maximum LUNs per target value.
         *
         * @return  the minimum value
         */
        @Override
        public int getMaxLunsPerTargMin() {
            return 1;
        }

        /**
         * Returns the maximum maximum LUNs per target value.
         *
         * @return  the maximum value
         */
        @Override
        public int getMaxLunsPerTargMax() {
            return 0xff;
        }

        /**
         * Returns the value for the minimum PCI latency timer.
         *
         * @return  the value for the minimum PCI latency timer
         */
        @Override
        public int getPciLatencyTimerMin() {
            return 8;
        }

        /**
         * Returns the value for the maximum PCI latency timer.
         *
         * @return  the value for the maximum PCI latency timer
         */
        @Override
        public int getPciLatencyTimerMax() {
            return 248;
        }

        /**
         * Returns the value for the minimum port down retry count.
         *
         * @return the value for the minimum port down retry count
         */
        @Override
        public int getPortDownRetryMin() {
            return 0;
        }

        /**
         * Returns the value for the maximum port down retry count.
         *
         * @return the value for the maximum port down retry count
         */
        @Override
        public int getPortDownRetryMax() {
            return 0xff;
        }

        /**
         * Returns the value for the minimum port down timeout.
         *
         * @return the value for the minimum port down timeout
         */
        @Override
        public int getPortDownTimeoutMin() {
            return 0;
        }

        /**
         * Returns the value for the maximum port down timeout.
         *
         * @return the value for the maximum port down timeout
         */
        @Override
        public int getPortDownTimeoutMax() {
            return 0xff;
        }

        /**
         * Returns the minimum spinup delay.
         *
         * @return  the minimum value
         */
        @Override
        public int getSpinupDelayMin() {
            return 0;
        }

        /**
         * Returns the maximum spinup delay.
         *
         * @return  the maximum value
         */
        @Override
        public int getSpinupDelayMax() {
            return 0xff;
        }

        /**
         * Returns the supported BIOS options.  The returned array must not be
         * modified.
         *
         * @return  the supported BIOS options
         */
        @Override
        public Bios[] getBiosOptions() {
            // The option arrays are shared static instances handed out directly. Changing one
            // would change it for every NVRAM of this family.
            return BIOS_SUPPORT;
        }

        /**
         * Returns the connection modes which are supported by the NVRAM.  The
         * returned array must not be modified.
         *
         * @return  the supported connection modes
         */
        @Override
        public ConnectionMode[] getConnectionModeOptions() {
            return CONNECTION_SUPPORT;
        }

        /**
         * Returns the supported data rates.  The returned array must not be
         * modified.
         *
         * @return  the supported data rates
         */
        @Override
        public DataRate[] getDataRateOptions() {
            return DATA_RATE_SUPPORT;
        }

        /**
         * Returns the supported device discovery options.  The returned array
         * must not be modified.
         *
         * @return  the supported device discovery options
         */
        @Override
        public DeviceDiscovery[] getDeviceDiscoveryOptions() {
            return DEV_DISCOVERY_SUPPORT;
        }

        /**
         * Returns the supported interrupt coalescing options.  The returned
         * array must not be modified.
         *
         * @return  the supported interrupt coalescing options
         */
        @Override
        public InterruptCoalesce[] getInterruptCoalesceOptions() {
            return INT_COALESCE_SUPPORT;
        }

        /**
         * Returns the supported maximum frame size options.  The returned
         * array must not be modified.
         *
         * @return  the supported maximum frame size options
         */
        @Override
        public Number[] getMaxFrameSizeOptions() {
            return FRAME_SIZE_SUPPORT;
        }

        /**
         * Returns the supported PCI memory write options.  The returned array
         * must not be modified.
         *
         * @return  the supported PCI memory write options
         */
        @Override
        public PciMemoryWrite[] getPciMemoryWriteOptions() {
            return PCI_MEM_WRITE_SUPPORT;
        }

        /**
         * This method fixes up the data after it is read.  A zero execution
         * throttle is replaced with 32.
         */
        @Override
        protected void processData() {
            super.processData();
            // This runs after super has filled execThrottle. A zero read from the NVRAM becomes
            // 32, which is inside the 1 to 0xff range.
            if ( execThrottle.intValue() == 0 ) {
                execThrottle = 32;
            }
        }
    }


    /**
     * This class is the factory for the {@code CelerityFC} driver.
     */
    static final class Factory extends DeviceDriver.Factory {
        //========================================================================
        // This private singleton method provides the public access to the
        // factory.
        //------------------------------------------------------------------------

        /* The factory singleton. */
        private static final Factory INSTANCE = new Factory();

        /**
         * Returns the factory singleton.
         *
         * @return  the factory singleton
         */
        public static Factory getInstance() {
            return INSTANCE;
        }

        /**
         * This constructor exists so that no one else can instantiate the
         * singleton factory.
         */
        protected Factory() {
        }


        //========================================================================
        // This is the actual factory
        //------------------------------------------------------------------------

        /**
         * Probes the properties for a CelerityFC driver.  If the properties
         * belong to this driver then this method returns a probe.
         */
        @Override
        protected Probe probe(Device parent, Handle handle,
                              DeviceDriver.Properties driverProps) {
            final String name = driverProps.getName();
            // The score adds up in parts: 4,000 for a PCI serial bus controller, 1,000 for a known
            // driver name, and 2,300 for an ATTO vendor string. All three give 7,300; a name match
            // without the vendor string gives 5,000.
            int score = 0;

            // We need a bus for this driver.
            if ( !(driverProps.getControlledDevice() instanceof PciSerialBusController) ) {
                // A driver whose controlled device is not a PCI serial bus controller is never
                // claimed.
                return null;
            }
            score += 4_000;

            CelerityFC driver;
            OperatingSystem os = parent.getOperatingSystem();

            // Mac OS X names are matched case-sensitively, and every match gets a CelerityFcMp.
            if ( os.isMacOSX() ) {
                // Now we need an Atto FC driver.
                if ( !"com.ATTO.driver.ATTOCelerityFC".equals(name) &&
                     !"com.ATTO.driver.ATTOCelerityFC2".equals(name) &&
                     !"com.ATTO.driver.ATTOCelerityFC8".equals(name) &&
                     !"com.ATTO.driver.ATTOCelerityFC16".equals(name) &&
                     !"com.ATTO.driver.ATTOThunderLinkFC8".equals(name) ) {
                    return null;
                }
                score += 1000;
                // The driver object is built here, as part of probing.
                driver = new CelerityFcMp((PciDevice) parent, handle, driverProps);
            } else if ( os.isWindows() ) {
                // Now we need an Atto FC driver.
                if ( !"ClrtyFC".equalsIgnoreCase(name) &&
                     !"EpciFc3".equalsIgnoreCase(name) &&
                     !"ClrtyFCa".equalsIgnoreCase(name) &&
                     !"ClrtyFC2".equalsIgnoreCase(name) &&
                     !"Clrty8FC".equalsIgnoreCase(name) &&
                     !"tl8fc".equalsIgnoreCase(name) &&
                     !"Clry16FC".equalsIgnoreCase(name) ) {
                    return null;
                }
                // Windows names are compared ignoring case, and every match gets a plain
                // CelerityFC.
                score += 1000;
                driver = new CelerityFC((PciDevice) parent, handle, driverProps);
            } else if ( os.isLinux() ) {
                // Now we need an Atto FC driver.
                if ( "celerityfc".equalsIgnoreCase(name) ||
                     "attofc".equalsIgnoreCase(name) ||
                     "celerityfc2".equalsIgnoreCase(name) ||
                     "celerity8fc".equalsIgnoreCase(name) ||
                     "celerity16fc".equalsIgnoreCase(name) ) {
                    // On Linux the name picks the class: the two names ending in "mp" get
                    // CelerityFcMp, and the rest get CelerityFC.
                    score += 1000;
                    driver = new CelerityFC((PciDevice) parent, handle, driverProps);
                } else if ( "celerity8fcmp".equalsIgnoreCase(name) ||
                            "celerity16fcmp".equalsIgnoreCase(name) ) {
                    score += 1000;
                    driver = new CelerityFcMp((PciDevice) parent, handle, driverProps);
                } else {
                    return null;
                }
            } else {
                // Any other operating system gets no Celerity FC driver.
                return null;
            }

            // Raise the score if the driver reports ATTO as its vendor.
            String vendor = driverProps.getVendorName();
            // A missing vendor name only loses the bonus. The test is a substring match, so any
            // vendor string containing "ATTO Technology" counts.
            if ( (vendor != null) && (vendor.indexOf("ATTO Technology") != -1) ) {
                score += 2_300;
            }

            return new Probe(driver, score);
        }
    }
}
