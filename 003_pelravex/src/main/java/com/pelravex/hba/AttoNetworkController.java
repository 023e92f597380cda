package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OemConfig;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciNetworkController;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.event.DeviceDriverEvent;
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
 * The class that represents an ATTO PCI network controller.
 * <p>
 * This class acts both as the generic implementation of the network controller
 * and as the factory for it.  Loading this class initializes the classes of the
 * specific ATTO adapters listed in the static block below, so that their
 * factories get registered.
 * If you add support for specific ATTO host bus adapters, you must add
 * a corresponding line to code in the below static code block.
 */
public class AttoNetworkController extends PciNetworkController implements AttoHBA {

    /*
     * Devices with this subsystem ID are claimed by the default factory with the
     * highest score, without creating a device for them.
     */
    public static final int EXTRA_SUBSYSTEM_ID = 0x0024; // 36

    private final String adapterName;

    /**
     * Constructor.
     */
    protected AttoNetworkController(Device parent, SystemObject.Handle handle, String name, PciDevice.Properties pciProps) {
        super(parent, handle, pciProps);

        // With a null name, the generic class wraps the base class name and subclasses use their
        // default adapter name.
        if (name == null) {
            if (getClass().equals(AttoNetworkController.class)) {
                adapterName = "ATTO Network Adapter (" + super.getName() + ')';
            } else {
                adapterName = AttoCommonHBA.getDefaultName(getClass());
            }
        } else {
            adapterName = name;
        }
    }

    /**
     * @inheritDoc
     */
    public AddressList getDomainAddresses() throws IOException {
        return AttoCommonHBA.getDomainAddresses(this);
    }

    /**
     * @inheritDoc
     */
    public Flash getFlash() throws FlashException {
        return AttoCommonHBA.getFlash(this);
    }

    /**
     * @inheritDoc
     */
    @Override
    public final String getName() {
        return adapterName;
    }

    /**
     * @inheritDoc
     */
    public int getChannelNumber() {
        return AttoCommonHBA.getChannelNumber(properties);
    }

    /**
     * @inheritDoc
     */
    public boolean isSibling(PciDevice device) {
        return AttoCommonHBA.areSiblings(this, device);
    }

    /**
     * Always returns an empty list.
     */
    public final List<String> getClassCompatibleIDs() {
        return Collections.emptyList();
    }

    /**
     * @inheritDoc
     */
    public final String getCompatibleID() {
        return AttoCommonHBA.getCompatibleID(properties);
    }

    /**
     * @inheritDoc
     */
    public AttoHBAFamily getAdapterFamily() {
        return AttoHBAFamily.UNKNOWN;
    }

    /**
     * @inheritDoc
     */
    public boolean isThunderlink() {
        return AttoCommonHBA.isThunderlink(this);
    }

