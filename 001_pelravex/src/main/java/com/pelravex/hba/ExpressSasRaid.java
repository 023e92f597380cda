package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.ScriptedFlash;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.BinaryCLIImpl;
import com.pelravex.hba.vda.CLI;
import com.pelravex.hba.vda.RaidSupport;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.hba.vda.VdaRaidManager;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.BinaryEventDispatcher;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.OemConfig;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.WmiEventDispatcher;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.remote.AsyncIoctlChannel;
import com.pelravex.vda.RaidManager;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/** Driver for the ATTO ExpressSAS Raid device. */
public class ExpressSasRaid extends AttoHBADriver
{
    /** The RAID device controller as a manageable device. */
    protected final AttoMassStorageController controlledDevice;

    /** The nvram implementation for this adapter. */
    private final NvRam.SPI nvramSPI;

    /** The flash implementation for this adapter. */
    private final IoctlProvider flashSPI;

    /** The event dispatcher. */
    private final Object eventDispatcher;

    /** A proxy to the Virtual Device Access subsystem
     * for the associated RAID controller. */
    AttoHBADriver.VdaProviderAdapter vda = null;

    /** The command line interface used to talk to the RAID subsystem. */
    private CLI cli = null;

    /** The manager of the presence of RAIDs on the device. */
    private RaidManager manager = null;

    /** Create a new instance via the Factory.
     * @param properties the properties of this device driver
     * @param handle the native handle used by this driver.
     * @param auxiliaryID an opaque string parameter issued to the factory.
     * @param identifier a nonce opaque identifier for this device.
     */
    protected ExpressSasRaid(DeviceDriver.Properties properties,
                              long handle, String auxiliaryID, String identifier)
    {
        this((PciDevice)properties.getControlledDevice(),
             new SystemObject.Handle(handle, auxiliaryID, identifier), properties);
    }

    /** Create a new instance via the Factory.
     * @param parent the controlled device
     * @param handle the handle of this driver
     * @param properties the properties of this device driver
     */
    protected ExpressSasRaid(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
    {
        // The superclass constructor runs first, so super.controlledDevice and sysfs are already
        // set when the branches below read them. Every branch must assign both final SPI fields.
        super(parent, handle, properties);

        // If the controlled device is an ATTO device,
        if (super.controlledDevice instanceof AttoMassStorageController) {
            // Cast the controller to ATTO
            controlledDevice = (AttoMassStorageController)(super.controlledDevice);

            if (remote) {
                // The host's services carry NVRAM and flash; createFlash uses the flash channel
                flashSPI = null;
                nvramSPI = getNvRamSPI();
            // On unsupported platforms, set up error SPIs
            } else if (OS.isWindows() == false
                    && OS.isMacOSX() == false
                    && OS.isLinux() == false) {
                // Platforms other than Windows, Mac OS X and Linux get SPIs that report this
                // message for every flash or NVRAM request instead of failing during construction.
                String msg = "This functionality is not supported on "
                        + OS.getName();
                flashSPI = new FlashErrorSPI(msg);
                nvramSPI = new NvRamErrorSPI(msg);
            } else if (USING_SYSFS == true) {
                // If we haven't found a sysfs directory for the driver
                if (sysfs == null) {
                    // Setup an error SPI
                    flashSPI = new FlashErrorSPI("Unable to communicate with the driver");
                    nvramSPI = new NvRamErrorSPI("Unable to communicate with the driver");
                } else {
                    // Create an SPI for Flash access
                    flashSPI = super.createSysfsFsapiProvider(sysfs);

                    // Create an SPI for NVRAM access
                    Nvram_Sysfs_SPI nvspi = new Nvram_Sysfs_SPI(sysfs);

                    // Let the superclass install the SPI
                    nvramSPI = replaceSPI(nvspi);
                }
            } else {
                // Create an SPI for Flash access
                flashSPI = new FlashIoctlProvider();

                // Create an SPI for NVRAM access
                NvRam_SPI nvspi = new NvRam_SPI();

                // Let the superclass install the SPI
                nvramSPI = replaceSPI(nvspi);
            }
        } else {
            // A non-ATTO controller leaves controlledDevice null, which createNvRam and the binary
            // event dispatcher rely on.
            controlledDevice = null;
            flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
            nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
        }
        // Created on every path, including the error paths, so getEventDispatcher never returns
        // null.
        eventDispatcher = new EventDispatcher();
    }

    /** Check to see if the device is in "degraded" mode.
     * @param hw an IoctlProvider that can be used to send messages to the device
     * @return Whether the device is degraded. */
    protected boolean checkDegradedMode(IoctlProvider hw)
    {
        // On Mac OS X a degraded adapter reports a specific error code
        // when the NVRAM is accessed.
        if (!remote && OS.isMacOSX()) {
            // The call is made only to see whether it fails. The 512-byte buffer is scratch space.
            try {
                DefaultNvRam(new byte[512]);
            } catch (SysCallException sce) {
                // Only this error code is treated as degraded.
                String msg = sce.getMessage();
                // A SysCallException decides the result by itself: true only if the message
                // contains this code, otherwise false, and the superclass check is not consulted.
                return (msg != null
                        && msg.contains("0xe00002c7"));
            } catch (IOException ioe) {
                // Other I/O errors fall through to the superclass check
            }
        }

        return super.checkDegradedMode(hw);
    }

    /** Create a NvRam object constructed to manipulate the device. */
    protected NvRam createNvRam()
        throws NvRamException
    {
        // Null only when the adapter was not an AttoMassStorageController at construction.
        if (controlledDevice != null) {
            OperatingSystem os = getOperatingSystem();

            // NVRAM access is limited to Windows, macOS and Linux even when the controller is an
            // ATTO device.
            if (!os.isWindows() && !os.isMacOSX() && !os.isLinux())
                throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());

            return controlledDevice.createNvRam(this);
        }

        throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
    }

