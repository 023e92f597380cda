package com.pelravex.hba;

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
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.device.pci.PcieProperties;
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
 * The <code>AttoMassStorageController</code> class is used to represent
 * storage controllers that ATTO has created.
 *
 * <p>
 * By default, this class will be used when the Class Code is
 * 1 (which represents all mass storage devices) and the Sub System Vendor
 * ID is 4476.  If a class is registered with the {@link DefaultFactory} for
 * a specific Vendor ID and Device ID, then that class is created instead,
 * with a higher score when the subsystem ID is one of the registered ones.
 * A subsystem ID of {@link #EXTRA_SUBSYSTEM_ID} claims the device without
 * creating an instance.
 * </p>
 */
public class AttoMassStorageController extends PciMassStorageController
        implements AttoHBA {

    /**
     * The Extra Subsystem ID (36), for which a device is claimed but no
     * controller is created.
     */
    public static final int EXTRA_SUBSYSTEM_ID = 36;

    /**
     * Loads and initializes one model class by name. A missing class is only printed to standard
     * error, so the remaining loads and registrations still run. An error thrown by the class's
     * own static initializer is not caught and aborts initialization of this class.
     */
    private static final void tryLoader(String className) {
        String[] cl = { className };
        for (int i=0; i < cl.length; i++) {
            try {
                // Passing true runs the loaded class's static initializer right away, which is
                // what lets a model class register itself just by being named here.
                Class.forName(cl[i], true,
                    AttoMassStorageController.class.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                System.err.println(cnfe);
            }
        }
    }

    // Static Initializer to do the Factory Registrations for us
    static {
        // Load the model classes so that they register themselves
        tryLoader("com.pelravex.hba.ExpressSAS_IOC340.ExpressSAS_IOC340");
        tryLoader("com.pelravex.hba.ExpressSAS_PM8001.ExpressSAS_PM8001");
        tryLoader("com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348");
        tryLoader("com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx");
        // A name ending in $Factory is the binary name of a nested class, so only that nested
        // class is initialized, not its outer class.
        tryLoader("com.pelravex.hba.ExpressPCIFC2200.ExpressPCIFC2200$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIFC.ExpressPCIFC$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIProUL4D.ExpressPCIProUL4D$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIProU366.ExpressPCIProU366$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIProUL3D.ExpressPCIProUL3D$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIProUL2D.ExpressPCIProUL2D$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIProLVD.ExpressPCIProLVD$Factory");
        tryLoader("com.pelravex.hba.ExpressPCIPro.ExpressPCIPro$Factory");
        
        // Common Handlers
        PciDevice.Factory.register(AttoMassStorageController.Factory.INSTANCE, 1);
        ExpressFC.Factory.register(ExpressFC.Factory.getInstance(),
            PciMassStorageController.class);
        Express.Factory.register(Express.Factory.getInstance(),
            PciMassStorageController.class);
        Express2.Factory.register(Express2.Factory.getInstance(),
            PciMassStorageController.class);
        ExpressSasRaid.Factory.register(ExpressSasRaid.Factory.getInstance(),
            PciMassStorageController.class);
        ExpressSasHba.Factory.register(ExpressSasHba.Factory.getInstance(),
            PciMassStorageController.class);
    }

    // The name for this device
    private final String adapterName;

    // The OS instance that the system is running off of
    protected final OperatingSystem os;

    // The Class-specific Compatible IDs
    private final List<String> classIds;

    /**
     * Creates a <code>AttoMassStorageController</code> for the given
     * properties and the human-readable name for the adapter.
     *
     * @param properties The properties to be used
     * @param adapterName The name to use, or <code>null</code> to generate a
     *   name
     * @param classIds Class-specific Compatible IDs
     * @param handle The handle of the node that is associated with this device
     * @param auxiliaryID The auxiliary ID of the PCI device
     * @param identifier The identifier of the PCI device
     */
    protected AttoMassStorageController(PciDevice.Properties properties,
            String adapterName, List<String> classIds,
            long handle, String auxiliaryID, String identifier) {
        // The superclass constructor runs before the flashEvents field initializer, so flashEvents
        // is still null while it runs. A null classIds makes Collections.unmodifiableList throw
        // NullPointerException, which is why Factory.probe passes an empty list.
        super(properties, handle, auxiliaryID, identifier);
        // Setup OS for the subclasses
        os = OperatingSystem.getInstance();

        // Figure out the human-readable name for this adapter
        if (adapterName == null) {
            // Only the exact class gets the generic name. super.getName() is used because
            // getName() here is final and returns adapterName, which is still null at this point.
            // Subclasses take their name from AttoCommonHBA.getDefaultName.
            if (this.getClass().equals(AttoMassStorageController.class)) {
                // By default, just call this an ATTO adapter
                this.adapterName = "ATTO SCSI Adapter (" + super.getName() + ")";
            } else {
                // Get the default name for this adapter
                this.adapterName = AttoCommonHBA.getDefaultName(this.getClass());
            }
        } else {
            this.adapterName = adapterName;
        }
        // Create the Class-specific Compatible ID List
        this.classIds = Collections.unmodifiableList(classIds);
    }

    /**
     * Gets the domain addresses of the child nodes of this device.
     *
     * @return The domain addresses
     * @throws IOException if the request cannot be performed
     */
    public AddressList getDomainAddresses() throws IOException {
        return AttoCommonHBA.getDomainAddresses(this);
    }

    /**
     * Gets the Flash object that refers to the flash module in the device
     * where this instance corresponds.
     *
     * @return The Flash object
     * @throws FlashException if the flash cannot be accessed
     */
    public Flash getFlash()
            throws FlashException {
        return AttoCommonHBA.getFlash(this);
    }

    // The human-readable name of this adapter
    public final String getName() {
        return adapterName;
    }

    public int getChannelNumber() {
        return AttoCommonHBA.getChannelNumber(properties);
    }

    public boolean isSibling(PciDevice device) {
        return AttoCommonHBA.areSiblings(this, device);
    }

    public final List<String> getClassCompatibleIDs() {
        // This is an unmodifiable view over the list given to the constructor, not a copy, so
        // later changes the caller makes to that list still show through.
        return classIds;
    }

    public final String getCompatibleID() {
        return AttoCommonHBA.getCompatibleID(properties);
    }

    /**
     * Gets the Family of HBA that this device resides under.
     *
     * @return The Family of HBA that this device resides under
     */
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.UNKNOWN;
    }

    /**
     * Creates an NV-RAM object that corresponds with this device.
     * This defaults to throwing the {@link NvRamNotSupportedException};
     * subclasses that handle their own type of NV-RAM override it.
     *
     * @param spi The SPI bus to use
     * @return The NvRam object
     * @throws NvRamException if there is trouble when creating the object
     */
    protected NvRam createNvRam(NvRam.SPI spi)
                            throws NvRamException {
        // Assume we cannot do this here
        throw new NvRamNotSupportedException(
            "Access to the NVRAM on this device is not supported");
    }

    /**
     * Creates a Flash object that corresponds with this device.
     * This defaults to throwing the {@link FlashNotSupportedException};
     * subclasses that handle their own type of Flash override it, and can use
     * the {@link #createFlash(AttoHBADriver, List, int) createFlash} method
     * to have the driver create the instance.
     *
     * @param driver The HBA driver from which the flash should be created
     * @return The Flash object
     * @throws FlashException if there is trouble when creating the object
     */
    protected Flash createFlash(AttoHBADriver driver)
                            throws FlashException {
        // Assume we cannot do this here
        throw new FlashNotSupportedException(
            "Access to the flash on this device is not supported");
    }

    /**
     * Creates a Flash object through the given driver, using the
     * {@link #getCompatibleID() compatible ID} of this device.
     *
     * @param driver The HBA driver from which the flash should be created
     * @param compatible The compatible IDs (not used)
     * @param expectedLength The length of the Flash, in bytes
     * @return The Flash object
     * @throws FlashException if there is trouble when creating the object
     */
    protected final Flash createFlash(AttoHBADriver driver,
            List<String> compatible, int expectedLength)
                throws FlashException {
        // Allow the driver to verify the compatibilities
        return driver.createFlash(getCompatibleID(), expectedLength);
    }

    /**
     * Gets the PCIe Properties of this device.
     *
     * @return The PCIe Properties
     * @throws IOException if the request cannot be performed
     */
    protected PcieProperties getPcieProperties()
                             throws IOException {
        return AttoCommonHBA.getPcieProperties(this);
    }

    /**
     * Creates the list of Compatible IDs for this device: the default
     * adapter name and the PCI subsystem vendor and subsystem IDs.
     *
     * @return The list of Compatible IDs
     */
    protected List<String> createCompatibleIDs() {
        // The default adapter name comes first and the subsystem IDs second. For example,
        // subsystem vendor ID 4476 and subsystem ID 36 give "pci117c,24": Integer.toHexString
        // writes lowercase digits with no zero padding.
        List<String> l = new ArrayList<String>(2);
        // The first compatible ID is the default Adapter Name
        l.add("ATTO," + AttoCommonHBA.getDefaultName(this.getClass()));

        // The second compatible ID is the PCI subsystem vendor and subsystem ID
        l.add("pci" + Integer.toHexString(properties.getSubSystemVendorID())
            + "," + Integer.toHexString(properties.getSubSystemID()));
        return l;
    }

    /**
     * Fires the Flash accessible event when an HBA driver is loaded.
     * 
     * @param driver The driver that just loaded
     */
    protected void driverLoaded(DeviceDriver driver) {
        if (driver instanceof AttoHBADriver) {
            // Only ATTO HBA drivers make the flash reachable; any other driver loading on this
            // device fires nothing.
            flashEvents.fireFlashAccessible();
        }
    }

    /**
     * Fires the Flash inaccessible event when an HBA driver is unloaded.
     *
     * @param driver The driver that just unloaded
     */
    protected void driverUnloaded(DeviceDriver driver) {
        if (driver instanceof AttoHBADriver) {
            // The event built here reaches overriders of fireFlashInaccessible; the base version
            // does not forward it to flashEvents.
            fireFlashInaccessible(new FlashEvent(this));
        }
    }

    // The Support for managing the Flash Listeners
    private final FlashEventSupport flashEvents =
        new FlashEventSupport(this);

    ///////////////////////
    //The flash listeners//
    ///////////////////////
    public void addFlashListener(FlashListener l) {
        flashEvents.addFlashListener(l);
    }
    public void removeFlashListener(FlashListener l) {
        flashEvents.removeFlashListener(l);
    }

    protected void fireFlashInaccessible(FlashEvent fe) {
        flashEvents.fireFlashInaccessible();
    }

    // The Utility Factory that registers defaults and can have more added
    protected static class DefaultFactory extends AttoMassStorageController.Factory {

        /**
         * These are the exact parameter types a registered class must declare. Long.TYPE is the
         * primitive long, so a constructor taking Long does not match.
         */
        private static final Class[] CTOR_SIG = {
                PciDevice.Properties.class,
                Long.TYPE,
                String.class,
                String.class
            };

        // The registered subsystem IDs and constructors, keyed by vendor/device ID
        private static final Map<Object,int[]> SSIDS;
        private static final Map<Object,Constructor<? extends AttoMassStorageController>> CTORS;
        static {
            // This runs once, the first time DefaultFactory is initialized, for instance on the
            // first register call from a model class. It adds this factory to the class code 1
            // factories next to the generic INSTANCE.
            PciDevice.Factory.register(new DefaultFactory(), 1);
            SSIDS = new HashMap<Object,int[]>();
            CTORS = new HashMap<Object,Constructor<? extends AttoMassStorageController>>();
        }

        /**
         * This will make it so the actual implementation class will be
         * created when the default factory is called.
         *
         * <p>
         * A Vendor ID and Device ID combination can only be registered once.
         * </p>
         *
         * @param vendorID The Vendor ID to be listed under
         * @param deviceID The Device ID to be listed under
         * @param subsystemIDs The subsystem IDs to link the class to
         * @param cls The implementation class to be constructed, which must
         *   have a constructor identical to
         *   <pre>
         *   AttoMassStorageController(PciDevice.Properties,long,String,String);
         *   </pre>
         */
        public static void register(int vendorID, int deviceID,
                int[] subsystemIDs,
                Class<? extends AttoMassStorageController> cls) {
            // All three checks throw before anything is stored, so a rejected call leaves both
            // maps untouched.
            if (subsystemIDs == null || subsystemIDs.length == 0 || cls == null) {
                throw new IllegalArgumentException();
            }
            // The subsystem ID array is stored as given, not copied, so later changes by the
            // caller alter which devices match.
            final Object token = makeToken(vendorID, deviceID);
            try {
                Constructor<? extends AttoMassStorageController> ctor =
                    cls.getDeclaredConstructor(CTOR_SIG);
                // This lets probe invoke a non-public constructor through newInstance.
                ctor.setAccessible(true);
                if (CTORS.putIfAbsent(token, ctor) != null) {
                    // Masking with 0xFFFFFFFFL prints each ID as unsigned 32-bit hex, so -1 shows
                    // as ffffffff rather than sixteen f's.
                    throw new IllegalArgumentException("The vendor ID of "
                            + Long.toHexString(vendorID & 0xFFFFFFFFL)
                            + " and device ID of "
                            + Long.toHexString(deviceID & 0xFFFFFFFFL)
                            + " has already been registered");
                }
            } catch (NoSuchMethodException nsme) {
                // An unchecked NoSuchMethodError means register needs no throws clause, and a
                // class without the required constructor fails at registration rather than at
                // probe time.
                throw (Error)new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }
            // Associate the subsystem IDs with this vendor/device combination
            SSIDS.put(token, subsystemIDs);
        }

        // Builds the lookup key from the vendor and device IDs
        private static Object makeToken(int vendorID, int deviceID) {
            // The vendor ID fills the high 32 bits and the device ID the low 32. For example,
            // vendor 0x117C and device 0x0042 give 0x0000117C00000042. The device ID is
            // sign-extended when widened, so it stays in the low half only when it is
            // non-negative.
            return new Long((((long)vendorID) << 32) | deviceID);
        }

        // The Factory is a singleton
        private DefaultFactory() {}

        protected final PciDevice.Factory.Probe probe(PciDevice.Properties pciProps, long handle,
                String auxiliaryID, String identifier) {
            final Object token = DefaultFactory.makeToken(pciProps.getVendorID(), pciProps.getDeviceID());
            // ssids is null when no class was registered for this vendor/device pair; null is then
            // returned so other factories can claim the device. CTORS always has an entry when
            // SSIDS does, because register stores the constructor first. getClassCode() >> 16
            // keeps the PCI base class, e.g. 0x010400 >> 16 = 1, mass storage.
            final int[] ssids = SSIDS.get(token);
            // Quick sanity check (should not die)
            if (((pciProps.getClassCode() >> 16) == 1) && (ssids != null)
                    && (pciProps.getSubSystemVendorID() == 4476)) {

                // Check the subsystem ID
                int score = 15700;
                // The base score of 15700 beats the generic Factory's 15000. A listed subsystem ID
                // adds 2000 for 17700, and an unlisted one still gets the registered class at
                // 15700.
                final int ssid = pciProps.getSubSystemID();
                // This is checked before any constructor runs, so this subsystem never gets an
                // instance. Integer.MAX_VALUE is the highest score an int can carry, and
                // Probe.start adds no listener for the null device.
                if (ssid == EXTRA_SUBSYSTEM_ID) {
                    // Claim the device without creating a controller
                    return new Probe(null, Integer.MAX_VALUE);
                }
                check_ssids: for (int i=0; i < ssids.length; i++) {
                    if (ssids[i] == ssid) {
                        score += 2000;
                        // Stopping at the first match means a subsystem ID listed twice still adds
                        // 2000 only once.
                        break check_ssids;
                    }
                }
                // Attempt to create a device that corresponds with the requested
                // parameters.
                final Object[] args = {pciProps, new Long(handle), auxiliaryID, identifier};
                // The handle is boxed because newInstance takes Object arguments and unboxes it
                // for the long parameter.
                try {
                    return new Probe(
                        CTORS.get(token).newInstance(args), score);
                } catch (IllegalAccessException iae) {
                    // Should NOT get this error
                    throw (Error)new IllegalAccessError(
                        iae.getMessage()).initCause(iae);
                } catch (InstantiationException ie) {
                    // Should NOT get this error
                    throw (Error)new InstantiationError(
                        ie.getMessage()).initCause(ie);
                } catch (InvocationTargetException ite) {
                    // Unchecked exceptions and errors from the model constructor are rethrown
                    // unchanged. A checked one is wrapped in UndeclaredThrowableException, since
                    // probe declares none.
                    Throwable t = ite.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    } else if (t instanceof Error) {
                        throw (Error)t;
                    } else {
                        throw new UndeclaredThrowableException(t);
                    }
                }
            }
            return null;
        }
    }

    // The Factory that creates a generic controller for any ATTO mass
    // storage device
    protected static class Factory extends PciDevice.Factory {

        // The shared instance of the generic ATTO factory
        static final AttoMassStorageController.Factory INSTANCE = new AttoMassStorageController.Factory();

        // Figure out if we recognize the PCI Properties
        protected PciDevice.Factory.Probe probe(PciDevice.Properties pciProps, long handle,
                String auxiliaryID, String identifier) {

            if (((pciProps.getClassCode() >> 16) == 1)
                    && (pciProps.getSubSystemVendorID() == 4476)) {
                // This is a generic match for any ATTO-subsystem mass storage device. It scores
                // below DefaultFactory's 15700, so a registered model class wins when both match.
                int score = 15000;
                PciDevice d = new AttoMassStorageController(pciProps, null,
                    Collections.<String>emptyList(),
                    handle, auxiliaryID, identifier);
                return new Probe(d, score);
            }
            return null;
        }

        // The Probe to return that will subscribe the device to driver
        // load and unload events
        protected static class Probe extends PciDevice.Factory.Probe {

            // The Listener for detecting Flash accessibility
            private static final DeviceDriverListener LISTENER =
                    new DeviceDriverListener() {
                    // One listener instance is shared by all devices. The cast holds because start
                    // attaches it only to AttoMassStorageController devices.
                    public void driverLoaded(DeviceDriverEvent dde) {
                        DeviceDriver driver = dde.getDriver();
                        AttoMassStorageController dev = (AttoMassStorageController)
                            driver.getControlledDevice();
                        dev.driverLoaded(driver);
                    }
                    public void driverUnloaded(DeviceDriverEvent dde) {
                        DeviceDriver driver = dde.getDriver();
                        AttoMassStorageController dev = (AttoMassStorageController)
                            driver.getControlledDevice();
                        dev.driverUnloaded(driver);
                    }
                };

            // The Device to use
            private final PciDevice device;

            public Probe(PciDevice device, int score) {
                super(device, score);
                this.device = device;
            }

            public void start() {
                // The listener is added only after the base start. The instanceof check also skips
                // the null device of the extra-subsystem probe.
                super.start();
                if (device instanceof AttoMassStorageController) {
                    DeviceDriverManager.getInstance().addDriverListener(
                        device, LISTENER);
                }

            }
        }
    }
}
