package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FlashInfoException;
import com.pelravex.hba.flash.FlashProvider;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OemConfig;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;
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
import com.pelravex.system.event.FlashEvent;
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

/**
 * This class is the adapter object for the older ATTO HBAs.
 */
public class AttoSerialBusController extends PciSerialBusController
                                     implements AttoHBA {
    /** A subsystem ID whose probes are rejected by the default factory. */
    public static final int EXTRA_SUBSYSTEM_ID = 0x24;

    /** The operating system of the host of this device, for the subclasses. */
    protected final OperatingSystem os;

    /* The product name. */
    private final String adapterName;

    /* The Mac "binding"/class compatible IDs. */
    private final List<String> classIds;

    /**
     * Creates a new instance of this class with the specified parameters.
     *
     * @param parent        the parent of this device
     * @param handle        the system's handle for the object
     * @param adapterName   the product name or {@code null} for a default name
     * @param properties    the device's properties
     * @param classIds      the Mac "binding"/class compatible IDs
     */
    protected AttoSerialBusController(Device                parent,
                                      Handle                handle,
                                      String                adapterName,
                                      PciDevice.Properties  properties,
                                      List<String>          classIds) {
        // Only the exact base class puts the PCI name from super into its name, as "ATTO FC
        // Adapter (<PCI name>)". Subclasses take the default name tied to their own class instead.
        super(parent, handle, properties);
        os = getOperatingSystem();
        if ( adapterName == null ) {
            if ( getClass().equals(AttoSerialBusController.class) ) {
                this.adapterName = "ATTO FC Adapter (" + super.getName() + ")";
            } else {
                this.adapterName = AttoCommonHBA.getDefaultName(getClass());
            }
        } else {
            this.adapterName = adapterName;
        }
        // The list is wrapped, not copied, so later changes by the caller show through. A null
        // list throws NullPointerException here.
        this.classIds = Collections.unmodifiableList(classIds);
    }

    /**
     * Returns the device's flash.  The flash is automatically created when it
     * is first accessed.  If it is necessary to detect when the flash device
     * goes away and comes back (when it is caused by a driver being
     * unloaded/loaded) then a flash listener should be registered using the
     * {@link #addFlashListener addFlashListener}.
     *
     * @return  the device's flash that is usable now
     *
     * @throws FlashException
     *         if the flash could not be created
     */
    @Override
    public Flash getFlash()
            throws FlashException {
        return AttoCommonHBA.getFlash(this);
    }

    /**
     * Returns this device's addresses.  The address that is returned depends
     * on what the driver specifies but certain drivers will return other
     * address types.
     *
     * @return  the address which uniquely identifies the device to the fabric,
     *          usually the node WWN
     *
     * @throws IOException
     *         if the addresses are not available now
     */
    @Override
    public AddressList getDomainAddresses()
            throws IOException {
        return AttoCommonHBA.getDomainAddresses(this);
    }

    /**
     * Returns this device's name.  If no name was given at construction then
     * a default name is used.
     *
     * @return  this device's name
     */
    @Override
    public String getName() {
        return adapterName;
    }

    /**
     * Returns the channel number.  If this adapter has only a single channel
     * then this will return 0.
     *
     * @return  the channel number or 0 if the information is not available
     */
    public int getChannelNumber() {
        return AttoCommonHBA.getChannelNumber(properties);
    }

    /**
     * Indicates whether the specified device on the PCI bus is a sibling
     * of this adapter.  Two adapters are siblings if they are the same model,
     * are on the same PCI bus, have the same vendor ID, have the same
     * sub-vendor ID, and have the same sub-system ID.
     *
     * @param sibling   the possible sibling
     *
     * @return  {@code true} if this adapter has another port and the other
     *          port is on the same adapter
     */
    public boolean isSibling(PciDevice sibling) {
        return AttoCommonHBA.areSiblings(this, sibling);
    }

    /**
     * Returns a list of class compatible IDs for the specified PCI device for
     * binding on a Mac.  The IDs are returned in priority order - the more
     * specific IDs before the less specific ones.
     *
     * @return  an unmodifiable list of the IDs in priority order
     */
    public final List<String> getClassCompatibleIDs() {
        // Returns the same unmodifiable view on every call. Instances built by the generic Factory
        // always get an empty list.
        return classIds;
    }

    /**
     * Returns the compatible ID for this device.  This is based on the
     * device's properties.
     *
     * @return  the compatible ID
     */
    public final String getCompatibleID() {
        return AttoCommonHBA.getCompatibleID(properties);
    }

    /**
     * Returns this ATTO adapter's family.  This allows clients to
     * differentiate device families without having to query the device
     * properties to determine the family.  The default implementation returns
     * {@code UNKNOWN}.
     *
     * @return  the HBA family that this ATTO adapter belongs to
     */
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.UNKNOWN;
    }

    /**
     * Indicates whether this device is an ATTO ThunderLink.
     *
     * @return  {@code true} if this device is a ThunderLink
     */
    public boolean isThunderlink() {
        return AttoCommonHBA.isThunderlink(this);
    }

    /**
     * Creates a non-volatile RAM object.  The adapter does not support access
     * to the NVRAM;  override this method if access is supported.
     *
     * @param driver    the driver driver for this NVRAM
     *
     * @return  a new non-volatile RAM object
     *
     * @throws NvRamException
     *         unconditionally
     */
    protected NvRam createNvRam(AttoHBADriver driver)
            throws NvRamException {
        // Devices that build their NVRAM from the driver's SPI override createNvRam(NvRam.SPI),
        // whose default always throws.
        return createNvRam(driver.getNvRamSPI());
    }

    protected FlashProvider getFlashProvider() {
        // By default the driver's SPI is used unchanged; dual-chip adapters supply a
        // DualFlashProvider instead.
        return new FlashProvider() {
            public AbstractFlash.SPI getImpl(AbstractFlash.SPI spi, AttoHBADriver driver) {
                return spi;
            }
        };
    }

    /**
     * Subclasses that expose NVRAM through an SPI override this; the default always refuses.
     */
    protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
        throw new NvRamNotSupportedException("Access to the NVRAM on this device is not supported");
    }

    /**
     * Creates a flash object.  The adapter does not support access to the
     * flash;  override this method if falsh access is supported.
     *
     * @param driver    the driver for this flash
     *
     * @return  a new flash object
     *
     * @throws FlashException
     *         unconditionally
     */
    protected Flash createFlash(AttoHBADriver driver)
            throws FlashException {
        throw new
            FlashNotSupportedException("Access to the flash on this device " +
                                       "is not supported");
    }

    /**
     * Creates a flash object through the driver.  The flash ID is built from
     * the ATTO vendor ID and this device's sub-system ID.
     *
     * @param driver        the driver for the flash
     * @param compatible    the compatible IDs (not used)
     * @param length        the length passed on to the driver
     *
     * @return  a new flash object
     *
     * @throws FlashException
     *         if the flash could not be created
     */
    protected final Flash createFlash(AttoHBADriver driver,
                                      List<String>  compatible,
                                      int           length)
            throws FlashException {
        // The ID is the fixed prefix "pci117c," plus the sub-system ID in lowercase hex with no
        // padding. For example, sub-system ID 0x41 gives "pci117c,41". The compatible list is
        // ignored.
        final String id =
                "pci117c," + Integer.toHexString(properties.getSubSystemID());
        return driver.createFlash(id, length);
    }

    /**
     * Returns the adapter's PCIe properties.
     *
     * @return  the adapter's PCIe properties
     *
     * @throws IOException
     *         if the properties are not available to be queried
     */
    protected PcieProperties getPcieProperties()
            throws IOException {
        return AttoCommonHBA.getPcieProperties(this);
    }

    /**
     * Returns the compatible IDs for this driver.  There are two compatible
     * IDs.
     * <ol>
     *   <li>{@code ATTO,<name>}, where {@code <name>} is the default name
     *       for this class</li>
     *   <li>{@code pci<sub_vendor>,<sub_system>}, where {@code <sub_vendor>}
     *       is the hex sub-vendor ID and {@code <sub_system>} is the
     *       hex sub-system ID</li>
     * </ol>
     *
     * @return  a list containing the two compatible IDs in search order
     */
    protected List<String> createCompatibleIDs() {
        List<String> l = new ArrayList<>(2);
        // Search order matters: the class-name entry comes before the PCI pair.
        // Integer.toHexString drops leading zeros, so sub-vendor 0x117c with sub-system 0x0a gives
        // "pci117c,a".
        l.add("ATTO," + AttoCommonHBA.getDefaultName(getClass()));
        l.add("pci" +
              Integer.toHexString(properties.getSubSystemVendorID()) + "," +
              Integer.toHexString(properties.getSubSystemID()));
        return l;
    }

    /**
     * Processes an event from a driver.  When an ATTO HBA driver is unloaded
     * the flash listeners are told the flash is inaccessible before the event
     * is processed;  when one is loaded they are told it is accessible after
     * the event is processed.
     */
    @Override
    protected final void processDriverEvent(DeviceDriverEvent dde) {
        // Only ATTO HBA drivers change flash access. Events from any other driver go straight to
        // super.
        final boolean flashEvent = dde.getDriver() instanceof AttoHBADriver;

        // Listeners hear that the flash is gone before super handles the unload, while the old
        // driver is still attached.
        if ( flashEvent && (dde.getType() == DeviceDriverEvent.Type.UNLOADED) ) {
            flashEvents.fireFlashInaccessible();
        }
        super.processDriverEvent(dde);
        // Listeners hear that the flash is back only after super has handled the load, so the new
        // driver is in place when they react.
        if ( flashEvent && (dde.getType() == DeviceDriverEvent.Type.LOADED) ) {
            flashEvents.fireFlashAccessible();
        }
    }


    /* Event support. */
    private final FlashEventSupport flashEvents = new FlashEventSupport(this);

    //====================================================================
    // Flash event methods.
    //--------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFlashListener(FlashListener listener) {
        flashEvents.addFlashListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeFlashListener(FlashListener listener) {
        flashEvents.removeFlashListener(listener);
    }

    /**
     * Fires a flash inaccessible event.
     *
     * @param event     the event - it is ignored and null can be passed in
     */
    protected void fireFlashInaccessible(FlashEvent event) {
        // The argument is never used, so null is accepted.
        flashEvents.fireFlashInaccessible();
    }


    protected static abstract class DualFlashProvider implements FlashProvider {
        private Map<Object, DualFlashSPI> spis = new HashMap<>();

        public final AbstractFlash.SPI getImpl(
            AbstractFlash.SPI spi,
            AttoHBADriver     driver
        ) {
            PciDevice   device = (PciDevice) driver.getControlledDevice();
            Object          key = getSharedCookie(device);

            // The cookie is the map key pairing the two devices, so a null cookie is refused.
            if (key == null) {
                throw new NullPointerException();
            }

            // An entry stays in the map only until the second device of a pair claims it: the
            // first call creates and stores it, and the matching call removes it and fills in the
            // other side. A third call with the same cookie starts a new pair.
            DualFlashSPI    dspi = spis.remove(key);

            if (dspi == null) {
                dspi = new DualFlashSPI(this);
                spis.put(key, dspi);
            }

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

    private static class DualFlashSPI extends AbstractFlash.SPI {
        AbstractFlash.SPI   primary = null;
        AbstractFlash.SPI   secondary = null;
AttoHBADriver               driver1;
AttoHBADriver               driver2;
private final DualFlashProvider  provider;
        private final DeviceDriverListener  l = new DeviceDriverAdapter() {
            @Override
            public void driverUnloaded(DeviceDriverEvent dde) {
               DeviceDriver driver = dde.getDriver();

                // Only the side whose driver unloaded is cleared. When both sides are gone, the
                // entry is dropped from the provider and this listener unregisters itself. Until
                // then it stays registered with the global manager.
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
         * Writes need both chips, so the flash counts as accessible only while both drivers are
         * loaded.
         */
        protected boolean isAccessible() {
            return (driver1 != null) && (driver2 != null);
        }

        /**
         * Returns the primary side's driver, which is null after that driver unloads.
         */
        public DeviceDriver getDriver() {
            return driver1;
        }

        public void writeFlash(AbstractFlash flash, FlashData data)
            throws IOException {
            AbstractFlash.SPI   primary = this.primary;
            AbstractFlash.SPI   secondary = this.secondary;

            // Both fields are read together under the lock that the unload listener takes, so a
            // write never sees one chip cleared and the other not.
            synchronized (this) {
                primary = this.primary;
                secondary = this.secondary;
            }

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

            // The first chip's write may change the image in place, so a copy is kept and put back
            // before the second chip is written; both chips then receive the same bytes.
            byte[]  input = data.getFlash();
            byte[]  copy = new byte[input.length];
            FlashInfoException  ex = null;
            System.arraycopy(input, 0, copy, 0, copy.length);

            // A FlashInfoException from either chip is held until both chips have been written; if
            // both throw one, only the second survives. An IOException stops at once, so when chip
            // 1 fails chip 2 is never written.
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


            if (ex != null) {
                throw ex;
            }
        }

        public FlashData readFlash(AbstractFlash flash, FlashData data)
            throws IOException {
            // Reading needs one chip only, so the secondary serves when the primary driver is
            // gone.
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

        protected String GetVersion() throws IOException {
            AbstractFlash.SPI   primary = this.primary;

            // Unlike readFlash, this returns null instead of throwing when neither driver is
            // loaded.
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

    /**
     * This class is a PciDevice factory for ATTO serial bus controllers.
     */
    protected static class Factory extends PciDevice.Factory {
        /* The factory singleton. */
        static final Factory INSTANCE = new Factory();

        /**
         * This constructor is invisible because the factory is a singleton.
         */
        protected Factory() {
        }

        /**
         * This method determines whether a PCI device is an ATTO HBA.  If it
         * is then this method will create a probe for it.
         */
        @Override
        protected Probe probe(Device parent, Handle handle, Properties pciProps) {
            // Disabled when an OEM configuration is present.
            if ( OemConfig.getInstance() != null ) {
                // While an OEM configuration exists, this factory claims no device at all.
                return null;
            } else if ( ((pciProps.getClassCode() >> 16) == 0x0c) &&
                        (pciProps.getSubSystemVendorID() == 0x117c) ) {
                // The top byte of the 24-bit class code must be 0x0c and the sub-vendor must be
                // 0x117c. The score of 15,000 sits below DefaultFactory's 15,700, so a registered
                // vendor/device pair always carries the higher score.
                int score = 15_000;
                // The generic controller gets the default name and no class compatible IDs.
                PciDevice p = new AttoSerialBusController(parent, handle, null,
                                                          pciProps,
                                                          Collections.<String>emptyList());
                return new Probe(p, score);
            }
            return null;
        }
    }


    /* The device classes to load. */
    private static final String CLASSES[] =
    {
        "com.pelravex.hba.CelerityFC16.CelerityFC16",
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

    /*
     * Loads the device classes and registers the factories.
     */
    static {
        // Load and initialize all the classes.
        for ( int i = 0;  i < CLASSES.length;  ++i ) {
            // Only ClassNotFoundException is caught. A failing static initializer in a listed
            // class stops this class from initializing.
            try {
                // With initialize set to true, each listed class runs its static initializers now
                // rather than on first use. The last entry names a nested Factory class.
                Class.forName(CLASSES[i], true,
                              AttoSerialBusController.class.getClassLoader());
            } catch ( ClassNotFoundException cnfe ) {
                // A missing class is reported and otherwise ignored.
                System.err.println(cnfe);
            }
        }

        // Now push the factory out.
        PciDevice.Factory.register(Factory.INSTANCE, 0x0c);

        // Each driver factory is registered with PciSerialBusController as its device class,
        // matching CelerityFC's own check on the controlled device.
        ExpressFC.Factory.register(ExpressFC.Factory.getInstance(),
                                   PciSerialBusController.class);
        ExpressFC2.Factory.register(ExpressFC2.Factory.getInstance(),
                                    PciSerialBusController.class);
        CelerityFC.Factory.register(CelerityFC.Factory.getInstance(),
                                    PciSerialBusController.class);
    }


    /**
     * This default factory instantiates the device if a constructor has been
     * provided.
     */
    protected static class DefaultFactory extends Factory {
        /**
         * Creates a default instance of this factory and registers it.
         */
        static {
            // The single instance registers itself through the private constructor. This runs
            // once, when DefaultFactory is first initialized, for example on the first call to
            // register.
            new DefaultFactory();
        }


        //========================================================================
        // Static registration methods
        //------------------------------------------------------------------------

        /**
         * Registers an implementation to use for the devices with the specified
         * vendor ID (VID) and device ID (DID).  If a class is specified then it
         * must have a constructor with the following arguments:
         * <ol>
         *   <li><code>parent, Device - the parent device</code>
         *   <li><code>handle, Handle - the device handle</code>
         *   <li><code>pciProps, PciDevice.Properties - the PCI properties</code>
         * </ol>
         *
         * @param   vid     the vendor ID
         * @param   did     the device ID
         * @param   ssids   the sub-system IDs
         * @param   impl    the device implementation class;  typically
         *                  {@code AttoSerialBusController}
         *
         * @throws IllegalArgumentException
         *         if {@code ssids} is {@code null} or empty or if a device id
         *         for the specified vendor has already been registered
         */
        public static void register(int vid, int did, int []ssids,
                                    Class<? extends AttoSerialBusController> impl) {
            // Null or empty sub-system lists are rejected before the OEM check, so bad arguments
            // fail even when registration is disabled.
            if ( (ssids == null) || (ssids.length == 0) ) {
                throw new IllegalArgumentException();
            } else if ( OemConfig.getInstance() != null ) {
                // Disabled when an OEM configuration is present.
                return;
            }

            Object token = makeToken(vid, did);
            try {
                // impl may be null. The pair is still recorded, and its probes then return no
                // device.
                Constructor<? extends AttoSerialBusController> ctor = null;
                if ( impl != null ) {
                    // The constructor must declare exactly (Device, Handle, PciDevice.Properties).
                    // setAccessible lets probe call a non-public constructor.
                    ctor = impl.getDeclaredConstructor(CTOR_SIG);
                    ctor.setAccessible(true);
                }
                // This throws when the pair already holds a constructor.
                if ( CTORS.putIfAbsent(token, ctor) != null ) {
                    // IDs are printed unsigned, so -1 shows as ffffffff.
                    throw
                        new
                         IllegalArgumentException("The vendor ID of " +
                                        Long.toHexString(vid & 0xffffffffL) +
                                                               " and device ID of " +
                                        Long.toHexString(did & 0xffffffffL) +
                                                               " has already been " +
                                                               "registered");
                }
            } catch ( NoSuchMethodException nsme ) {
                // A missing constructor becomes the unchecked NoSuchMethodError, with the original
                // as its cause, so register declares no checked exception.
                throw
                    (Error)
                       new
                        NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }
            // Sub-system IDs are stored only once the constructor entry succeeded. The array is
            // kept, not copied, so later changes by the caller affect probes.
            SSIDS.put(token, ssids);
        }


        //========================================================================
        // Private members
        //------------------------------------------------------------------------

        /* This method does actual registration. */
        private DefaultFactory() {
            // Registered for base class 0x0c, the same class as the generic Factory singleton.
            PciDevice.Factory.register(this, 0x0c);
        }

        /* Probes a PCI device against the registered IDs. */
        @Override
        protected final Probe probe(Device parent, Handle handle,
                                    Properties pciProps) {
            // Uses the same key as register. An unregistered pair, another base class or another
            // sub-vendor gets no probe.
            final Object token = makeToken(pciProps.getVendorID(),
                                           pciProps.getDeviceID());
            int[] ssids = SSIDS.get(token);

            if ( ((pciProps.getClassCode() >> 16) != 0x0c) || (ssids == null) ||
                 (pciProps.getSubSystemVendorID() != 0x117c) ) {
                return null;
            }

            // Registered pairs start at 15,700. A listed sub-system ID adds 2,000, for 17,700.
            int score = 15_700;
            int ssid = pciProps.getSubSystemID();

            // This sub-system ID claims the device without creating one.
            if ( ssid == EXTRA_SUBSYSTEM_ID ) {
                // EXTRA_SUBSYSTEM_ID is checked before the registered list. It yields a probe with
                // no device and Integer.MAX_VALUE, the largest possible score.
                return new Probe(null, Integer.MAX_VALUE);
            }

            // Only the first match counts, so duplicates in the array add nothing more.
            for ( int i = 0;  i < ssids.length;  ++i ) {
                if ( ssids[i] == ssid ) {
                    score += 2_000;
                    break;
                }
            }

            Constructor<? extends AttoSerialBusController> ctor = CTORS.get(token);
            if ( ctor == null ) {
                // With no constructor registered, the device is claimed at its score but no object
                // is made.
                return new Probe(null, score);
            }

            Object []args = { parent, handle, pciProps };
            try {
                // A new device object is built on every probe call.
                return new Probe(ctor.newInstance(args), score);
            } catch ( IllegalAccessException iae ) {
                // Reflection failures become the matching Error, with the original as its cause.
                throw
                    (Error)
                        new IllegalAccessError(iae.getMessage()).initCause(iae);
            } catch ( InstantiationException ie ) {
                throw (Error)
                        new InstantiationError(ie.getMessage()).initCause(ie);
            } catch ( InvocationTargetException ite ) {
                // The constructor's own unchecked exceptions and errors are rethrown unwrapped. A
                // checked one is wrapped in UndeclaredThrowableException because probe declares
                // none.
                Throwable t = ite.getCause();
                if ( t instanceof RuntimeException ) {
                    throw (RuntimeException) t;
                } else if ( t instanceof Error ) {
                    throw (Error) t;
                }
                throw new UndeclaredThrowableException(t);
            }
        }

        /* Makes the lookup token for the specified vendor and device IDs. */
        private static Object makeToken(int vid, int did) {
            // vid fills the high 32 bits and did the low 32, and the result is boxed to a Long.
            // For example, vid 0x117c with did 0x64 gives 0x0000117c00000064.
            return ((long) vid << 32) | did;
        }

        /* The constructor signature. */
        private static final Class[] CTOR_SIG =
        {
            Device.class, Handle.class, PciDevice.Properties.class
        };

        /* The subsystem IDs based upon the vendor and device IDs. */
        private static final Map<Object, int[]> SSIDS =
                                                new HashMap<>();
        /* The vendor and device ID constructors. */
        private static final Map<Object, Constructor<? extends AttoSerialBusController>> CTORS =
                                                new HashMap<>();
    }
}