    /**
     * @inheritDoc
     */
    protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
        // Devices that build their NVRAM from the driver's SPI override createNvRam(NvRam.SPI).
        return createNvRam(driver.getNvRamSPI());
    }

    /**
     * Creates an NV-RAM object that corresponds with this device, through the given SPI. This
     * defaults to throwing the {@link NvRamNotSupportedException}.
     */
    protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
        throw new NvRamNotSupportedException("Access to the NVRAM on this device is not supported");
    }

    /**
     * @inheritDoc
     */
    protected Flash createFlash(AttoHBADriver driver) throws FlashException {
        throw new FlashNotSupportedException("Access to the flash on this device is not supported");
    }

    /**
     * @inheritDoc
     */
    protected final Flash createFlash(AttoHBADriver driver, int length) throws FlashException {
        return driver.createFlash(getCompatibleID(), length);
    }

    /**
     * @inheritDoc
     */
    protected PcieProperties getPcieProperties() throws IOException {
        return AttoCommonHBA.getPcieProperties(this);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected final void processDriverEvent(final DeviceDriverEvent dde) {
        final boolean flashEvent = (dde.getDriver() instanceof AttoHBADriver);

        // Inaccessible is fired before the base class handles an unload, accessible only after it
        // has handled a load, and only for AttoHBADriver drivers.
        if (flashEvent && dde.getType() == DeviceDriverEvent.Type.UNLOADED) {
            flashEvents.fireFlashInaccessible();
        }

        super.processDriverEvent(dde);

        if (flashEvent && dde.getType() == DeviceDriverEvent.Type.LOADED) {
            flashEvents.fireFlashAccessible();
        }
    }

    private final FlashEventSupport flashEvents = new FlashEventSupport(this);

    /**
     * This static block forces each implementation of an ATTO HBA to be loaded and
     * initialized, so that its factory gets registered.
     * <p>
     * If you add a new factory (class), you must add an entry in this string array.
     */
    static {
        final String[] cl = {
                "com.pelravex.hba.FastFrame.FastFrame"
        };

        for (int i = 0; i < cl.length; ++i) {
            try {
                // Initializing the class runs its static block so its factory gets registered; a
                // missing class is only printed to stderr.
                Class.forName(cl[i], true, AttoNetworkController.class.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                System.err.println(cnfe);
            }
        }

        PciDevice.Factory.register(Factory.INSTANCE, 2);

        /*
         * Finally, we make sure each of the generic HBA syntax factories is registered.
         */
        FastFrm.Factory.register(FastFrm.Factory.getInstance(), PciNetworkController.class);
    }

    /**
     * @inheritDoc
     */
    public void addFlashListener(FlashListener l) {
        flashEvents.addFlashListener(l);
    }

    /**
     * @inheritDoc
     */
    public void removeFlashListener(FlashListener l) {
        flashEvents.removeFlashListener(l);
    }

    /**
     * Notifies the flash listeners that the flash is inaccessible; the event argument is not used.
     */
    protected void fireFlashInaccessible(final FlashEvent fe) {
        flashEvents.fireFlashInaccessible();
    }

    protected static class DefaultFactory extends Factory {
        static {
            // Runs before the static fields below exist, so the constructor must not use CTOR_SIG,
            // SSIDS or CTORS.
            PciDevice.Factory.register(new DefaultFactory(), 2);
        }

        private static final Class[] CTOR_SIG = {Device.class, SystemObject.Handle.class, PciDevice.Properties.class};
        private static final Map<Object, int[]> SSIDS = new HashMap<Object, int[]>();
        private static final Map<Object, Constructor<? extends AttoNetworkController>> CTORS = new HashMap<Object, Constructor<? extends AttoNetworkController>>();

        public static void register(int vendorID, int deviceID, int[] ssids, Class<? extends AttoNetworkController> clazz) {
            if (ssids == null || ssids.length == 0) {
                throw new IllegalArgumentException();
            }

            // Nothing is stored under an OEM configuration, so this factory then declines every
            // device.
            if (OemConfig.getInstance() != null) {
                //
                // With an OEM configuration no additional controllers are registered.
                //
                return;
            }

            final Object token = makeToken(vendorID, deviceID);

            try {
                Constructor<? extends AttoNetworkController> ctor = null;

                if (clazz != null) {
                    // Adapter classes must declare a (Device, SystemObject.Handle,
                    // PciDevice.Properties) constructor; it may be protected or private.
                    ctor = clazz.getDeclaredConstructor(CTOR_SIG);
                    ctor.setAccessible(true);
                }

                // A pair already registered with a class is rejected; the subsystem IDs are stored
                // only after this check.
                if (CTORS.get(token) != null) {
                    throw new IllegalArgumentException("The vendor ID of " + Long.toHexString(vendorID & 0xFFFFFFFFL) + " and device ID of " + Long.toHexString(deviceID & 0xFFFFFFFFL) + " has already been registered");
                }
                CTORS.put(token, ctor);
            } catch (NoSuchMethodException nsme) {
                throw (Error) new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }

            SSIDS.put(token, ssids);
        }

        private DefaultFactory() {
        }

        @Override
        protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
            final Object token = makeToken(pciProps.getVendorID(), pciProps.getDeviceID());
            final int ssids[] = SSIDS.get(token); // only vendor/device IDs registered above are considered

            // Base class 2 is network; 0x020000 >> 16 gives 2, and any other class, unregistered
            // pair or subsystem vendor other than 0x117C is declined.
            if ((pciProps.getClassCode() >> 16) != 2 || ssids == null || pciProps.getSubSystemVendorID() != 0x117C) {
                // In this case, only an ATTO card should pass through here.
                return null;
            }

            // 15700 for a registered vendor/device pair, 17700 once the subsystem ID is also
            // listed; both outrank the generic factory's 15000.
            int score = 15700;
            final int ssid = pciProps.getSubSystemID();

            // Checked before the registered subsystem IDs, so 0x0024 always wins with
            // Integer.MAX_VALUE and no controller object is built.
            if (ssid == EXTRA_SUBSYSTEM_ID) {
                return new Probe(null, Integer.MAX_VALUE);
            }

            for (int i = 0; i < ssids.length; ++i) {
                if (ssids[i] == ssid) {
                    score += 2000;
                    break;
                }
            }

            final Constructor<? extends AttoNetworkController> ctor = CTORS.get(token);

            // A pair registered with a null class claims the device without creating a controller.
            if (ctor == null) {
                return new Probe(null, score);
            } else {
                final Object[] args = {parent, handle, pciProps};

                try {
                    return new Probe(ctor.newInstance(args), score);
                } catch (IllegalAccessException iae) {
                    throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
                } catch (InstantiationException ie) {
                    throw (Error) new InstantiationError(ie.getMessage()).initCause(ie);
                } catch (InvocationTargetException ite) {
                    final Throwable t = ite.getCause();

                    // Unchecked exceptions from the adapter constructor propagate unchanged;
                    // checked ones are wrapped.
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    } else if (t instanceof Error) {
                        throw (Error) t;
                    } else {
                        throw new UndeclaredThrowableException(t);
                    }
                }
            }
        }

        private static Object makeToken(int vendorID, int deviceID) {
            // The vendor ID fills the upper 32 bits and the device ID the lower 32 of a boxed
            // Long; vendor 0x117C with device 0x0001 gives 0x0000117C00000001.
            return (((long) vendorID << 32) | deviceID);
        }
    }

    protected static class Factory extends PciDevice.Factory {
        static final Factory INSTANCE = new Factory();

        @Override
        protected Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
            final OemConfig oem = OemConfig.getInstance();

            // Together with the OEM check in DefaultFactory.register, this means nothing in this
            // file claims a network device while an OEM configuration is present.
            if (oem != null) {
                //
                // We do not want hard-coded controllers matching with this one if
                // OEM configuration is in place.
                //
                return null;
            } else if ((pciProps.getClassCode() >> 16) == 2 && pciProps.getSubSystemVendorID() == 0x117C) {
                int score = 15000;
                // The lowest score here: the generic controller is used only when no registered
                // adapter factory matches.
                PciDevice d = new AttoNetworkController(parent, handle, null, pciProps);

                return new Probe(d, score);
            } else {
                // This does not have a subsystem ID of an ATTO HBA.
                return null;
            }
        }
    }
}