    /** The SPI built for this adapter's NVRAM. */
    public NvRam.SPI getNvRamSPI() {
        return nvramSPI != null ? nvramSPI : super.getNvRamSPI();
    }

    /** Create a scripted flash object for this adapter. */
    protected Flash createFlash(String id, int length)
         throws FlashException
    {
        // The length argument is not used; the script identified by id determines the flash
        // layout. A remote adapter is flashed through the host's flash channel.
        if (remote) {
            if (controlledDevice != null)
                return new DefaultFlash(this, FlashData.Type.SCRIPT, id);

            throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
        }
        return new ScriptedFlash(flashSPI, id);
    }
    
    /** Extracts the addresses for this adapter from its NVRAM. */
    AddressList createDomainAddresses()
        throws IOException
    {
        try {
            // The cast assumes this adapter's NVRAM is always a SasNvRam.
            SasNvRam nvram = (SasNvRam)getNvRam();
            EnumMap<AddressType,Object> addrs = new EnumMap<AddressType,Object>(AddressType.class);
            addrs.put(AddressType.SAS_ADDRESS, nvram.getSasAddress());
            return new AddressList(addrs);
        } catch (NvRamException ne) {
            IOException ioe = new IOException("The SAS address cannot be accessed");
            // The original NVRAM failure is kept as the cause of the IOException.
            ioe.initCause(ne);
            throw ioe;
        }
    }

    /** @return the event dispatcher associated with these events. */
    protected Object getEventDispatcher()
    {
        return eventDispatcher;
    }

