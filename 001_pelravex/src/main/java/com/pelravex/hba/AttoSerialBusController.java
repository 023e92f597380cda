/*
 * Models a PCI serial-bus controller whose subsystem vendor ID is 0x117c, and connects it to the
 * PCI device factory system. Loading the class first loads a fixed list of adapter classes, then
 * registers a generic factory that scores 15000 for any matching device. DefaultFactory lets
 * subclasses register a constructor per vendor/device ID and scores such devices 15700, or 17700
 * when the subsystem ID is listed. Each started probe attaches a shared driver listener that turns
 * driver load and unload into flash accessible and inaccessible events. DualFlashProvider and
 * DualFlashSPI join two PCI functions that share a cookie, so that one flash write reaches both
 * chips.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FlashInfoException;
import com.pelravex.hba.flash.FlashProvider;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciSerialBusController;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceDriverEvent;
import com.pelravex.system.event.DeviceDriverListener;
import com.pelravex.system.event.FlashEventSupport;
import com.pelravex.system.event.FlashListener;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttoSerialBusController extends PciSerialBusController implements AttoHBA {
    /**
     * Subsystem ID 0x24 (36) makes DefaultFactory return a probe with no device at the largest
     * possible score.
     */
    public static final int EXTRA_SUBSYSTEM_ID = 0x24;
    private final String adapterName;
    protected final OperatingSystem os = OperatingSystem.getInstance();

    /**
     * Read-only view over the caller's list; the generic Factory passes an empty list here.
     */
    private final List<String> classIds;

    protected AttoSerialBusController(
        PciDevice.Properties properties,
        String              adapterName,
        List<String>        classIds,
        long                handle,
        String              auxiliaryID,
        String              identifier
    ) {
        super(properties, handle, auxiliaryID, identifier);

        // A null name picks a default: a plain AttoSerialBusController builds one from the
        // superclass name, while a subclass gets the default name that AttoCommonHBA gives its
        // class.
        if (adapterName == null) {
            if (getClass().equals(AttoSerialBusController.class)) {
                this.adapterName = "ATTO FC Adapter (" + super.getName() + ")";
            } else {
                this.adapterName = AttoCommonHBA.getDefaultName(getClass());
            }
        } else {
            this.adapterName = adapterName;
        }

        // Collections.unmodifiableList throws NullPointerException for a null list, so callers
        // must pass an empty list rather than null.
        this.classIds = Collections.unmodifiableList(classIds);
    }

    public Flash getFlash() throws FlashException {
        return AttoCommonHBA.getFlash(this);
    }

    public AddressList getDomainAddresses() throws IOException {
        return AttoCommonHBA.getDomainAddresses(this);
    }

    public String getName() {
        return adapterName;
    }

    public int getChannelNumber() {
        return AttoCommonHBA.getChannelNumber(properties);
    }

    public boolean isSibling(PciDevice device) {
        return AttoCommonHBA.areSiblings(this, device);
    }

    public final List<String> getClassCompatibleIDs() {
        return classIds;
    }

    public final String getCompatibleID() {
        return AttoCommonHBA.getCompatibleID(properties);
    }

    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.UNKNOWN;
    }

    /**
     * The default provider hands back the driver's SPI unchanged; a subclass can return a
     * DualFlashProvider so that two functions share one SPI.
     */
    protected FlashProvider getFlashProvider() {
        return new FlashProvider() {
            public AbstractFlash.SPI getImpl(AbstractFlash.SPI spi, AttoHBADriver driver) {
                return spi;
            }
        };
    }

    /**
     * Base behaviour refuses NVRAM access; only subclasses that override this support it.
     */
    protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
        throw new NvRamNotSupportedException("Access to the NVRAM on this device is not supported");
    }

    /**
     * Base behaviour refuses flash access; a subclass overrides this and usually calls the
     * three-argument createFlash below.
     */
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        throw new FlashNotSupportedException("Access to the flash on this device is not supported");
    }

    protected final Flash createFlash(
        AttoHBADriver driver,
        List<String>  compatible,
        int           length
    ) throws FlashException {
// The id is the fixed prefix plus the subsystem ID in lowercase hex without padding, e.g.
// subsystem ID 0x24 gives "pci117c,24"; the compatible list is not used to build it.
String      id = "pci117c," + Integer.toHexString(properties.getSubSystemID());
        return driver.createFlash(id, length);
    }

    protected PcieProperties getPcieProperties() throws IOException {
        return AttoCommonHBA.getPcieProperties(this);
    }

    /**
     * Produces two IDs in this order: "ATTO," plus the class's default name, then "pci" plus
     * subsystem vendor and subsystem IDs in hex, e.g. 0x117c and 0x41 give "pci117c,41".
     */
    protected List<String> createCompatibleIDs() {
        List<String> ids = new ArrayList<>(2);
        ids.add("ATTO," + AttoCommonHBA.getDefaultName(getClass()));
        ids.add(
            "pci"
                + Integer.toHexString(properties.getSubSystemVendorID())
                + ","
                + Integer.toHexString(properties.getSubSystemID())
        );

        return ids;
    }

    /**
     * Called by the Probe listener when a driver loads for this device; only an AttoHBADriver
     * makes the flash reachable, so other drivers fire nothing.
     */
    protected void driverLoaded(DeviceDriver driver) {
        if (driver instanceof AttoHBADriver) {
            flashEvents.fireFlashAccessible();
        }
    }

    /**
     * Mirror of driverLoaded: only the unloading of an AttoHBADriver tells flash listeners the
     * flash is gone.
     */
    protected void driverUnloaded(DeviceDriver driver) {
        if (driver instanceof AttoHBADriver) {
            flashEvents.fireFlashInaccessible();
        }
    }

    // Load the known adapter classes so that their factories get registered.
    static {
        // Each entry is loaded with initialization on, so the class's static initializer runs now;
        // the last entry names a nested factory class instead of the adapter class.
        String[]    classNames = {
            "com.pelravex.hba.CelerityFC_QE8.CelerityFC_QE8",
            "com.pelravex.hba.CelerityFC_QE8p.CelerityFC_QE8p",
            "com.pelravex.hba.CelerityFC_DE4.CelerityFC_DE4",
            "com.pelravex.hba.CelerityFC_DX4.CelerityFC_DX4",
            "com.pelravex.hba.CelerityFC_DX2.CelerityFC_DX2",
            "com.pelravex.hba.CelerityFC_XL2.CelerityFC_XL2",
            "com.pelravex.hba.ExpressPCIFC929.ExpressPCIFC929",
            "com.pelravex.hba.ExpressPCIFC929X.ExpressPCIFC929X",
            "com.pelravex.hba.ExpressPCIFC2312.ExpressPCIFC2312",
            "com.pelravex.hba.ExpressPCIFC2300.ExpressPCIFC2300$Factory",
        };

        for (int i = 0; i < classNames.length; i++) {
            try {
                Class.forName(
                    classNames[i],
                    true,
                    AttoSerialBusController.class.getClassLoader()
                );
            } catch (ClassNotFoundException cnfe) {
                // A missing class is only printed to standard error, and the loop goes on with the
                // remaining names.
                System.err.println(cnfe);
            }
        }

        // Registers the generic probe with 12 as its key, the same value the probes test against
        // the top byte of the class code.
        PciDevice.Factory.register(
            AttoSerialBusController.Factory.INSTANCE,
            12
        );
        // The three family factories are registered against the PciSerialBusController class after
        // the generic one.
        ExpressFC.Factory.register(
            ExpressFC.Factory.getInstance(),
            PciSerialBusController.class
        );
        ExpressFC2.Factory.register(
            ExpressFC2.Factory.getInstance(),
            PciSerialBusController.class
        );
        CelerityFC.Factory.register(
            CelerityFC.Factory.getInstance(),
            PciSerialBusController.class
        );
    }

    public void addFlashListener(FlashListener l) {
        flashEvents.addFlashListener(l);
    }

    public void removeFlashListener(FlashListener l) {
        flashEvents.removeFlashListener(l);
    }

    /**
     * Field initializers run before the constructor body, so this support object exists before any
     * driver event can reach driverLoaded or driverUnloaded.
     */
    private final FlashEventSupport flashEvents = new FlashEventSupport(this);

    /**
     * Pairs two PCI functions that share a cookie so they use one DualFlashSPI; subclasses define
     * the cookie and which function is primary.
     */
    protected static abstract class DualFlashProvider implements FlashProvider {
        /**
         * Holds a DualFlashSPI only between the first and second getImpl call for a cookie; the
         * second call removes it.
         */
        private Map<Object, DualFlashSPI> spis = new HashMap<>();

        public final AbstractFlash.SPI getImpl(
            AbstractFlash.SPI spi,
            AttoHBADriver     driver
        ) {
            PciDevice   device = (PciDevice) driver.getControlledDevice();
            Object          key = getSharedCookie(device);

            // A null cookie cannot key a pair, so it is rejected at once.
            if (key == null) {
                throw new NullPointerException();
            }

            // The first function of a pair finds nothing, creates the shared SPI and stores it;
            // the second removes that same SPI from the map, so a third call with the cookie
            // starts a new pair.
            DualFlashSPI    dspi = spis.remove(key);

            if (dspi == null) {
                dspi = new DualFlashSPI(this);
                spis.put(key, dspi);
            }

            // Fills the slot that matches this function's role and returns the same shared object
            // to both drivers.
            if (isPrimary(device)) {
                dspi.driver1 = driver;
                dspi.primary = spi;
            } else {
                dspi.driver2 = driver;
                dspi.secondary = spi;
            }

            return dspi;
        }

        public abstract Object getSharedCookie(PciDevice device);
        public abstract boolean isPrimary(PciDevice device);
    }

    /**
     * Spreads flash operations over the two SPIs of a paired device: writes go to both, reads and
     * version queries use one.
     */
    private static class DualFlashSPI extends AbstractFlash.SPI {
        AbstractFlash.SPI   primary = null;
        AbstractFlash.SPI   secondary = null;
AttoHBADriver               driver1;
AttoHBADriver               driver2;
private final DualFlashProvider  provider;
        /**
         * Registered for every driver in the manager, so it has to test which driver unloaded
         * before clearing a slot.
         */
        private final DeviceDriverListener  l = new DeviceDriverAdapter() {
            @Override
            public void driverUnloaded(DeviceDriverEvent dde) {
               DeviceDriver driver = dde.getDriver();

                if (driver == driver1) {
                    synchronized (DualFlashSPI.this) {
                        driver1 = null;
                        primary = null;
                    }
                } else if (driver == driver2) {
                    synchronized (DualFlashSPI.this) {
                        driver2 = null;
                        secondary = null;
                    }
                }

                // Once both drivers are gone the pair drops its map entry, but only if the entry
                // still points to this object, and then stops listening.
                if ((driver1 == null) && (driver2 == null)) {
                PciDevice   device = (PciDevice) driver.getControlledDevice();

                    Object      cookie = provider.getSharedCookie(device);

                    if (provider.spis.get(cookie) == DualFlashSPI.this) {
                        provider.spis.remove(cookie);
                    }
                    DeviceDriverManager.getInstance().removeDriverListener(this);
                }
            }
        };

        protected DualFlashSPI(DualFlashProvider provider) {
            this.provider = provider;
            DeviceDriverManager.getInstance().addDriverListener(l);
        }

        /**
         * Flash counts as accessible only while drivers for both functions are present.
         */
        protected boolean isAccessible() {
            return (driver1 != null) && (driver2 != null);
        }

        /**
         * The primary function's driver stands for the pair; it is null until the primary side has
         * been set up.
         */
        public DeviceDriver getDriver() {
            return driver1;
        }

        public void writeFlash(AbstractFlash flash, FlashData data)
            throws IOException {
            AbstractFlash.SPI   primary = this.primary;
            AbstractFlash.SPI   secondary = this.secondary;

            // Takes a consistent snapshot of both slots under the lock that the unload listener
            // uses to clear them.
            synchronized (this) {
                primary = this.primary;
                secondary = this.secondary;
            }

            // Both chips must be writable before anything is written, so a missing driver on
            // either side fails without touching the flash.
            if (primary == null) {
                throw new IOException(
"An ATTO driver is not loaded for the first device"
                );
            }

            if (secondary == null) {
                throw new IOException(
"An ATTO driver is not loaded for the second device"
                );
            }

            // The image is copied before the first write so the second chip gets the same bytes
            // even if writing the first changes the array in place.
            byte[]  input = data.getFlash();
            byte[]  copy = new byte[input.length];
            FlashInfoException  ex = null;
            System.arraycopy(input, 0, copy, 0, copy.length);

            // A FlashInfoException is held instead of thrown so chip 2 is still written; any other
            // IOException stops at once and is wrapped with the chip number.
            try {
                primary.writeFlash(flash, data);
            } catch (FlashInfoException fie) {
                ex = fie;
            }catch (IOException ioe) {
                throw new FlashException("PCI chip 1: " + ioe.getMessage(), ioe);
            }

            // Restore the image for the second chip.
            System.arraycopy(copy, 0, input, 0, copy.length);

            try {
                secondary.writeFlash(flash, data);
            } catch (FlashInfoException fie) {
                ex = fie;
            } catch (IOException ioe) {
                throw new FlashException("PCI chip 2: " + ioe.getMessage(), ioe);
            }


            // The held info exception is thrown only after both writes; if both chips raised one,
            // the second chip's is thrown.
            if (ex != null) {
                throw ex;
            }
        }

        /**
         * Reads from the primary chip, or from the secondary when the primary's driver is gone;
         * the failure message names the first device even when neither is present.
         */
        public FlashData readFlash(AbstractFlash flash, FlashData data)
            throws IOException {
            AbstractFlash.SPI   primary = this.primary;

            if (primary == null) {
                primary = secondary;

                if (primary == null) {
                    throw new IOException(
    "An ATTO driver is not loaded for the first device"
                    );
                }
            }

            return primary.readFlash(flash, data);
        }

        /**
         * Same fallback as readFlash, but with no SPI available the version is null instead of an
         * exception.
         */
        protected String GetVersion() throws IOException {
            AbstractFlash.SPI   primary = this.primary;

            if (primary == null) {
                primary = secondary;

                if (primary == null) {
                    return null;
                }
            }

            return primary.getVersion();
        }

        public String getVersion() throws IOException {
            return GetVersion();
        }

        protected boolean ReadFlash(FlashData data) throws IOException {
            return false;
        }

        protected boolean WriteFlash(FlashData data) throws IOException {
            return false;
        }
    }

    protected static class Factory extends PciDevice.Factory {
        static final Factory    INSTANCE = new Factory();

        /**
         * Claims any device whose class-code top byte is 12 and whose subsystem vendor is 0x117c,
         * building a plain instance with a default name and no class IDs at score 15000.
         */
        protected Probe probe(
            PciDevice.Properties    pciProps,
            long                    handle,
            String                  auxiliaryID,
            String                  identifier
        ) {
            if (
                (pciProps.getClassCode() >> 16 == 12)
                    && (pciProps.getSubSystemVendorID() == 0x117c)
            ) {
                int     score = 15000;
                PciDevice       device = new AttoSerialBusController(
                                            pciProps,
                                            null,
                                            Collections.<String>emptyList(),
                                            handle,
                                            auxiliaryID,
                                            identifier
                                        );

                return new Probe(device, score);
            } else {
                return null;
            }
        }

        /**
         * After the probe starts, a shared static listener forwards driver events for the probed
         * device to its driverLoaded and driverUnloaded.
         */
        protected static class Probe extends PciDevice.Factory.Probe {
            private static final DeviceDriverListener   LISTENER;
            private final PciDevice device;

            static {
                LISTENER = new DeviceDriverListener() {
                    public void driverLoaded(DeviceDriverEvent dde) {
                        DeviceDriver                driver = dde.getDriver();
                        // The cast holds because the listener is added only for devices that are
                        // AttoSerialBusController instances.
                        AttoSerialBusController dev = (AttoSerialBusController) driver.getControlledDevice();

                        dev.driverLoaded(driver);
                    }

                    public void driverUnloaded(DeviceDriverEvent dde) {
                        DeviceDriver                driver = dde.getDriver();
                        AttoSerialBusController dev = (AttoSerialBusController) driver.getControlledDevice();

                        dev.driverUnloaded(driver);
                    }
                };
            }

            public Probe(PciDevice device, int score) {
                super(device, score);
                this.device = device;
            }

            public void start() {
                super.start();

                // A probe with a null device, such as the one DefaultFactory builds for subsystem
                // ID 0x24, fails this test and gets no listener.
                if (device instanceof AttoSerialBusController) {
                    DeviceDriverManager.getInstance()
                                       .addDriverListener(device, LISTENER);
                }
            }
        }
    }

    /**
     * Chooses a registered subclass by PCI vendor and device ID and creates it through reflection.
     */
    protected static class DefaultFactory extends AttoSerialBusController.Factory {
        private static final Class[]                                CTOR_SIG;
        private static final Map<Object, int[]>                     SSIDS;
        private static final Map<Object, Constructor<? extends AttoSerialBusController>>  CTORS;

        static {
            // The registration runs before CTOR_SIG and the maps are assigned.
            PciDevice.Factory.register(
                new DefaultFactory(),
                12
            );
            // A registered subclass must declare a constructor taking (Properties, long, String,
            // String); it may be non-public because setAccessible is called on it.
            CTOR_SIG = new Class[] {
                PciDevice.Properties.class, long.class, String.class, String.class
            };
            SSIDS = new HashMap<>();
            CTORS = new HashMap<>();
        }

        public static void register(
            int                     vid,
            int                     did,
            int[]                   ssids,
            Class<? extends AttoSerialBusController>    impl
        ) {
            // At least one subsystem ID and an implementation class are required; an empty array
            // is rejected like null.
            if ((ssids == null) || (ssids.length == 0) || (impl == null)) {
                throw new IllegalArgumentException();
            }

            Object  token = makeToken(vid, did);

            try {
                Constructor<? extends AttoSerialBusController>   ctor = impl.getDeclaredConstructor(
                                                                                CTOR_SIG
                                                                            );

                ctor.setAccessible(true);

                // A second registration of the same vendor/device pair is rejected, and the first
                // constructor is kept.
                if (CTORS.putIfAbsent(token, ctor) != null) {
                    throw new IllegalArgumentException(
                            "The vendor ID of "
                                + Long.toHexString((long) vid & 0xFFFFFFFFL)
                                + " and device ID of "
                                + Long.toHexString((long) did & 0xFFFFFFFFL)
                                + " has already been registered"
                            );
                }
            } catch (NoSuchMethodException nsme) {
                // A subclass without the needed constructor is a programming error, so it becomes
                // a NoSuchMethodError that keeps the original cause.
                throw (Error) new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }

            // The subsystem list is stored only after the constructor is accepted, so both maps
            // hold the same keys.
            SSIDS.put(token, ssids);
        }

        /**
         * Packs vendor ID into the high 32 bits and device ID into the low ones, e.g. vendor
         * 0x117c and device 0x21 give 0x0000117C00000021.
         */
        private static Object makeToken(int vid, int did) {
            return new Long(((long) vid << 32) | (long) did);
        }

        private DefaultFactory() { }

        protected final Probe probe(
            PciDevice.Properties    pciProps,
            long                    handle,
            String                  auxiliaryID,
            String                  identifier
        ) {
            Object              token = makeToken(
                                            pciProps.getVendorID(),
                                            pciProps.getDeviceID()
                                        );
            int[]               ssids = SSIDS.get(token);

            // Requires serial-bus class 12, a registered vendor/device pair, and subsystem vendor
            // 0x117c.
            if (
                (pciProps.getClassCode() >> 16 == 12)
                    && (ssids != null)
                    && (pciProps.getSubSystemVendorID() == 0x117c)
            ) {
                int     score = 15700;
                int     ssid = pciProps.getSubSystemID();

                // This subsystem ID claims the device with no implementation.
                if (ssid == EXTRA_SUBSYSTEM_ID) {
                    return new Probe(null, Integer.MAX_VALUE);
                }

                // Registered subsystem IDs add 2000 (0x07D0), e.g. 15700 becomes 17700; an
                // unlisted ID still creates the device at 15700.
                for (int i = 0; i < ssids.length; i++) {
                    if (ssids[i] == ssid) {
                        score += 0x07D0;
                        break;
                    }
                }

                // The handle is boxed because reflective calls take objects; newInstance unboxes
                // it to the long parameter.
                Object[]    args = new Object[] {
                                    pciProps,
                                    new Long(handle),
                                    auxiliaryID,
                                    identifier
                                };

                try {
                    return new Probe(
                        CTORS.get(token).newInstance(args),
                        score
                    );
                } catch (IllegalAccessException iae) {
                    throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
                } catch (InstantiationException ie) {
                    throw (Error) new InstantiationError(ie.getMessage()).initCause(ie);
                } catch (InvocationTargetException ite) {
                    // Exceptions thrown inside the subclass constructor are unwrapped: unchecked
                    // ones go out as they are, and checked ones are wrapped in
                    // UndeclaredThrowableException.
                    Throwable   t = ite.getCause();

                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    } else if (t instanceof Error) {
                        throw (Error) t;
                    } else {
                        throw new UndeclaredThrowableException(t);
                    }
                }
            } else {
                return null;
            }
        }
    }
}
