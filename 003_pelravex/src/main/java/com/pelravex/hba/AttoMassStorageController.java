package com.pelravex.hba;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OemConfig;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.event.DeviceDriverEvent;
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
 * The class that represents an ATTO PCI mass storage controller.
 * <p>
 * This class acts both as the generic implementation of the storage controller
 * and as the factory for it.  Loading this class initializes the classes of the
 * specific ATTO adapters listed in the static block below, so that their
 * factories get registered.
 * If you add support for specific ATTO host bus adapters, you must add
 * a corresponding line to code in the below static code block.
 */
public class AttoMassStorageController extends PciMassStorageController implements AttoHBA {

    /*
     * Devices with this subsystem ID are claimed by the default factory with the
     * highest score, without creating a device for them.
     */
    public static final int EXTRA_SUBSYSTEM_ID = 0x0024; // 36

    private final String adapterName;

    // The operating system of the host of this device, for the subclasses
    protected final OperatingSystem os;

    private final List<String> classIds;

    /**
     * Constructor.
     */
    protected AttoMassStorageController(Device parent, SystemObject.Handle handle, String name, PciDevice.Properties pciProps, List<String> classIds) {
        super(parent, handle, pciProps);
        // Setup OS for the subclasses
        os = getOperatingSystem();

        // With a null name, the generic class wraps the base class name and subclasses use their
        // default adapter name.
        if (name == null) {
            if (getClass().equals(AttoMassStorageController.class)) {
                adapterName = "ATTO SCSI Adapter (" + super.getName() + ')';
            } else {
                adapterName = AttoCommonHBA.getDefaultName(getClass());
            }
        } else {
            adapterName = name;
        }

        // The list is wrapped, not copied, so later changes by the caller show through; a null
        // list throws NullPointerException.
        this.classIds = Collections.unmodifiableList(classIds);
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
     * Returns the class compatible IDs given at construction.
     */
    public final List<String> getClassCompatibleIDs() {
        return classIds;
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
     * Creates an NV-RAM object that corresponds with this device, through the given SPI.
     * This defaults to throwing the {@link NvRamNotSupportedException};
     * subclasses that handle their own type of NV-RAM override it.
     *
     * @param spi The SPI bus to use
     * @return The NvRam object
     * @throws NvRamException if there is trouble when creating the object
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
    protected final Flash createFlash(AttoHBADriver driver, List<String> compatible, int length) throws FlashException {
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
    protected List<String> createCompatibleIDs() {
        List<String> l = new ArrayList<String>(2);

        // Integer.toHexString writes lowercase digits with no padding, so subsystem vendor 0x117C
        // with subsystem 0x30 gives "pci117c,30".
        l.add("ATTO," + AttoCommonHBA.getDefaultName(getClass()));
        l.add("pci" + Integer.toHexString(properties.getSubSystemVendorID()) + ',' + Integer.toHexString(properties.getSubSystemID()));

        return l;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected final void processDriverEvent(final DeviceDriverEvent dde) {
        // Flash events are fired only for AttoHBADriver drivers.
        final boolean flashEvent = (dde.getDriver() instanceof AttoHBADriver);

        // Inaccessible is announced before the base class handles the unload, and accessible only
        // after it has handled the load, so listeners hear of the flash as usable only once a
        // driver is in place.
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
                "com.pelravex.hba.ExpressSAS_IOC340.ExpressSAS_IOC340",
                "com.pelravex.hba.ExpressSAS_PM8001.ExpressSAS_PM8001",
                "com.pelravex.hba.ExpressSAS_81348.ThunderlinkSHxxx",
                "com.pelravex.hba.ExpressSAS_81348.ExpressSAS_81348",
                "com.pelravex.hba.ExpressSAS_81348.ExpressSasR6xx",
                "com.pelravex.hba.ExpressSAS_81348.ExpressSas3808",
                "com.pelravex.hba.ExpressPCIFC2200.ExpressPCIFC2200$Factory",
            "com.pelravex.hba.ExpressPCIFC.ExpressPCIFC$Factory",
            "com.pelravex.hba.ExpressPCIProUL4D.ExpressPCIProUL4D$Factory",
            "com.pelravex.hba.ExpressPCIProU366.ExpressPCIProU366$Factory",
            "com.pelravex.hba.ExpressPCIProUL3D.ExpressPCIProUL3D$Factory",
            "com.pelravex.hba.ExpressPCIProUL2D.ExpressPCIProUL2D$Factory",
            "com.pelravex.hba.ExpressPCIProLVD.ExpressPCIProLVD$Factory",
            "com.pelravex.hba.ExpressPCIPro.ExpressPCIPro$Factory"
        };

        for (int i = 0; i < cl.length; ++i) {
            try {
                // Initializing each adapter class runs its static block, which registers its
                // factory; a missing class is only printed to stderr and the remaining classes
                // still load.
                Class.forName(cl[i], true, AttoMassStorageController.class.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
                System.err.println(cnfe);
            }
        }

        // The adapter classes above are initialized before this generic factory is registered.
        PciDevice.Factory.register(Factory.INSTANCE, 1);

        /*
         * Finally, we make sure each of the generic HBA syntax factories is registered.
         */
        ExpressFC.Factory.register(ExpressFC.Factory.getInstance(), PciMassStorageController.class);
        Express.Factory.register(Express.Factory.getInstance(), PciMassStorageController.class);
        Express2.Factory.register(Express2.Factory.getInstance(), PciMassStorageController.class);
        ExpressSasRaid.Factory.register(ExpressSasRaid.Factory.getInstance(), PciMassStorageController.class);
        ExpressSasHba.Factory.register(ExpressSasHba.Factory.getInstance(), PciMassStorageController.class);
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
            // This block runs before the static fields below are initialized, so the constructor
            // must not touch CTOR_SIG, SSIDS or CTORS.
            PciDevice.Factory.register(new DefaultFactory(), 1);
        }

        private static final Class[] CTOR_SIG = {Device.class, SystemObject.Handle.class, PciDevice.Properties.class};
        private static final Map<Object, int[]> SSIDS = new HashMap<Object, int[]>();
        private static final Map<Object, Constructor<? extends AttoMassStorageController>> CTORS = new HashMap<Object, Constructor<? extends AttoMassStorageController>>();

        public static void register(int vendorID, int deviceID, int[] ssids, Class<? extends AttoMassStorageController> clazz) {
            if (ssids == null || ssids.length == 0) {
                throw new IllegalArgumentException();
            }

            // Under an OEM configuration nothing is stored, so this factory's probe declines every
            // device and only the OEM path in Factory can match.
            if (OemConfig.getInstance() != null) {
                //
                // With an OEM configuration no additional controllers are registered.
                //
                return;
            }

            final Object token = makeToken(vendorID, deviceID);

            try {
                Constructor<? extends AttoMassStorageController> ctor = null;

                if (clazz != null) {
                    // Adapter classes must declare a constructor taking (Device,
                    // SystemObject.Handle, PciDevice.Properties); setAccessible lets that
                    // constructor be protected or private.
                    ctor = clazz.getDeclaredConstructor(CTOR_SIG);
                    ctor.setAccessible(true);
                }

                // A pair already registered with a class is rejected here; its subsystem IDs are
                // stored only after this check passes.
                if (CTORS.get(token) != null) {
                    throw new IllegalArgumentException("The vendor ID of " + Long.toHexString(vendorID & 0xFFFFFFFFL) + " and device ID of " + Long.toHexString(deviceID & 0xFFFFFFFFL) + " has already been registered");
                }
                CTORS.put(token, ctor);
            } catch (NoSuchMethodException nsme) {
                throw (Error) new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
            }

            // The array is stored as given, not copied; the check above guarantees it is
            // non-empty.
            SSIDS.put(token, ssids);
        }

        private DefaultFactory() {
        }

        @Override
        protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
            final Object token = makeToken(pciProps.getVendorID(), pciProps.getDeviceID());
            final int ssids[] = SSIDS.get(token); // only vendor/device IDs registered above are considered

            // The top byte of the 24-bit class code is the PCI base class, so 0x010400 >> 16 gives
            // 1 for mass storage; other classes, unregistered vendor/device pairs and subsystem
            // vendors other than 0x117C are declined.
            if ((pciProps.getClassCode() >> 16) != 1 || ssids == null || pciProps.getSubSystemVendorID() != 0x117C) {
                // In this case, only an ATTO card should pass through here.
                return null;
            }

            // A registered vendor/device pair scores 15700, or 17700 when its subsystem ID is also
            // listed; both are above the generic factory's 15000, and 17700 equals the OEM
            // factory's score.
            int score = 15700;
            final int ssid = pciProps.getSubSystemID();

            // This check comes before the registered subsystem IDs are searched, so subsystem ID
            // 0x0024 wins with Integer.MAX_VALUE whether or not it was registered, and no
            // controller object is built.
            if (ssid == EXTRA_SUBSYSTEM_ID) {
                return new Probe(null, Integer.MAX_VALUE);
            }

            for (int i = 0; i < ssids.length; ++i) {
                if (ssids[i] == ssid) {
                    score += 2000;
                    break;
                }
            }

            final Constructor<? extends AttoMassStorageController> ctor = CTORS.get(token);

            // A pair registered with a null class still claims the device at its score, but no
            // controller object is created.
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

                    // Unchecked exceptions from the adapter constructor pass through unchanged;
                    // checked ones are wrapped, since probe declares none.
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
            // The key packs the vendor ID into the upper 32 bits and the device ID into the lower
            // 32, boxed as a Long, so lookups rely on Long equality; vendor 0x117C with device
            // 0x0001 gives 0x0000117C00000001.
            return (((long) vendorID << 32) | deviceID);
        }
    }

    protected static class Factory extends PciDevice.Factory {
        /**
         * Constructor signature of the adapter classes named by the OEM configuration.
         */
        private static final Class[] CTOR_OEM_SIG = {Device.class, SystemObject.Handle.class, String.class, PciDevice.Properties.class};

        static final Factory INSTANCE = new Factory();

        @Override
        protected Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
            final OemConfig oem = OemConfig.getInstance();

            // Under an OEM configuration only mass storage devices named by the configuration are
            // taken; an unnamed device is declined rather than falling through to the generic
            // controller below.
            if (oem != null && (pciProps.getClassCode() >> 16) == 1) {
                final Class<? extends PciDevice> base = AttoMassStorageController.class;
                final OemConfig.AdapterInfo info = oem.getAdapterInfo(base, pciProps);
                final PciDevice dev;

                if (info == null) {
                    return null;
                } else {
                    try {
                        Constructor<? extends PciDevice> ctor = null;

                        // OEM adapter classes need a constructor taking (Device,
                        // SystemObject.Handle, String, PciDevice.Properties), where the String is
                        // the name from the configuration.
                        ctor = info.getAdapterClass().getDeclaredConstructor(CTOR_OEM_SIG);

                        ctor.setAccessible(true);

                        dev = ctor.newInstance(parent, handle, info.getName(), pciProps);

                        // The default factory registers nothing while an OEM configuration is
                        // present, so the equal 17700 from its listed subsystem IDs does not
                        // compete here.
                        int score = 17700;

                        return new Probe(dev, score);
                    } catch (NoSuchMethodException nsme) {
                        // Reflection failures are turned into the matching linkage errors because
                        // probe declares no checked exceptions.
                        throw (Error) new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
                    } catch (InstantiationException e) {
                        throw (Error) new InstantiationError(e.getMessage()).initCause(e);
                    } catch (IllegalAccessException iae) {
                        throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
                    } catch (InvocationTargetException ite) {
                        Throwable cause = ite.getCause();

                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        } else if (cause instanceof Error) {
                            throw (Error) cause;
                        } else {
                            throw new UndeclaredThrowableException(cause);
                        }
                    }
                }
            } else if ((pciProps.getClassCode() >> 16) == 1 && pciProps.getSubSystemVendorID() == 0x117C) {
                // This is the lowest score in this file, so only an ATTO mass storage device no
                // other factory here claims gets this generic controller, with no class compatible
                // IDs.
                int score = 15000;
                PciDevice d = new AttoMassStorageController(parent, handle, null, pciProps, Collections.<String>emptyList());

                return new Probe(d, score);
            } else {
                // This does not have a subsystem ID of an ATTO HBA.
                return null;
            }
        }
    }
}