    /**
     * Receives VDA events from WMI (Windows), IOKit (Mac OS X) and the binary channel (Linux).
     * Each dispatch returns false for anything it does not recognise, so other handlers can still
     * take the event.
     */
    protected class EventDispatcher
        implements IONotificationDispatcher,
                   WmiEventDispatcher,
                   BinaryEventDispatcher
    {
        /** The IOKit message code for VDA messages. */
        private final int IOKIT_VDA_MESSAGE = 0xe3ff8000;

        /** The Linux message code for VDA messages ('ATTO'). */
        private final int LINUX_VDA_MESSAGE = 0x4154544f;

        /** Called by the WMI dispatcher when an event comes in.
         * @param proxy a wrapper for the inbound event.
         * @return true if it has been handled, false otherwise. */
        public boolean dispatch(WmiEventDispatcher.WbemProxy proxy)
        {
            try {
                // Only handle VDA events
                if ("WMI_HWVDAAE_V1".equals(proxy.getClassName()) == false)
                    return false;

                // Pull out the raw data as a byte array
                Object event = proxy.getArray("Data");

                // A Data property that is not a byte array is left unhandled rather than
                // converted.
                if ((event instanceof byte[]) == false)
                    return false;

                vda.processEvent((byte[])((byte[])event));

                return true;
            } catch (IntrospectionException ie) {
                // An introspection failure is printed and reported as unhandled.
                ie.printStackTrace();
            }

            return false;
        }

        /** Called by the IOKit dispatcher when an event comes in.
         * @param event the event code.
         * @param arg the argument object, as defined by the event code.
         * @return true if the event was handled, false otherwise. */
        public boolean dispatch(Number event, Object arg)
        {
            // Only IOKIT_VDA_MESSAGE is handled; event is truncated to an int before matching.
            switch (event.intValue()) {
            case IOKIT_VDA_MESSAGE:
                if (arg instanceof Number) {
                    // Convert the number to its bytes in native order
                    byte[] data = new byte[4];
                    // A numeric argument becomes 4 bytes in platform order. For example,
                    // 0x01020304 becomes {04,03,02,01} on a little-endian host.
                    ByteBuffer b = ByteBuffer.wrap(data)
                                             .order(ByteOrder.nativeOrder());
                    b.putInt(((Number)arg).intValue());
                    arg = data;
                }

                // Pull out the raw data as a byte array
                if (arg instanceof byte[]) {
                    vda.processEvent((byte[])((byte[])arg));
                    return true;
                }
                break;
            }

            return false;
        }

        /** Called by the binary dispatcher when an event comes in.
         * @param type the event type.
         * @param event the data, as defined by the event type.
         * @return true if the event was handled, false otherwise. */
        public boolean dispatch(int type, ByteBuffer event)
        {
            switch (type) {
            case 0:
                // Bytes 0-3 are read in the buffer's own byte order and must equal
                // LINUX_VDA_MESSAGE. Byte 4 holds the PCI bus, byte 5 the devfn, and the VDA
                // payload starts at byte 8.
                if (controlledDevice != null && event.getInt(0) == LINUX_VDA_MESSAGE) {
                    // Only handle events addressed to this PCI device
                    PciDevice.Properties prop = controlledDevice.properties;
                    // devfn packs device into the upper 5 bits and function into the lower 3. For
                    // example, device 2 and function 1 give 0x11.
                    int devfn = (prop.getDeviceNumber() << 3)
                                    | prop.getFunctionNumber();
                    // Masking with 0xFF compares the header bytes as unsigned 0-255 values,
                    // matching the bus and devfn ranges.
                    if (prop.getBusNumber() != (event.get(4) & 0xFF)
                            || devfn != (event.get(5) & 0xFF))
                        return false;

                    // The buffer must be backed by an accessible array, and offsets are counted
                    // from the start of that array. A limit below 8 gives a negative length and
                    // throws.
                    byte[] data = event.array();
                    byte[] vdaEvent = new byte[event.limit() - 8];
                    System.arraycopy(data, 8, vdaEvent, 0, vdaEvent.length);
                    vda.processEvent(vdaEvent);
                    return true;
                }
                break;
            }

            return false;
        }
    }

    /** An SPI implementation that communicates to the nvram
     * via IOCTL functions that ExpressSasRaid provides. */
    protected class NvRam_SPI extends NvRam.SPI
    {
        /**
         * Each method delegates to a synchronized native, so NVRAM reads and writes are serialized
         * on the driver instance.
         */
        protected NvRam_SPI()
        {
        }

        public final DeviceDriver getDriver()
        {
            return ExpressSasRaid.this;
        }

        /*  Fill in the nvram provided with the contents read from the
            device.  If 0 is returned, all is well.  Otherwise, the number
            returned is the length of the buffer required to fill the
            request.
        */
        protected int ReadNvRam(byte[] nvram)
            throws IOException
        { return ExpressSasRaid.this.ReadNvRam(nvram); }

        /*  Read the nvram provided and store that data to the device.
            Return true iff the device was updated.
        */
        protected boolean WriteNvRam(byte[] nvram)
            throws IOException
        { return ExpressSasRaid.this.WriteNvRam(nvram); }

