package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciNetworkController;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>AttoNetworkController</code> class is used to represent
 * network controllers that ATTO has created.
 *
 * <p>
 * By default, this class will be used when the Class Code is
 * 2 (which represents all network devices) and the Sub System Vendor
 * ID is 4476.  If a class is registered with the {@link DefaultFactory} for
 * a specific Vendor ID and Device ID, then that class is created instead,
 * with a higher score when the subsystem ID is one of the registered ones.
 * A subsystem ID of {@link #EXTRA_SUBSYSTEM_ID} claims the device without
 * creating an instance.
 * </p>
 */
public class AttoNetworkController extends PciNetworkController
        implements AttoHBA {

    /**
     * The Extra Subsystem ID (36), for which a device is claimed but no
     * controller is created.
     */
    public static final int EXTRA_SUBSYSTEM_ID = 36;

    /**
     * Loads one model class by name. A missing class is only printed to standard error, so the
     * registrations below still run; an error from that class's static initializer is not caught.
     */
    private static final void tryLoader(String className) {
        String[] cl = { className };
        for (int i=0; i < cl.length; i++) {
            try {
                // Passing true runs the model class's static initializer now, which is how it
                // registers itself.
                Class.forName(cl[i], true,
                    AttoNetworkController.class.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                System.err.println(cnfe);
            }
        }
    }

    // Static Initializer to do the Factory Registrations for us
    static {
        // Load the model classes so that they register themselves
        tryLoader("com.pelravex.hba.FastFrame.FastFrame");
        // 2 is the PCI base class that Factory.probe compares against the top byte of the class
        // code.
        PciDevice.Factory.register(AttoNetworkController.Factory.INSTANCE, 2);
        FastFrm.Factory.register(FastFrm.Factory.getInstance(), PciNetworkController.class);
    }

    // The name for this device
    private final String adapterName;

    /**
     * Creates a <code>AttoNetworkController</code> for the given
     * properties and the human-readable name for the adapter.
     *
     * @param properties The properties to be used
     * @param adapterName The name to use, or <code>null</code> to generate a
     *   name
     * @param handle The handle of the node that is associated with this device
     * @param auxiliaryID The auxiliary ID of the PCI device
     * @param identifier The identifier of the PCI device
     */
    protected AttoNetworkController(PciDevice.Properties properties,
            String adapterName, long handle, String auxiliaryID, String identifier) {
        // The superclass constructor runs before the flashEvents field initializer, so flashEvents
        // is null during it.
        super(properties, handle, auxiliaryID, identifier);

        // Figure out the human-readable name for this adapter
        if (adapterName == null) {
            // Only the exact class gets the generic name. super.getName() is used because
            // getName() is final and returns adapterName, which is not yet set here.
            if (this.getClass().equals(AttoNetworkController.class)) {
                // By default, just call this an ATTO adapter
                this.adapterName = "ATTO Network Adapter (" + super.getName() + ")";
            } else {
                // Get the default name for this adapter
                this.adapterName = AttoCommonHBA.getDefaultName(this.getClass());
            }
        } else {
            this.adapterName = adapterName;
        }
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

    /**
     * This always returns the same immutable empty list, so callers cannot add to it.
     */
    public final List<String> getClassCompatibleIDs() {
        // Network controllers have no class-specific compatible IDs
        return Collections.<String>emptyList();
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
     * the {@link #createFlash(AttoHBADriver, int) createFlash} method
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
     * @param expectedLength The length of the Flash, in bytes
     * @return The Flash object
     * @throws FlashException if there is trouble when creating the object
     */
    protected final Flash createFlash(AttoHBADriver driver, int expectedLength)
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
     * Fires the Flash accessible event when an HBA driver is loaded.
     * 
     * @param driver The driver that just loaded
     */
    protected void driverLoaded(DeviceDriver driver) {
        if (driver instanceof AttoHBADriver) {
            // Only ATTO HBA drivers make the flash reachable; other drivers fire nothing.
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
            // Overriders of fireFlashInaccessible receive this event; the base version does not
            // forward it.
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
    protected static class DefaultFactory extends AttoNetworkController.Factory {

        /**
         * These are the exact parameter types a registered class must declare. Long.TYPE is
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
        private static final Map<Object,Constructor<? extends AttoNetworkController>> CTORS;
        static {
            // This runs once, when DefaultFactory is first initialized, such as on the first
            // register call, and joins the class code 2 factories.
            PciDevice.Factory.register(new DefaultFactory(), 2);
            SSIDS = new HashMap<Object,int[]>();
            CTORS = new HashMap<Object,Constructor<? extends AttoNetworkController>>();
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
         *   AttoNetworkController(PciDevice.Properties,long,String,String);
         *   </pre>
         */
        public static void register(int vendorID, int deviceID,
                int[] subsystemIDs,
                Class<? extends AttoNetworkController> cls) {
            // Every check throws before either map is changed.
            if (subsystemIDs == null || subsystemIDs.length == 0 || cls == null) {
                throw new IllegalArgumentException();
            }
            // The subsystem ID array is kept by reference, so caller changes after registering
            // alter matching.
            final Object token = makeToken(vendorID, deviceID);
            try {
                Constructor<? extends AttoNetworkController> ctor =
                    cls.getDeclaredConstructor(CTOR_SIG);
                ctor.setAccessible(true);
                // A second registration of the same vendor/device pair is rejected with
                // IllegalArgumentException. The 0xFFFFFFFFL mask prints each ID as unsigned 32-bit
                // hex.
                if (CTORS.containsKey(token)) {
                    throw new IllegalArgumentException("The vendor ID of "
                            + Long.toHexString(vendorID & 0xFFFFFFFFL)
                            + " and device ID of "
                            + Long.toHexString(deviceID & 0xFFFFFFFFL)
                            + " has already been registered");
                }
                CTORS.put(token, ctor);
            } catch (NoSuchMethodException nsme) {
                // NoSuchMethodError is unchecked, so a class lacking the required constructor
                // fails at registration with no throws clause needed.
                throw (Error)new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }
            // Associate the subsystem IDs with this vendor/device combination
            SSIDS.put(token, subsystemIDs);
        }

        // Builds the lookup key from the vendor and device IDs
        private static Object makeToken(int vendorID, int deviceID) {
            // The vendor ID takes the high 32 bits and the device ID the low 32, e.g. 0x117C and
            // 0x0042 give 0x0000117C00000042. The device ID is sign-extended, so it stays in the
            // low half only when non-negative.
            return new Long((((long)vendorID) << 32) | deviceID);
        }

        // The Factory is a singleton
        private DefaultFactory() {}

        protected final PciDevice.Factory.Probe probe(PciDevice.Properties pciProps, long handle,
                String auxiliaryID, String identifier) {
            final Object token = DefaultFactory.makeToken(pciProps.getVendorID(), pciProps.getDeviceID());
            // A null ssids means the pair was never registered, and null is returned. A non-null
            // one guarantees a CTORS entry, since register stores the constructor first.
            final int[] ssids = SSIDS.get(token);
            // Quick sanity check (should not die)
            if (((pciProps.getClassCode() >> 16) == 2) && (ssids != null)
                    && (pciProps.getSubSystemVendorID() == 4476)) {

                // Check the subsystem ID
                int score = 15700;
                // 15700 outranks the generic 15000, and a listed subsystem ID raises it to 17700.
                final int ssid = pciProps.getSubSystemID();
                // This is tested before construction, so no instance exists for this subsystem.
                // The null device is then skipped by Probe.start.
                if (ssid == EXTRA_SUBSYSTEM_ID) {
                    // Claim the device without creating a controller
                    return new Probe(null, Integer.MAX_VALUE);
                }
                for (int i=0; i < ssids.length; i++) {
                    if (ssids[i] == ssid) {
                        score += 2000;
                        // Only the first match counts, so duplicate entries add 2000 once.
                        break;
                    }
                }
                // Attempt to create a device that corresponds with the requested
                // parameters.
                final Object[] args = {pciProps, new Long(handle), auxiliaryID, identifier};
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
                    // Unchecked exceptions and errors from the model constructor pass through
                    // unchanged. Checked ones are wrapped because probe declares none.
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

    // The Factory that creates a generic controller for any ATTO network
    // device
    protected static class Factory extends PciDevice.Factory {

        // The shared instance of the generic ATTO factory
        static final AttoNetworkController.Factory INSTANCE = new AttoNetworkController.Factory();

        // Figure out if we recognize the PCI Properties
        protected PciDevice.Factory.Probe probe(PciDevice.Properties pciProps, long handle,
                String auxiliaryID, String identifier) {

            if (((pciProps.getClassCode() >> 16) == 2)
                    && (pciProps.getSubSystemVendorID() == 4476)) {
                // This scores below DefaultFactory's 15700, so a registered model class wins over
                // this generic controller.
                int score = 15000;
                PciDevice d = new AttoNetworkController(pciProps, null,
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
                    // One listener is shared by all devices. The cast holds because start attaches
                    // it only to AttoNetworkController devices.
                    public void driverLoaded(DeviceDriverEvent dde) {
                        DeviceDriver driver = dde.getDriver();
                        AttoNetworkController dev = (AttoNetworkController)
                            driver.getControlledDevice();
                        dev.driverLoaded(driver);
                    }
                    public void driverUnloaded(DeviceDriverEvent dde) {
                        DeviceDriver driver = dde.getDriver();
                        AttoNetworkController dev = (AttoNetworkController)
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
                super.start();
                // The instanceof check also excludes the null device of the extra-subsystem probe.
                if (device instanceof AttoNetworkController) {
                    DeviceDriverManager.getInstance().addDriverListener(
                        device, LISTENER);
                }

            }
        }
    }
}