        /*  Put the nvram provided to its defaults and store that data
            to the device.  Return true iff the device was updated.
        */
        protected boolean DefaultNvRam(byte[] nvram)
            throws IOException
        { return ExpressSasRaid.this.DefaultNvRam(nvram); }
    }

    /** The IoctlProvider implementation for Flash access. */
    private final class FlashIoctlProvider extends DefaultIoctlProvider
    {
        /** The type of flash device currently expected. */
        private Class type;

        private FlashIoctlProvider()
        {
        }

        /** {@inheritDoc}
         * In ATTO drivers, we remember the destination device type. */
        protected void executeImpl(Object lock, IoctlProvider.HwIoctl ioctl) throws IOException
        {
            // The type must be recorded before super.executeImpl, because that call reaches
            // executeImpl(long, byte[]), which maps type to a flash code.
            type = getFlashType(ioctl);
            super.executeImpl(lock, ioctl);
        }

        /** Execute the given IoctlProvider command on the open interface. */
        void executeImpl(long lock, byte[] data)
            throws IOException
        { ExpressSasRaid.this.ExecuteFlashCmd(lock, data, getFlashCode(type)); }

        /** Wrap and re-throw the exception.
         * @param thrown the exception encountered.
         * @throws IOException the relevant exception. */
        protected void exceptionThrown(Throwable thrown)
            throws IOException
        {
            // UnsatisfiedLinkError means the native method could not be linked, which is reported
            // as flash being unsupported rather than as a device failure.
            if (thrown instanceof UnsatisfiedLinkError) {
                throw new FlashNotSupportedException("Flash access is not supported", thrown);
            } else {
                throw new FlashException(thrown.toString(), thrown);
            }
        }
    }

    /** The IoctlProvider implementation for VDA access. */
    private final class VdaIoctlProvider extends DefaultIoctlProvider
    {
        private VdaIoctlProvider()
        {
        }

        /** Execute the given IoctlProvider command on the opened interface. */
        protected void executeImpl(long lock, byte[] data)
            throws IOException
        { ExpressSasRaid.this.ExecuteVdaCmd(lock, data); }

        /** Wrap and re-throw the exception.
         * @param thrown the exception encountered.
         * @throws IOException the relevant exception. */
        protected void exceptionThrown(Throwable thrown)
            throws IOException
        {
            if (thrown instanceof UnsatisfiedLinkError) {
                // initCause returns Throwable, so the result is cast back to IOException.
                throw (IOException)(new IOException("VDA access is not supported").initCause(thrown));
            }

            throw (IOException)(new IOException(thrown.toString()).initCause(thrown));
        }
    }

    /**
     * The IoctlProvider implementation for VDA access through the host's ioctl service: each
     * request is sent over the VDA channel and awaited before returning, with no locking of its
     * own.
     */
    private final class RemoteVdaIoctlProvider extends AbstractIoctlProvider
    {
        private BasicIoctlService service = ExpressSasRaid.this.getHost().getService(BasicIoctlService.class);
        /**
         * The channel is opened once, when the provider is built, using the driver handle narrowed
         * to int.
         */
        private final AsyncIoctlChannel channel = service.openVdaChannel((int) ExpressSasRaid.this.getHandle());

        public boolean isAccessible()
        {
            return !ExpressSasRaid.this.isDead();
        }

        public boolean isLocked()
        {
            return false;
        }

        protected Object lockImpl(int length)
        {
            return 0L;
        }

        protected void unlockImpl(Object lock)
        {
        }

        protected void executeImpl(Object lock, IoctlProvider.HwIoctl ioctl) throws IOException
        {
            ByteBuffer data = ioctl.getBytes();
            // Widens the limit set by getBytes to the full header plus payload.
            data.limit(ioctl.getStructLength());
            channel.asyncComplete(channel.asyncIoctl(data));
        }
    }

    /** A convenient IoctlProvider implementation: this is the standard
     *  device open and lock and close and unlock logic for native ioctl access. */
    private abstract class DefaultIoctlProvider extends AbstractIoctlProvider
    {
        protected DefaultIoctlProvider()
        {
        }
        
        /** Open the driver interface.
         * @param size the size of the buffer that will be used to pass the request over.
         * @return a unique identifier for the new opened device.
         * @throws IOException a passthrough from a low-level exception. */
        protected Object lockImpl(int size)
            throws IOException
        {
            // A handle of 0 means the open failed. Any other value must later be passed to Close
            // exactly once through unlockImpl.
            long lock = Open(size);
            
            if (lock == 0) {
                throw new IOException("The device driver could not be opened");
            }

            // The native handle is boxed so it can travel as the generic lock object; unlockImpl
            // and executeImpl unbox it and expect exactly this type.
            return new Long(lock);
        }

        /** Close the opened interface. */
        protected void unlockImpl(Object lock)
        {
            ExpressSasRaid.this.Close(((Long)lock).longValue());
        }

        /** {@inheritDoc}
         * This default implementation extracts and passes the bytes on to the underlying code. */
        protected void executeImpl(Object lock, IoctlProvider.HwIoctl ioctl)
            throws IOException
        {
            // The whole backing array of the ioctl buffer is passed to the native code, not just
            // the region between position and limit.
            executeImpl(((Long)lock).longValue(), ioctl.getBytes().array());
        }

        /** Execute the given IoctlProvider command on the opened interface. */
        abstract void executeImpl(long lock, byte[] data)
            throws IOException;

        /** {@inheritDoc}
         * The device is accessible as long as the driver is not dead. */
        public boolean isAccessible()
        {
            return isDead() == false;
        }
    }

    /**
     * Builds the VDA proxy and CLI once, on first use, under the driver lock; later calls return
     * the same CLI. A failure leaves cli null, so the next call tries again.
     */
    public synchronized CLI getCli()
        throws java.io.IOException
    {
        if (cli == null) {
            // In degraded mode the refusal happens only on Mac OS X; other platforms go on to
            // build the proxy.
            if (isDegraded == true
                    && !remote && OS.isMacOSX()) {
                // The VDA interface is unavailable in degraded mode on Mac OS X
                throw new IOException("This functionality is unavailable while the adapter is degraded");
            }

            // Create the proxy
            AbstractIoctlProvider provider;
            // When a sysfs directory was found, VDA traffic goes through its "vda" entry instead
            // of the native ioctl calls.
            if (remote) {
                provider = new RemoteVdaIoctlProvider();
            } else if (sysfs != null) {
                provider = new SysfsIoctlProvider(new File(sysfs, "vda"));
            } else {
                provider = new VdaIoctlProvider();
            }

            // Format the name for use in a logger
            String unique = getControlledDevice().getName();
            // If the SAS address can be read, it replaces the device name as the logger suffix
            // with colons removed, e.g. "12:34:56" becomes "123456". If it cannot, the device name
            // is kept.
            try {
                unique = ((SasNvRam)getNvRam()).getSasAddress().toString();
                unique = unique.replaceAll(":", "");
            } catch (NvRamException ne) {
                System.err.println("Warning: No unique token for RAID log.  " + ne.toString());
            }

            // Create a logger unique to this adapter
            Logger parent = Logger.getLogger("com.pelravex.hba.ExpressSasRaid." + unique);

            // Create the VDA proxy for talking to the VDA subsystem
            vda = new VdaProviderAdapter(provider, getProviderType(), Logger.getLogger(parent.getName() + ".vda"));

            // Device ID 0x49 needs a version skew
            int devID = ((PciDevice)(super.controlledDevice)).properties.getDeviceID();
            // Packs 2, 0, 6 and 0 into one byte each, giving 0x02000600 (33555968). Every other
            // device ID uses 0.
            int versionSkew = (devID == 0x49)
                                ? ((2 << 24) | (0 << 16) | (6 << 8) | 0)
                                : 0;

            // Create the command line handler; an adapter that knows its RAID capabilities hands
            // them to the CLI.
            cli = super.controlledDevice instanceof RaidSupport
                ? new BinaryCLIImpl(vda, versionSkew, (RaidSupport)super.controlledDevice)
                : new BinaryCLIImpl(vda, versionSkew);
        }

        return cli;
    }

    /** Runs VDA tasks on the event dispatch thread. */
    static final VdaTaskExecutor EXECUTOR = new VdaTaskExecutor()
    {
        // On the dispatch thread the task runs at once, before execute returns. From any other
        // thread it is queued and runs later.
        public final void execute(Runnable task)
        {
            if (com.pelravex.system.EventDispatcher.isDispatchThread())
                task.run();
            else
                com.pelravex.system.EventDispatcher.enqueue(task);
        }
        
        public final boolean isExecutorThread()
        {
            return com.pelravex.system.EventDispatcher.isDispatchThread();
        }
    };

    /**
     * The manager is created once under the driver lock. Subclasses choose its adapter type by
     * overriding createRaidManager.
     */
    public synchronized RaidManager getRaidManager()
        throws IOException
    {
        if (manager == null) {
            manager = createRaidManager();
        }

        return manager;
    }

    RaidManager createRaidManager()
        throws IOException
    {
        // The cast assumes getCli always returns a BinaryCLIImpl, which holds because getCli only
        // ever creates one.
        return VdaRaidManager.newInstance((BinaryCLIImpl)getCli(), VdaRaidManager.AdapterType._3GB, EXECUTOR);
    }

    VdaProvider.Type getProviderType()
    {
        return VdaProvider.Type._3GB;
    }

    private synchronized native int ReadNvRam(byte[] nvram)
        throws IOException;

    private synchronized native boolean WriteNvRam(byte[] nvram)
        throws IOException;

    private synchronized native boolean DefaultNvRam(byte[] nvram)
        throws IOException;

    /**
     * The NVRAM natives and Open lock the driver instance. Close and the Execute calls do not.
     */
    private synchronized native long Open(int size)
        throws java.io.IOException;

    private native void Close(long lock);

    private native int ExecuteVdaCmd(long lock, byte[] data)
        throws java.io.IOException;

    private native int ExecuteFlashCmd(long lock, byte[] data, int flashCode)
        throws java.io.IOException;

    public static class CommonNvRam extends SasNvRam
    {
        protected CommonNvRam(NvRam.SPI spi)
            throws NvRamException
        {
            super(spi, 256);
        }

        protected CommonNvRam(AttoHBADriver driver)
            throws NvRamException
        {
            super(driver, 256);
        }

        // Hardware options
        /** {@inheritDoc}
         * @return true */
        public boolean supportsBootDriver()
        { return true; }

        /** {@inheritDoc}
         * @return true */
        public boolean supportsCommandThrottlePerLunEnabled()
        { return true; }

        /** {@inheritDoc}
         * @return true */
        public boolean supportsHeartbeatEnabled()
        { return true; }

        /** {@inheritDoc}
         * @return true */
        public boolean supportsNcqEnabled()
        { return true; }

        /** {@inheritDoc}
         * @return true */
        public boolean supportsDevWaitTime()
        { return true; }

        /** {@inheritDoc}
         * @return true */
        public boolean supportsDevWaitCount()
        { return true; }

        /** {@inheritDoc}
         * @return true */
        public boolean supportsSpinupDelay()
        { return true; }

        /** {@inheritDoc}
         * @return false */
        public boolean supportsPhySpeed(int phy)
        { return false; }

        /** {@inheritDoc}
         * @return the boot driver options supported */
        public BootDriver[] getBootDriverOptions()
        {
            return new BootDriver[] {
                    BootDriver.DISABLED,
                    BootDriver.ENABLED,
                    BootDriver.SCAN_ONLY,
                  };
        }

        /** {@inheritDoc}
         * @return the interrupt coalesce options */
        public InterruptCoalesce[] getInterruptCoalesceOptions()
        {
            return new InterruptCoalesce[] {
                    InterruptCoalesce.NONE,
                    InterruptCoalesce.MIN,
                    InterruptCoalesce.MID,
                    InterruptCoalesce.MAX,
                  };
        }

        /** {@inheritDoc}
         * @return 0 */
        public int getCommandThrottleMin()
        { return 0x00; }

        /** {@inheritDoc}
         * @return 255 */
        public int getCommandThrottleMax()
        { return 0xff; }

        /** {@inheritDoc}
         * @return the virtual SES mode options */
        public Set<VirtualSesMode> getVirtualSesModeOptions()
        {
            return EnumSet.of(VirtualSesMode.I2C, VirtualSesMode.SGPIO);
        }

        /** {@inheritDoc}
         * Translates the mode to its NVRAM byte value. */
        protected final byte getVirtualSesMode(VirtualSesMode virtual)
             throws InvalidDataException
        {
            // A null mode throws NullPointerException from the switch before the
            // InvalidDataException is reached.
            switch (virtual) {
            case SGPIO: return 0;
            case I2C: return 1;
            }

            throw new InvalidDataException("Unrecognized virtual SES mode setting: " + virtual);
        }

        /** {@inheritDoc}
         * Translates the NVRAM byte value to a mode, defaulting to SGPIO. */
        protected final VirtualSesMode getVirtualSesMode(byte virtual)
        {
            // Any byte other than 0 or 1 reads back as SGPIO, so a later write stores 0.
            switch (virtual) {
            case 0: return VirtualSesMode.SGPIO;
            case 1: return VirtualSesMode.I2C;
            }

            return VirtualSesMode.SGPIO;
        }
    }

    /** The factory for this driver. */
    protected static final class Factory
        extends DeviceDriver.Factory
    {
        private static final Factory INSTANCE = new Factory();

        public static Factory getInstance()
        { return INSTANCE; }

        /**
         * Returns null when this driver does not apply. Otherwise the score starts at 4000 for a
         * PCI mass storage controller, adds 1000 for a supported OS, and adds 2300 for an ATTO
         * vendor name, for a maximum of 7300. An OEM mapping to ExpressSasRaid2 scores 6300.
         */
        protected Probe probe(final Device parent, SystemObject.Handle handle, final DeviceDriver.Properties driverProps)
        {
            final String name = driverProps.getName();
            int score = 0;

            // Only PCI mass storage controllers are handled
            if ((driverProps.getControlledDevice()
                    instanceof PciMassStorageController) == false)
                return null;
            score += 4000;

            OemConfig oem = OemConfig.getInstance();
            if (oem != null) {
                OemConfig.DriverInfo info = oem.getDriverInfo(name);

                // An OEM mapping to ExpressSasRaid2 wins before any name check.
                if (info != null && info.getDriverClass().equals(ExpressSasRaid2.class)) {
                    ExpressSasRaid driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                    score += 2300;
                    return new Probe(driver, score);
                }
            }

            final OperatingSystem os = parent.getOperatingSystem();
            final ExpressSasRaid driver;
            // Detect Mac OS X devices
            if (os.isMacOSX()) {
                score += 1000;
                // The local system reports the bundle identifier among the raw properties; a
                // host's agent reports it as the name.
                Map<?, ?> raw = driverProps.getRawProperties();
                Object id = raw != null && raw.get("CFBundleIdentifier") != null
                        ? raw.get("CFBundleIdentifier") : name;
                // Bundle identifiers are compared case-sensitively, while the Windows and Linux
                // driver names below ignore case.
                if ("com.ATTO.driver.ATTOExpressSASRAID".equals(id))
                    driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
                else if ("com.ATTO.driver.ATTOExpressSASRAID2".equals(id))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else if ("com.ATTO.driver.ATTOThunderStreamSASRAID2".equals(id))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else if ("com.ATTO.driver.ATTOThunderLinkSASHBA".equals(id))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else
                    return null;
            } else if (os.isWindows()) {
                score += 1000;
                if ("ESasRaid".equalsIgnoreCase(name))
                    driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
                else if ("esas2rad".equalsIgnoreCase(name))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else if ("tssas2r".equalsIgnoreCase(name))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else if ("tlsash".equalsIgnoreCase(name))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else
                    return null;
            } else if (os.isLinux()) {
                score += 1000;
                if ("ESasRaid".equalsIgnoreCase(name))
                    driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
                else if ("ESas2Raid".equalsIgnoreCase(name))
                    driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
                else
                    return null;
            } else {
                return null;
            }

            // A matching vendor name raises the score
            String vendor = driverProps.getVendorName();
            if (vendor != null
                    && vendor.indexOf("ATTO Technology") != -1)
                score += 2300;
          
            return new Probe(driver, score);
        }
    }
}

// vim:sw=4:ts=4:et:
