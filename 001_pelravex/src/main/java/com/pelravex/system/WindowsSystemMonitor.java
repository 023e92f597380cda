/*
 * Tracks Windows hardware for the monitor: it registers native listeners on a fixed set of device
 * interface GUIDs, runs manual bus scans, and turns each arrival notification into Device, driver
 * and StorageMedia objects held in shared managers. An arrival becomes a WinObjectProber, which
 * either gives a known driverless object the new handle or picks a factory from OBJECT_FACTORY_MAP
 * by identifier prefix. The factory reads registry properties, builds the object, finds its
 * nearest known ancestor, registers it, loads a driver and, for storage, creates media.
 * HANDLE_EVENT_COOKIES maps native notification cookies to objects; handleEvent reads it, and
 * driver-unload listeners drop entries. Prefixes for PCI, SCSI, IDE and USB are matched only after
 * the matching init method has run.
 */
package com.pelravex.system;

import com.pelravex.math.Guid;
import com.pelravex.system.api.win32.SetupAPI;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.DeviceDriverManager;
import com.pelravex.system.device.DeviceManager;
import com.pelravex.system.device.ata.AtaDevice;
import com.pelravex.system.device.ata.AtapiDevice;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.device.storage.StorageDevice;
import com.pelravex.system.device.storage.StorageMedia;
import com.pelravex.system.device.storage.StorageMediaManager;
import com.pelravex.system.device.usb.UsbDevice;
import com.pelravex.system.event.DeviceDriverAdapter;
import com.pelravex.system.event.DeviceEvent;

import java.beans.IntrospectionException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Windows monitor whose native methods are backed by SetupAPI registry queries and interface
 * notifications. Factories, the cookie map and the driver-cookie format are static, so every
 * instance shares them.
 */
class WindowsSystemMonitor extends SystemMonitor {

    /**
     * Keys are identifier prefixes that include the trailing backslash, so "USB\" never matches a
     * "USBSTOR\..." identifier and each identifier fits at most one key. The map is static but is
     * filled from the constructor and the init methods.
     */
    static final Map<String, OsObjectFactory> OBJECT_FACTORY_MAP = new HashMap<>();

    //  Map of Windows Handle Cookies to SystemObjects.
    private static final Map<Object, SystemObject> HANDLE_EVENT_COOKIES = new HashMap<>();

    /**
     * Every instance adds a global listener that clears a driver object's native handle on unload.
     * It also installs the ACPI and ROOT factories, which are always present; the bus-specific
     * factories come from the init methods.
     */
    WindowsSystemMonitor() {
        DeviceDriverManager.getInstance().addDriverListener(new DeviceDriverAdapter() {
            public void driverUnloaded(com.pelravex.system.event.DeviceDriverEvent e) {
                SystemObject driver = (SystemObject) e.getDriver();
                // The handle is zeroed while holding the driver object's own monitor, so code
                // synchronized on the same object never sees a half-finished change.
                synchronized (driver) {
                    driver.handle = 0;
                }
            }
        });

        OBJECT_FACTORY_MAP.put("ACPI\\", new AcpiEnumeratorFactory());
        // Every "ROOT\" identifier goes to the bus factory. Its probe returns null for anything
        // that is not a matching adapter, and the prober then closes the handle.
        OBJECT_FACTORY_MAP.put("ROOT\\", new AttoBusFactory());
    }

    /**
     * Until this runs, "PCI\" identifiers have no factory. The prober then prints its warning and
     * closes the handle.
     */
    protected void initPci() {
        OBJECT_FACTORY_MAP.put("PCI\\", new PciEnumeratorFactory());
    }

    protected void initScsi() {
        ScsiEnumeratorFactory factory = new ScsiEnumeratorFactory();
        OBJECT_FACTORY_MAP.put("SCSI\\", factory);
        // Identifiers under both prefixes share one factory instance, so they are parsed the same
        // way and feed the same SCSI target handling.
        OBJECT_FACTORY_MAP.put("ATTOBUS\\", factory);
    }

    /**
     * Registers the IDE prefix. IDE identifiers must carry the fixed-width model and revision
     * segment that IdeEnumeratorFactory slices.
     */
    protected void initAta() {
        OBJECT_FACTORY_MAP.put("IDE\\", new IdeEnumeratorFactory());
    }

    /**
     * Two factories are needed because "USBSTOR\" devices are proxies over storage devices already
     * found under their USB parent, not USB devices built from registry IDs.
     */
    protected void initUsb() {
        OBJECT_FACTORY_MAP.put("USB\\", new UsbEnumeratorFactory());
        OBJECT_FACTORY_MAP.put("USBSTOR\\", new UsbStorEnumeratorFactory());
    }

    /**
     * Listeners for nine interface GUIDs are registered first. The PCI, ROOT and SCSI buses are
     * then scanned by hand, and the superclass probe runs last. The partition, volume, USB and LAN
     * GUIDs declared in DeviceInterface are not registered here.
     */
    protected void probe() {
        discoverAndMonitorInterface(DeviceInterface.STORAGE_PORT);
        discoverAndMonitorInterface(DeviceInterface.ATTO_BUS);
        discoverAndMonitorInterface(DeviceInterface.DISK);
        discoverAndMonitorInterface(DeviceInterface.CDROM);
        discoverAndMonitorInterface(DeviceInterface.CD_CHANGER);
        discoverAndMonitorInterface(DeviceInterface.FLOPPY);
        discoverAndMonitorInterface(DeviceInterface.MEDIUM_CHANGER);
        discoverAndMonitorInterface(DeviceInterface.TAPE);
        discoverAndMonitorInterface(DeviceInterface.WRITE_ONCE_DISK);

        ManualDeviceScan("PCI");
        ManualDeviceScan("ROOT");
        ManualDeviceScan("SCSI");

        super.probe();
    }

    /**
     * Clears the proxy objects in MiscObjectManager before the superclass tears down the remaining
     * managers.
     */
    protected void cleanup() {
        ObjectManager manager = MiscObjectManager.INSTANCE;
        manager.cleanup();

        super.cleanup();
    }

    /**
     * The native listener takes the GUID as eleven primitives, so the Guid is split into
     * data1..data3 and the eight bytes of data4. data4 must therefore hold at least eight entries.
     */
    protected void discoverAndMonitorInterface(Guid interfaceGuid) {
        RegisterInterfaceListener(interfaceGuid.data1, interfaceGuid.data2, interfaceGuid.data3,
                interfaceGuid.data4[0], interfaceGuid.data4[1],
                interfaceGuid.data4[2], interfaceGuid.data4[3],
                interfaceGuid.data4[4], interfaceGuid.data4[5],
                interfaceGuid.data4[6], interfaceGuid.data4[7]);
    }

    // HACK:  Clean up multipath scsi devices
    protected void processDeviceEvent(DeviceEvent e) {
        // Only removals are inspected. If a removed SCSI device is the last LUN of its ScsiTarget
        // (the target has no LUNs or only this one), the target itself is queued for removal.
        if (e.getType() == DeviceEvent.Type.REMOVED) {
            SystemObject device = e.getDevice();
            SystemObject parent = (SystemObject) e.getSource();

            if (device instanceof ScsiDevice && parent instanceof ScsiTarget) {
                final ScsiTarget target = (ScsiTarget) parent;
                List<ScsiDevice> luns = target.getLuns();
                // The single-LUN test covers the case where the target still lists the device
                // being removed. For example, luns of size 1 that contain the device means the
                // target is about to become empty.
                if (luns.size() == 0 || (luns.size() == 1 && luns.contains(device))) {
                    // Removal is queued on EventDispatcher rather than done inline, so it runs
                    // after this event, which the superclass processes straight away below. The
                    // target leaves SCSI_TARGETS and the device manager under the same bus/target
                    // cookie that ScsiEnumeratorFactory registered it with.
                    EventDispatcher.enqueue(new java.lang.Runnable() {
                        public void run() {
                            SCSI_TARGETS.remove(target);
                            ObjectManager dm = DeviceManager.getInstance();
                            dm.removeObject(ScsiEnumeratorFactory.getCookie(target));
                        }
                    });
                }
            }
        }
        super.processDeviceEvent(e);
    }

    /**
     * Each arrival notification becomes a WinObjectProber carrying the native cookie, the handle
     * and both identifiers.
     */
    protected ObjectProber createDeviceProber(Object cookie, long handle,
            String auxiliaryID, String identifier) {
        return new WinObjectProber(cookie, handle, auxiliaryID, identifier);
    }

    /**
     * Builds the terminator for a driver unload. It points at DeviceDriverManager, where drivers
     * are registered under the "driver: " key.
     */
    protected ObjectTerminator createDriverTerminator(
            Object cookie,
            long handle,
            String auxiliaryID,
            String identifier) {
        return new ObjectTerminator(cookie, handle, auxiliaryID, identifier) {
            protected String getPurpose() {
                return "driver unload";
            }

            protected Object getManagerToken() {
                // Uses the same key format that attemptLoadDriver used when adding the driver, so
                // the lookup finds that entry.
                return makeDriverCookie(identifier);
            }

            protected ObjectManager getManager() {
                return DeviceDriverManager.getInstance();
            }
        };
    }

    /**
     * Builds the terminator for a device removal. When no identifier is supplied, one is derived
     * from the interface path by getIdentifier.
     */
    protected ObjectTerminator createDeviceTerminator(
            Object cookie,
            long handle,
            String auxiliaryID,
            String identifier) {
        return new ObjectTerminator(cookie, handle, auxiliaryID, getIdentifier(auxiliaryID, identifier)) {
            protected String getPurpose() {
                return "system object removal";
            }

            protected Object getManagerToken() {
                return identifier;
            }

            // A volume removal that arrives when no manager holds the identifier is dropped. Its
            // handle is closed if nonzero and super.run is skipped, so no second removal is
            // attempted.
            public void run() {
                if (DeviceInterface.isVolume(handle, auxiliaryID, identifier)
                        && getManager() == null) {
                    // A hack to deal with the removal of volume devices after they've already been
                    // removed.
                    if (handle != 0) {
                        SystemObject.CloseHandle(handle);
                    }
                    if (VERBOSE) {
                        System.out.println(
                                "** "
                                + "Ignoring late volume removal notification"
                                + ": "
                                + identifier);
                    }
                    return;
                }
                super.run();
            }
        };
    }

    /**
     * Prefers the given identifier. Otherwise the first four characters of the interface path are
     * dropped, the path is cut at its last '#', '#' becomes '\' and the result is upper-cased. For
     * example, "\\?\abc#def#12#{x}" gives "ABC\DEF\12". The path must have a '#' at index 4 or
     * later. With neither string present, the result is empty.
     */
    private static String getIdentifier(String auxiliaryID, String identifier) {
        if (identifier != null) {
            return identifier;
        } else if (auxiliaryID != null) {
            // Derive the instance identifier from the interface path.
            int index = auxiliaryID.lastIndexOf('#');
            return auxiliaryID.substring(4, index).replace('#', '\\').toUpperCase();
        } else {
            return "";
        }
    }

    /**
     * The single key format for drivers. attemptLoadDriver, the driver terminator and wmiEvent all
     * build driver keys through it, so it must stay in step with all three.
     */
    private static String makeDriverCookie(String identifier) {
        return "driver: " + identifier;
    }

    /**
     * Returns true only for instances under "ROOT\SCSIADAPTER" whose WBEM class is ATTOBUS_EVENT
     * and whose Data property is a byte array with a first byte of 0. The caller upper-cases the
     * instance first, so the prefix test is effectively case-insensitive.
     */
    private static boolean isMultipathEvent(String instance, WmiEventDispatcher.WbemProxy proxy) {
        if (instance.startsWith("ROOT\\SCSIADAPTER")) {
            try {
                // An IntrospectionException from reading the class name or Data is treated below
                // as "not multipath".
                if (!"ATTOBUS_EVENT".equals(proxy.getClassName())) {
                    return false;
                }
                Object data = proxy.getArray("Data");
                if (!(data instanceof byte[]) || (byte) ((byte[]) data)[0] != 0) {
                    return false;
                }
                return true;
            } catch (IntrospectionException ie) {
                return false;
            }
        }
        return false;
    }

    /**
     * Gate shared by every wmiEvent call on this instance. It is set by the first multipath event
     * and cleared by that event's worker after its delay, and any multipath event that finds it
     * set is dropped.
     */
    private final AtomicBoolean mpEventPending = new AtomicBoolean();

    /**
     * Receives a WBEM event and becomes the owner of one proxy reference, which is released on
     * every path. The instance name loses its last "_" suffix and is upper-cased, so
     * "root\scsiadapter\0000_1" becomes "ROOT\SCSIADAPTER\0000". That key locates the driver whose
     * WmiEventDispatcher gets the event.
     */
    private void wmiEvent(String instance, final WmiEventDispatcher.WbemProxy proxy) {
        // Identical events from each bus in a multipath configuration.
        int index = instance.lastIndexOf('_');
        final String inst = (
                index != -1 ? instance.substring(0, index) : instance
                ).toUpperCase();
        final boolean isMultipath = isMultipathEvent(inst, proxy);
        // getAndSet is atomic, so among multipath events racing on several buses exactly one sees
        // false and goes on. The rest release their proxy at once.
        if (isMultipath && mpEventPending.getAndSet(true)) {
            proxy.release();
            return;
        }

        // Dispatch runs on the event dispatcher thread rather than the notifying thread. The proxy
        // therefore has to stay valid until the queued module's finally block runs.
        EventDispatcherThread.getInstance().addEventProcessingModule(
                new Runnable() {
                    public void run() {
                        //  Give duplicate multipath notifications arriving shortly after
                        //  this one time to be dropped.
                        if (isMultipath) {
                            try {
                                // The flag is cleared only after 250 ms. Duplicates arriving
                                // within that window are dropped; a multipath event after it is
                                // treated as new. An interrupt just cuts the wait short.
                                Thread.sleep(250);
                            } catch (InterruptedException ie) {
                            }
                            mpEventPending.set(false);
                        }
                        try {
                            DeviceDriverManager manager = DeviceDriverManager.getInstance();
                            // Drivers are stored in the driver manager under the "driver: " key.
                            // Without a driver for this instance, the event is only released.
                            DeviceDriver dd = (DeviceDriver) manager.objects.get(WindowsSystemMonitor.makeDriverCookie(inst));
                            if (dd != null) {
                                Object notifier = dd.getEventDispatcher();
                                boolean dispatched = false;
                                try {
                                    // Only a WmiEventDispatcher can take the proxy. Any other
                                    // dispatcher leaves the event undelivered, and it is still
                                    // released.
                                    if (notifier instanceof WmiEventDispatcher) {
                                        dispatched = ((WmiEventDispatcher) notifier).dispatch(proxy);
                                    }
                                } finally {
                                }
                            }
                        } finally {
                            // Releases the reference this method took over, whether the driver was
                            // missing, dispatch failed or it succeeded.
                            proxy.release();
                        }
                    }
                }
        );
    }

    /**
     * Native enumeration of one bus by name; probe calls it for PCI, ROOT and SCSI.
     */
    native void ManualDeviceScan(String busName);

    /**
     * Native registration for arrival and removal notifications on one interface class, with the
     * GUID passed field by field.
     */
    native void RegisterInterfaceListener(
            int data1,
            short data2,
            short data3,
            byte data4_0,
            byte data4_1,
            byte data4_2,
            byte data4_3,
            byte data4_4,
            byte data4_5,
            byte data4_6,
            byte data4_7);

    /**
     * Handles one arrival. If the identifier already has a manager, the prober either gives the
     * new handle to a known device that has no driver or drops it. Otherwise it asks the
     * prefix-matched factory to build the object. Two probers for the same identifier compare
     * equal.
     */
    static class WinObjectProber extends ObjectProber implements Runnable {
        static final DeviceDriverManager DRIVER_MANAGER = DeviceDriverManager.getInstance();
        static final ObjectManager DEVICE_MANAGER = DeviceManager.getInstance();

        WinObjectProber(Object cookie, long handle, String auxiliaryID, String identifier) {
            super(cookie, handle, auxiliaryID, identifier);
        }

        @Override
        public void run() {
            // A non-null manager means the identifier is already registered, so this is a repeat
            // arrival and no new object is built.
            ObjectManager manager = ObjectManager.getManager(identifier);
            if (manager != null) {
                // A duplicate arrival notification for a known object.  Checking for an
                // existing driver filters out the duplicate notification.
                Device device = (Device) DEVICE_MANAGER.objects.get(identifier);
                // By default the new handle is the one closed at the end; the branch below can
                // swap it for the device's old handle.
                long oldHandle = handle;
                // Only a registered Device that still has no driver can use the new handle.
                // Non-devices and devices that already have a driver fall to the warnings below.
                if (device != null && device.getDriver() == null) {
                    // To conserve resources, use this handle to update the
                    // device, create and associate a driver with the device,
                    // and associate a device event listener with the handle.
                    SystemObject so = (SystemObject) device;
                    String oldAuxID = so.auxiliaryID;
                    boolean loaded = false;
                    // The swap is done under the device's monitor so that attemptLoadDriver sees
                    // the new handle and path, which it passes to the driver factory. If loading
                    // fails, both fields are restored and the new handle is marked for closing.
                    oldHandle = so.handle;
                    synchronized (so) {
                        so.handle = handle;
                        so.auxiliaryID = auxiliaryID;
                        loaded = attemptLoadDriver(device);
                        if (!loaded) {
                            so.handle = oldHandle;
                            so.auxiliaryID = oldAuxID;
                            oldHandle = handle;
                        }
                    }
                    // A loaded driver lets later handle events for this cookie reach the device.
                    // The listener removes the cookie on unload and then unregisters itself, so it
                    // fires once.
                    if (loaded && cookie != null) {
                        HANDLE_EVENT_COOKIES.put(cookie, so);
                        DRIVER_MANAGER.addDriverListener(
                                device,
                                new DeviceDriverAdapter() {
                                    public void driverUnloaded(com.pelravex.system.event.DeviceDriverEvent e) {
                                        SystemObject so = HANDLE_EVENT_COOKIES.remove(cookie);
                                        if (so == null && VERBOSE) {
                                            System.err.println("WARNING: Cookie was NOT found! " + cookie);
                                        }
                                        DRIVER_MANAGER.removeDriverListener(device, this);
                                    }
                                }
                        );
                    }
                } else if (VERBOSE) {
                    if (device == null) {
                        System.err.println(
                                "WARNING: Duplicate arrival notification for non device object: "
                                        + identifier
                        );
                    } else {
                        System.err.println("WARNING: Driver already exists for device: " + identifier);
                    }
                }
                // Exactly one handle is closed: the device's previous one if the driver loaded,
                // otherwise the new one. In the duplicate and warning cases it is also the new
                // one.
                SystemObject.CloseHandle(oldHandle);
            } else {
                // Go ahead and forward the notification to the appropriate factory.

                OsObjectFactory factory = getFactory();
                // A factory result keeps the handle, and the cookie is mapped to it for
                // handleEvent. A null result, an EventDispatchException or a missing factory all
                // fall through to closing the handle.
                if (factory != null) {
                    try {
                        SystemObject so = factory.probe(cookie, handle, auxiliaryID, identifier);
                        if (so != null) {
                            if (cookie != null) {
                                HANDLE_EVENT_COOKIES.put(cookie, so);
                            }
                            return;
                        }
                    } catch (EventDispatchException ede) {
                        ede.printStackTrace();
                    }
                } else {
                    System.err.println(
                            "\nWARNING:  No factory located for the new object: \n"
                                    + "  Handle:      0x"
                                    + Long.toHexString(handle) + "\n"
                                    + "  auxiliaryID: "
                                    + auxiliaryID + "\n"
                                    + "  identifier:  "
                                    + identifier + "\n"
                    );
                }

                // Close the Handle because no Device has been instantiated.
                SystemObject.CloseHandle(handle);
            }
        }

        /**
         * Equality uses only the identifier, so probers for the same object compare equal whatever
         * their handle or cookie.
         */
        public boolean equals(Object o) {
            return o instanceof WinObjectProber
                    ? (((WinObjectProber) o).identifier.equals(identifier))
                    : false;
        }

        /**
         * Linear scan with a case-sensitive prefix test, returning the first matching key. Because
         * the keys end in a backslash, at most one can match; with no match, null is returned.
         */
        public OsObjectFactory getFactory() {
            for (Map.Entry<String, OsObjectFactory> item : OBJECT_FACTORY_MAP.entrySet()) {
                if (identifier.startsWith(item.getKey())) {
                    return item.getValue();
                }
            }
            return null;
        }

        /**
         * Depth comes from native code. Positive depths for volumes get 100 added, so a volume at
         * depth 3 reports 103. Zero and negative depths pass unchanged.
         */
        public int getObjectDepth() {
            int depth = GetDepth(handle, auxiliaryID, identifier);

            // Hack to make volumes relative to devices.
            return depth > 0 && DeviceInterface.isVolume(handle, auxiliaryID, identifier)
                    ? depth + 100
                    : depth;
        }
    }

    /**
     * Builds virtual-bus objects through a factory loaded by reflection. IFACE is the ATTO_BUS
     * GUID written as text, matched against the end of upper-cased interface paths.
     */
    private static class AttoBusFactory extends WinDeviceFactory {
        private static final SystemObject.Factory BUS_FACTORY;
        private static final String IFACE = "{01A10002-19C8-4458-B2B3-846D67F6575D}";

        static {
            // The nested Factory class is found by name and its no-arg constructor is made
            // accessible. If any step fails, a warning is logged and BUS_FACTORY stays null, and
            // probe then returns null for every object.
            SystemObject.Factory sf = null;
            try {
                Class<?> cl = Class.forName("com.pelravex.hba.vbus.AttoVirtualBus$Factory");
                Constructor<?> ctor = cl.getDeclaredConstructor();
                ctor.setAccessible(true);
                sf = (SystemObject.Factory) ctor.newInstance();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "AttoVirtualBus cannot be created", e);
            }
            BUS_FACTORY = sf;
        }

        /**
         * The probe override below builds its own properties and family, so neither method is
         * consulted by it.
         */
        protected SystemObject.Properties getProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            return null;
        }

        protected Class<SystemObject> getFamilyClass(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            return null;
        }

        /**
         * Two routes are accepted. Without an interface path, the identifier must start with
         * "ROOT\SCSIADAPTER\" (ignoring case) and the device description must contain "MultiPath
         * Director". With one, the path must end in IFACE. The bus is then built under ROOT_DEVICE
         * and registered through processObjectCreated.
         */
        protected SystemObject probe(Object cookie, long handle, String auxiliaryID, String identifier)
                throws EventDispatchException {
            if (BUS_FACTORY == null) {
                return null;
            }

            if (auxiliaryID == null) {
                if (!identifier.toUpperCase().startsWith("ROOT\\SCSIADAPTER\\")) {
                    return null;
                } else {
                    // Not all buses in the ROOT tree are AttoBuses.
                    Object p = GetRegistryProperty(SetupAPI.SPDRP_DEVICEDESC, handle, auxiliaryID, identifier);
                    // A non-string or missing description also rejects the device.
                    if (!(p instanceof String) || !((String) p).contains("MultiPath Director")) {
                        return null;
                    }
                }
            } else if (!auxiliaryID.toUpperCase().endsWith(IFACE)) {
                return null;
            }

            // Fails with EventDispatchException on a zero handle or when the registry read returns
            // null. The prober prints that exception and closes the handle.
            Map map = getNativeProperties(handle, auxiliaryID, identifier);
            SystemObject.Properties p = new SystemObject.Properties() {
                public Map getRawProperties() {
                    return map;
                }
            };

            // The factory receives the root device as parent and a Properties view of the raw
            // registry map read above.
            SystemObject device = BUS_FACTORY.probe(ROOT_DEVICE, new SystemObject.Handle(handle, auxiliaryID, identifier), p);
            if (device != null) {
                // Uses WinDeviceFactory's registration: add under root, try to load a driver,
                // create media if it is storage, and attach the cookie listener.
                processObjectCreated(cookie, ROOT_DEVICE, device);
            }
            return device;
        }
    }

    /**
     * Builds SCSI devices from the location-information string and the VEN_/PROD_/REV_ tokens of
     * the identifier. When multipath target support is available, each device is placed under a
     * shared ScsiTarget.
     */
    private static class ScsiEnumeratorFactory extends WinDeviceFactory {
        private static final Class<ScsiDevice> TARGET_CLASS = initClass(ScsiDevice.class);

        /**
         * "Bus Number 0, Target ID 5, LUN 2" gives bus 0, target 5 and LUN 2. Any field that is
         * missing or unparsable becomes -1. Vendor, product and revision are the text after their
         * keys in the identifier, or null.
         */
        protected SystemObject.Properties getProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            String location = getString(props, SetupAPI.SPDRP_LOCATION_INFORMATION, "");
            int busNum = (int) getLocationValue(location, "Bus Number");
            int target = (int) getLocationValue(location, "Target ID");
            long lun = getLocationValue(location, "LUN");

            IdentifierKeyParser ip = new IdentifierKeyParser(identifier);
            String name = ip.parseField("PROD_");
            String man = ip.parseField("VEN_");
            String rev = ip.parseField("REV_");
            int devType = getDeviceType(identifier);

            return new ScsiProperties(props, name, man, rev, devType, busNum, target, lun);
        }

        protected Class<ScsiDevice> getFamilyClass(Map<?, ?> propList, long handle, String auxiliaryID, String identifier) {
            return TARGET_CLASS;
        }

        /**
         * With a target factory available, a ScsiTarget is built from the device's properties with
         * handle 0 and an empty path. It is added to the device tree only when SCSI_TARGETS
         * reports it as new. The device is then registered under the target instead of the
         * adapter.
         */
        protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
            if (MP_TARGET_FACTORY != null && so instanceof ScsiDevice) {
                final ScsiDevice.Properties sp = (ScsiDevice.Properties) so.properties;
                final ScsiTarget.Properties props = new ScsiTargetProperties(sp);
                long handle = 0;
                ScsiTarget target = (ScsiTarget) MP_TARGET_FACTORY.probe(
                        parent,
                        new SystemObject.Handle(handle, "", so.identifier),
                        props
                );
                if (target != null) {
                    // The add result keeps repeated LUNs of one target from registering the target
                    // again.
                    if (SCSI_TARGETS.add(target)) {
                        addDevice(getCookie(target), (Device) parent, (Device) target);
                    }
                    parent = (SystemObject) target;
                }
            }
            super.processObjectCreated(cookie, parent, so);
        }

        /**
         * Packs the bus number into the high 32 bits and the target ID into the low bits. Bus 2
         * and target 5 give 8589934597. processDeviceEvent removes targets with this same key.
         */
        static Object getCookie(ScsiTarget target) {
            ScsiTarget.Properties properties = target.getProperties();
            return new Long(((long) properties.getBusNumber()) << 32 | properties.getTargetID());
        }

        /**
         * Splits on commas, then matches each trimmed token case-insensitively against the field
         * name and parses the rest. " Target ID 5" gives 5. A null location, no matching token or
         * a non-numeric rest gives -1; a non-numeric rest also prints a stack trace.
         */
        private long getLocationValue(String location, String field) {
            if (location == null) {
                return -1;
            }
            try {
                StringTokenizer st = new StringTokenizer(location, ",", false);
                while (st.hasMoreElements()) {
                    String token = st.nextToken().trim();
                    if (token.regionMatches(true, 0, field, 0, field.length())) {
                        return Long.parseLong(token.substring(field.length()).trim());
                    }
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            return -1;
        }

        // TODO:  Find a better long-term solution for ScsiDevice subclass resolution.
        private static final String TYPE_0 = "Disk";
        /**
         * Names matched by getDeviceType in upper case against the start of the device segment.
         * The checks run in declaration order and the first hit wins.
         */
        private static final String TYPE_1 = "Sequential";
        private static final String TYPE_2 = "Printer";
        private static final String TYPE_3 = "Processor";
        private static final String TYPE_4 = "Worm";
        private static final String TYPE_5 = "CdRom";
        private static final String TYPE_6 = "Scanner";
        private static final String TYPE_7 = "Optical";
        private static final String TYPE_8 = "Changer";
        private static final String TYPE_9 = "Net";
        private static final String TYPE_10_11 = "ASCIT8";
        private static final String TYPE_12 = "Array";
        private static final String TYPE_13 = "Enclosure";
        private static final String TYPE_14 = "RBC";
        private static final String TYPE_15 = "CardReader";
        private static final String TYPE_16 = "Bridge";
        /**
         * Returned when no name matches. Callers such as IdeEnumeratorFactory treat it like any
         * other non-disk type.
         */
        private static final int UNKNOWN_TYPE = -1;
        private static final int ASCIT8_TYPE = -2; // stands for both SCSI device type values 10 and 11

        /**
         * Takes the text after the first backslash, or the whole string when there is none, and
         * tests it against each upper-cased name. "SCSI\CDROMVEN_X" gives 5. The test is
         * case-sensitive, so a lower-case segment gives UNKNOWN_TYPE.
         */
        static int getDeviceType(String instanceID) {
            String deviceID = instanceID.substring(instanceID.indexOf('\\') + 1);
            if (deviceID.startsWith(TYPE_0.toUpperCase())) {
                return 0;
            } else if (deviceID.startsWith(TYPE_1.toUpperCase())) {
                return 1;
            } else if (deviceID.startsWith(TYPE_2.toUpperCase())) {
                return 2;
            } else if (deviceID.startsWith(TYPE_3.toUpperCase())) {
                return 3;
            } else if (deviceID.startsWith(TYPE_4.toUpperCase())) {
                return 4;
            } else if (deviceID.startsWith(TYPE_5.toUpperCase())) {
                return 5;
            } else if (deviceID.startsWith(TYPE_6.toUpperCase())) {
                return 6;
            } else if (deviceID.startsWith(TYPE_7.toUpperCase())) {
                return 7;
            } else if (deviceID.startsWith(TYPE_8.toUpperCase())) {
                return 8;
            } else if (deviceID.startsWith(TYPE_9.toUpperCase())) {
                return 9;
            } else if (deviceID.startsWith(TYPE_10_11.toUpperCase())) {
                // CommController & ScanCommController types are pegged to ASCIT8 (both values 10 & 11)
                return ASCIT8_TYPE;
            } else if (deviceID.startsWith(TYPE_12.toUpperCase())) {
                return 12;
            } else if (deviceID.startsWith(TYPE_13.toUpperCase())) {
                return 13;
            } else if (deviceID.startsWith(TYPE_14.toUpperCase())) {
                return 14;
            } else if (deviceID.startsWith(TYPE_15.toUpperCase())) {
                return 15;
            } else if (deviceID.startsWith(TYPE_16.toUpperCase())) {
                return 16;
            } else {
                // Also the result for types 10 and 11 spelled any way other than ASCIT8, since
                // those values are never returned directly.
                return UNKNOWN_TYPE;
            }
        }
    }

    /**
     * Builds PCI device properties from the registry address, bus number, UI number and compatible
     * IDs, and from the VEN_/DEV_/SUBSYS_/REV_ tokens of the identifier.
     */
    private static class PciEnumeratorFactory extends WinDeviceFactory {
        private static final Class<PciDevice> TARGET_CLASS = initClass(PciDevice.class);

        protected SystemObject.Properties getProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            IdentifierKeyParser ip = new IdentifierKeyParser(identifier);

            // The class code comes from the six hex digits of a compatible ID. When there is none,
            // decodeHexString gives -1.
            int cc = decodeHexString(getClassCode(props));
            int address = (int) getNumber(props, SetupAPI.SPDRP_ADDRESS, -1);
            int busNum = (int) getNumber(props, SetupAPI.SPDRP_BUSNUMBER, -1);

            // The device number is the high 16 bits of the address and the function number its low
            // three bits. Address 0x00030001 gives device 3, function 1; a missing address gives
            // -1 for both.
            int devNum = address != -1 ? (address >>> 16) : -1;
            int funcNum = address != -1 ? (address & 0x07) : -1;

            int vendorID = decodeHexString(ip.parseField("VEN_"));
            int deviceID = decodeHexString(ip.parseField("DEV_"));
            int subsys = decodeHexString(ip.parseField("SUBSYS_"));
            int revision = decodeHexString(ip.parseField("REV_"));

            // SUBSYS_12345678 gives subsystem ID 0x1234 from the high half and subsystem vendor
            // 0x5678 from the low half.
            int subsysID = subsys != -1 ? (subsys >>> 16) : -1;
            int ssvid = subsys != -1 ? (subsys & 0x0000ffff) : -1;

            int slotNum = (int) getNumber(props, SetupAPI.SPDRP_UI_NUMBER, -1);
            // With UI number 4 the slot is "Slot 4"; without one it is null.
            String slot = slotNum != -1 ? "Slot " + slotNum : null;

            return new PciProperties(
                    props, vendorID,
                    deviceID, revision,
                    cc, subsysID,
                    ssvid, busNum,
                    devNum, funcNum,
                    slot
            );
        }

        protected Class<PciDevice> getFamilyClass(Map<?, ?> propList, long handle, String auxiliaryID, String identifier) {
            return TARGET_CLASS;
        }

        /**
         * Returns the six characters after "PCI\CC_" from the first compatible ID of exactly that
         * length. "PCI\CC_010802" gives "010802", while the shorter "PCI\CC_0108" is skipped.
         * Non-array values and no match give null.
         */
        private String getClassCode(Map<?, ?> properties) {
            String targetStart = "PCI\\CC_";
            Object val = getValue(properties, SetupAPI.SPDRP_COMPATIBLEIDS);
            if (val instanceof String[]) {
                String[] compatIDs = (String[]) val;
                for (String compatID : compatIDs) {
                    if (compatID.startsWith(targetStart) && compatID.length() == targetStart.length() + 6) {
                        return compatID.substring(targetStart.length());
                    }
                }
            }
            return null;
        }
    }

    /**
     * Builds ATA or ATAPI devices from the second segment of the identifier. Disks (type 0) become
     * AtaDevice and every other type becomes AtapiDevice.
     */
    private static class IdeEnumeratorFactory extends WinDeviceFactory {
        private static final Class<AtaDevice> ATA_CLASS = initClass(AtaDevice.class);
        private static final Class<AtapiDevice> ATAPI_CLASS = initClass(AtapiDevice.class);

        /**
         * The segment between the first two backslashes must hold at least 48 characters. The
         * model is taken from 48 to 8 characters before its end and the revision is the last 8,
         * with underscores turned into spaces and trimmed. A shorter segment or a missing second
         * backslash throws StringIndexOutOfBoundsException.
         */
        protected SystemObject.Properties getProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            int start = identifier.indexOf('\\') + 1;
            int end = identifier.indexOf('\\', start);
            String data = identifier.substring(start, end);
            int length = data.length();

            int deviceNum = (int) getNumber(props, SetupAPI.SPDRP_ADDRESS, -1);
            String modelNumber = sanitize(data.substring(length - 48, length - 8));
            String revision = sanitize(data.substring(length - 8));

            // The device type reuses the SCSI prefix table on the same identifier, so IDE
            // identifiers have to start their device segment with those names.
            int devType = ScsiEnumeratorFactory.getDeviceType(identifier);
            if (isAtapi(devType)) {
                return new AtapiProperties(props, modelNumber, revision, deviceNum, devType);
            } else {
                return new AtaProperties(props, modelNumber, revision, deviceNum);
            }
        }

        /**
         * Must agree with getProperties, which picks AtapiProperties or AtaProperties with the
         * same type test.
         */
        protected Class<? extends AtaDevice> getFamilyClass(Map<?, ?> propList, long handle, String auxiliaryID, String identifier) {
            return isAtapi(ScsiEnumeratorFactory.getDeviceType(identifier)) ? ATAPI_CLASS : ATA_CLASS;
        }

        private String sanitize(String data) {
            return data.replace('_', ' ').trim();
        }

        /**
         * UNKNOWN_TYPE (-1) and the ASCIT8 code (-2) are also not 0, so unrecognised IDE devices
         * become ATAPI.
         */
        private boolean isAtapi(int devType) {
            // Anything other than a disk is treated as ATAPI.
            return devType != 0;
        }
    }

    /**
     * Builds USB device properties from three sources: identifier tokens, the longest hardware ID
     * and the longest compatible ID. Root hubs are handled separately with fixed class values.
     */
    private static class UsbEnumeratorFactory extends WinDeviceFactory {
        private static final Class<UsbDevice> TARGET_CLASS = initClass(UsbDevice.class);

        protected SystemObject probe(Object cookie, long handle, String auxiliaryID, String identifier)
                throws EventDispatchException {
            // Class driver devices carry a DevClass_ member in their set of
            // compatibility IDs; such devices are skipped.
            int property = SetupAPI.SPDRP_COMPATIBLEIDS;
            // The property is cast to String[]; a null result skips the loop, and the device then
            // goes to the normal probe.
            String[] compat = (String[]) GetRegistryProperty(property, handle, auxiliaryID, identifier);
            for (int i = 0; compat != null && i < compat.length; ++i) {
                if (compat[i].startsWith("USB\\DevClass_")) {
                    return null;
                }
            }
            return super.probe(cookie, handle, auxiliaryID, identifier);
        }

        /**
         * Root hubs carry their IDs in a different form, so they go to their own parser. Other
         * devices take VID_/PID_/MI_ from the identifier, Rev_ from the hardware ID and
         * Class_/SubClass_/Prot_ from the compatible ID.
         */
        protected SystemObject.Properties getProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            if (identifier.startsWith("USB\\ROOT_HUB")) {
                return getRootHubProperties(props, handle, auxiliaryID, identifier);
            } else {
                IdentifierKeyParser ip = new IdentifierKeyParser(identifier);

                Object property = props.get(SetupAPI.SPDRP_HARDWAREID);
                // "USB\VID_1234&PID_5678&MI_01" gives vendor 0x1234, product 0x5678 and interface
                // 1. Splitting on '&' and '\' separates those tokens.
                IdentifierKeyParser hp = new IdentifierKeyParser(getMostSpecific(property));

                property = props.get(SetupAPI.SPDRP_COMPATIBLEIDS);
                IdentifierKeyParser cp = new IdentifierKeyParser(getMostSpecific(property));

                // "SubClass_" tokens never start with "Class_", so the three keys don't collide. A
                // missing key decodes to -1.
                int ifaceClass = decodeHexString(cp.parseField("Class_"));
                int subClass = decodeHexString(cp.parseField("SubClass_"));
                int protocol = decodeHexString(cp.parseField("Prot_"));

                String miValue = ip.parseField("MI_");
                int vendorID = decodeHexString(ip.parseField("VID_"));
                int productID = decodeHexString(ip.parseField("PID_"));
                int deviceRev = decodeHexString(hp.parseField("Rev_"));
                String product = getString(props, SetupAPI.SPDRP_LOCATION_INFORMATION, null);
                // A missing MI_ token means interface 0, not -1.
                int ifaceNum = miValue != null ? decodeHexString(miValue) : 0;

                int specRev = -1;
                int devClass = -1;
                String man = null;
                String serialNum = null;
                String iface = null;
                long location = -1;
                int maxPackSize0 = -1;
                int numConfigs = -1;
                int altSetting = -1;
                int numEndPoints = -1;

                // Fields not read here are -1 or null, including device class. Subclass and
                // protocol are passed at both device and interface level.
                return new UsbProperties(
                        props,
                        specRev,
                        devClass,
                        subClass,
                        protocol,
                        maxPackSize0,
                        vendorID,
                        productID,
                        deviceRev,
                        man,
                        product,
                        serialNum,
                        numConfigs,
                        ifaceNum,
                        altSetting,
                        numEndPoints,
                        ifaceClass,
                        subClass,
                        protocol,
                        iface,
                        location
                );
            }
        }

        /**
         * The description becomes the product name. VID, PID and REV are parsed without a trailing
         * underscore from the longest hardware ID. Class 9, subclass 0 and protocol 0 are fixed at
         * both levels, interface 0 and location 0.
         */
        private SystemObject.Properties getRootHubProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            String product = getString(props, SetupAPI.SPDRP_DEVICEDESC, null);

            Object property = props.get(SetupAPI.SPDRP_HARDWAREID);
            IdentifierKeyParser hp = new IdentifierKeyParser(getMostSpecific(property));
            int vendorID = decodeHexString(hp.parseField("VID"));
            int productID = decodeHexString(hp.parseField("PID"));
            int deviceRev = decodeHexString(hp.parseField("REV"));

            return new UsbProperties(
                    props, -1, 9         /* class */, 0/* subclass */, 0          /* proto */,
                    -1, vendorID, productID, deviceRev, null, product,
                    null, -1, 0          /* ifNum */, -1, -1,
                    9         /* class */, 0/* subclass */, 0/* proto */, null, 0L /* location */
            );
        }

        /**
         * Returns the longest string, keeping the first on ties. A non-array or empty array gives
         * "", and every parseField on that returns null, so decoded fields become -1.
         */
        private static String getMostSpecific(Object array) {
            String match = "";
            if (array instanceof String[]) {
                String[] list = (String[]) array;
                for (int i = 0; i < list.length; ++i) {
                    if (list[i].length() > match.length()) {
                        match = list[i];
                    }
                }
            }
            return match;
        }

        /**
         * The class is fixed, so probe is the only place a USB device can be turned away.
         */
        protected Class<UsbDevice> getFamilyClass(Map<?, ?> propList, long handle, String auxiliaryID, String identifier) {
            return TARGET_CLASS;
        }
    }

    /**
     * Replaces the inherited probe completely, so the DevClass_ check and registry-based
     * properties don't apply. Each USBSTOR entry becomes a proxy over the storage device
     * registered for its USB parent.
     */
    private static final class UsbStorEnumeratorFactory extends WindowsSystemMonitor.UsbEnumeratorFactory {
        protected SystemObject probe(final Object cookie, final long handle,
                String auxiliaryID, String identifier) throws EventDispatchException {
            // A proxy already held for this identifier makes the probe return null. The prober
            // then closes the new handle.
            if (MiscObjectManager.INSTANCE.objects.get(identifier) != null) {
                // TODO: Reclaim handle
                return null;
            }

            // The USB parent must already be known as a storage device.
            String parentID = GetParentIdentifier(handle, auxiliaryID, identifier);
            // With no parent identifier, the exception is printed by the prober and the handle
            // closed.
            if (parentID == null) {
                throw new EventDispatchException("Unable to locate USB parent device.",
                        cookie, handle, auxiliaryID, identifier);
            }
            // The parent must already be a registered StorageDevice. Any other object, or none,
            // throws.
            Device device = (Device) DEVICE_MANAGER.objects.get(parentID);
            if (device instanceof StorageDevice) {
                final StorageDevice sd = (StorageDevice) device;

                // Cannot close the handle when leaving the stack because it's used by
                // the StorageMedia object.
                final StorageDevice psd = new ProxyStorageDevice(sd, handle, auxiliaryID, identifier);

                // Media is built for the proxy. "USBSTOR\" identifiers don't start with "USB\", so
                // createStorageMedia doesn't skip them, and it unwraps the proxy while still using
                // the proxy's handle and path.
                StorageMedia sm = createStorageMedia(psd);
                // The proxy is registered under the USB parent in MiscObjectManager, which cleanup
                // clears, rather than in the device manager.
                MiscObjectManager.INSTANCE.addObject(device, (SystemObject) psd, identifier);

                // Remove the ProxyStorageDevice when the parent's driver is unloaded.
                DeviceDriverManager.getInstance().addDriverListener(
                        device,
                        new DeviceDriverAdapter() {
                            // On the parent's driver unload, the cookie entry is dropped and the
                            // proxy's handle closed before it is marked dead.
                            public void driverUnloaded(com.pelravex.system.event.DeviceDriverEvent e) {
                                HANDLE_EVENT_COOKIES.remove(cookie);
                                SystemObject so = (SystemObject) psd;
                                so.closehandle();
                                so.markDead();
                            }
                        }
                );
                if (sm != null) {
                    // Media is keyed by the proxy, the object that the prober maps this cookie to.
                    // handleEvent's removeObject(key) on media removal therefore finds it.
                    MEDIA_MANAGER.addObject(device, sm, psd);
                }
                // Returning the proxy makes the prober map the cookie to it and leave its handle
                // open.
                return (SystemObject) psd;
            } else {
                throw new EventDispatchException(
                        "USBSTOR parent is not a storage device",
                        cookie,
                        handle,
                        auxiliaryID,
                        identifier
                );
            }
        }
    }

    // Stands in for a USBSTOR device with its own handle and forwards the
    // storage queries to the real storage device.
    private static final class ProxyStorageDevice extends SystemObject implements StorageDevice {
        private final StorageDevice sd;

        /**
         * No parent is set and the name is fixed. A null target is rejected with
         * NullPointerException after the superclass has been built.
         */
        protected ProxyStorageDevice(StorageDevice sd, long handle, String auxiliaryID,
                String identifier) {
            super(null, handle, "<proxy storage>", auxiliaryID, identifier);
            this.sd = sd;
            if (sd == null) {
                throw new NullPointerException();
            }
        }

        /**
         * Gives access to the wrapped device; createStorageMedia uses it to pass the real device
         * to native code.
         */
        public StorageDevice getStorageDevice() {
            return sd;
        }

        /**
         * Media and media class both come from the wrapped device. handleEvent's "media already
         * present" check on the proxy therefore reflects the real device.
         */
        public StorageMedia getStorageMedia() {
            return sd.getStorageMedia();
        }

        public Class getStorageMediaClass() {
            return sd.getStorageMediaClass();
        }
    }

    /**
     * One disk range from native code; GetVolumeExtents returns an array of these. The media is
     * looked up by name when the extent is built.
     */
    private static class DiskExtent {
        public final long offset;
        public final long length;
        public final StorageMedia media;

        /**
         * Scans every media object for the name "PhysicalDrive" plus the disk number, so disk 2
         * looks for "PhysicalDrive2". The first match wins and media stays null if none matches.
         */
        private DiskExtent(int disk, long offset, long length) throws IllegalArgumentException {
            this.offset = offset;
            this.length = length;

            StorageMedia media = null;
            ObjectManager manager = StorageMediaManager.getInstance();
            Iterator i = manager.objects.values().iterator();
            while (i.hasNext()) {
                com.pelravex.system.SystemObject item = (com.pelravex.system.SystemObject) i.next();
                if (item.getName().equals("PhysicalDrive" + disk)) {
                    media = (StorageMedia) item;
                    break;
                }
            }
            this.media = media;
        }
    }

    /**
     * Shared path for registry-backed device factories: the base probe builds the object, then the
     * nearest known ancestor is found and the object is registered, driven and given media.
     */
    private static abstract class WinDeviceFactory extends WinObjectFactory {
        static final ObjectManager DEVICE_MANAGER = DeviceManager.getInstance();
        static final ObjectManager MEDIA_MANAGER = StorageMediaManager.getInstance();
        static final DeviceDriverManager DRIVER_MANAGER = DeviceDriverManager.getInstance();

        /**
         * A null result from the base probe passes through unchanged. A built object with no
         * parent makes probe throw, and that object is not registered.
         */
        protected SystemObject probe(Object cookie, long handle, String auxiliaryID, String identifier)
                throws EventDispatchException {
            Device so = (Device) super.probe(cookie, handle, auxiliaryID, identifier);
            if (so != null) {
                Device parent = getParentDevice(handle, identifier);
                if (parent == null) {
                    throw new EventDispatchException(
                            "Unable to locate parent device.",
                            cookie,
                            handle,
                            auxiliaryID,
                            identifier
                    );
                }
                processObjectCreated(cookie, parent, so);
            }
            return so;
        }

        /**
         * Steps run in a fixed order. The device is added first so the driver can be registered
         * against it, then a driver is tried, then media is created for storage devices. A cookie
         * listener is attached only when both a cookie and a driver exist.
         */
        protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject newObj) {
            Device newDevice = (Device) newObj;
            addDevice(newObj.identifier, (Device) parent, newDevice);
            attemptLoadDriver(newDevice);

            if (newDevice instanceof StorageDevice) {
                StorageDevice sd = (StorageDevice) newDevice;
                StorageMedia sm = createStorageMedia(sd);
                if (sm != null) {
                    addMedia(sd, newDevice, sm);
                }
            }

            // Attach a driver listener for event unregistration.
            if (cookie != null && newDevice.getDriver() != null) {
                // On unload, the listener drops the cookie mapping and removes itself, so it runs
                // once per device.
                DRIVER_MANAGER.addDriverListener(
                        newDevice,
                        new DeviceDriverAdapter() {
                            public void driverUnloaded(com.pelravex.system.event.DeviceDriverEvent e) {
                                SystemObject so = HANDLE_EVENT_COOKIES.remove(cookie);
                                if (so == null && VERBOSE) {
                                    System.err.println("WARNING: Cookie was NOT found!  " + cookie);
                                }
                                DRIVER_MANAGER.removeDriverListener(newDevice, this);
                            }
                        }
                );
            }
        }

        /**
         * Parses as a long and truncates to int. "1A2B" gives 6699, while null or non-hex text
         * gives -1.
         */
        protected static int decodeHexString(String hex) {
            try {
                return hex != null ? (int) Long.parseLong(hex, 16) : -1;
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }

        /**
         * Walks up the parent chain. The first ancestor found in the device manager wins, and any
         * "HTREE\ROOT" ancestor resolves to ROOT_DEVICE. Steps after the first use handle 0, and
         * the result is null when the chain runs out.
         */
        private static Device getParentDevice(long handle, String identifier) {
            SystemObject so = null;
            String parentID = GetParentIdentifier(handle, null, identifier);
            while (parentID != null && so == null) {
                if (parentID.startsWith("HTREE\\ROOT")) {
                    so = ROOT_DEVICE;
                } else {
                    so = (SystemObject) DEVICE_MANAGER.objects.get(parentID);
                }

                if (so == null) {
                    parentID = GetParentIdentifier(0, null, parentID);
                }
            }
            return (Device) so;
        }
    }

    /**
     * Base for factories that need a device's full registry property map.
     */
    private static abstract class WinObjectFactory extends OsObjectFactory {
        /**
         * A zero handle or a null registry result both throw EventDispatchException. A
         * LinkageError, such as a native method that can't be linked, is wrapped in one as well.
         */
        protected final Map<?, ?> getNativeProperties(long handle, String auxiliaryID, String identifier)
                throws EventDispatchException {
            if (handle == 0) {
                throw new EventDispatchException(
                        "Can't fetch native properties without a valid handle",
                        null,
                        handle,
                        auxiliaryID,
                        identifier
                );
            }

            try {
                Map m = GetRegistryProperties(handle, auxiliaryID, identifier);
                if (m == null) {
                    throw new EventDispatchException(
                            "Unable to fetch the native properties",
                            null,
                            handle,
                            auxiliaryID,
                            identifier
                    );
                } else {
                    return m;
                }
            } catch (LinkageError le) {
                throw new EventDispatchException(null, handle, auxiliaryID, identifier, le);
            }
        }
    }

    /**
     * Pulls the value after a key out of identifiers whose parts are separated by '&' or '\'.
     */
    static class IdentifierKeyParser {
        private final String identifier;
        private final String delimiters = "&\\";

        IdentifierKeyParser(String identifier) {
            this.identifier = identifier;
        }

        /**
         * Retokenizes on each call and returns the rest of the first token that starts with the
         * key, trimmed, using a case-sensitive test. "PCI\VEN_ABCD&DEV_1234" with "DEV_" gives
         * "1234". A token equal to the key, or no match, gives null.
         */
        protected String parseField(String key) {
            StringTokenizer tokenizer = new StringTokenizer(identifier, delimiters);
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();
                if (token.startsWith(key)) {
                    String sub = token.substring(key.length());
                    return sub.length() == 0 ? null : sub.trim();
                }
            }
            return null;
        }
    }

    // Creates a StorageMedia instance for insertion into the
    // StorageMediaManager.  A 'null' return is used to denote
    // the failure to create the StorageMedia instance.
    private static StorageMedia createStorageMedia(StorageDevice sd) {
        SystemObject so = (SystemObject) sd;
        // Objects whose identifier starts with "USB\" never get media. A proxy is unwrapped so
        // native code receives the real device and its media class, while the handle and
        // identifiers are still the proxy's own.
        if (so.identifier.startsWith("USB\\")) {
            return null;
        } else if (sd instanceof ProxyStorageDevice) {
            sd = ((ProxyStorageDevice) sd).getStorageDevice();
        }
        return CreateStorageMedia(sd, sd.getStorageMediaClass(), so.handle, so.auxiliaryID, so.identifier);
    }

    private static native StorageMedia CreateStorageMedia(StorageDevice device, Class mediaClass, long handle, String auxiliaryID, String identifier);

    /**
     * Returns true only when driver properties could be built and the driver factory produced a
     * driver. The driver is created from the device's current handle and path and registered under
     * its "driver: " key.
     */
    private static boolean attemptLoadDriver(Device device) {
        ObjectManager driverManager = DeviceDriverManager.getInstance();
        SystemObject so = (SystemObject) device;
        final boolean result;
        DeviceDriver.Properties properties;
        properties = createDriverProperties(device);
        if (properties != null) {
            SystemObject driver;
            // The probe reads the device's fields at call time, which is why WinObjectProber sets
            // them before calling in here.
            driver = DRIVER_FACTORY.probe(
                    device,
                    new SystemObject.Handle(so.handle, so.auxiliaryID, so.identifier),
                    properties
            );
            if (driver == null) {
                System.err.println("Warning: Could not create a driver for " + so.identifier);
            } else {
                driverManager.addObject(device, driver, makeDriverCookie(driver.identifier));
            }
            result = driver != null;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The service name comes from the cached raw properties. Failing that, and only when an
     * interface path exists, a fresh registry read is tried, and that fresh map then replaces the
     * cached one in the result. With no service name, a warning is printed and null returned.
     */
    private static DeviceDriver.Properties createDriverProperties(Device device) {
        SystemObject so = (SystemObject) device;
        Map propList = so.properties.getRawProperties();

        String name = (String) propList.get(SetupAPI.SPDRP_SERVICE);
        if (name == null) {
            // Fall back to the registry when the cached properties lack the service name.
            if (so.auxiliaryID != null) {
                propList = GetRegistryProperties(so.handle, so.auxiliaryID, so.identifier);
                if (propList != null) {
                    name = (String) propList.get(SetupAPI.SPDRP_SERVICE);
                }
            }

            if (name == null) {
                System.err.println("WARNING: No service key found for " + so.identifier + ": " + propList);
                return null;
            }
        }

        // A null result here makes attemptLoadDriver return false. In WinObjectProber that undoes
        // the handle swap.
        if ((name.equals("attobus") || device instanceof PciDevice) && so.auxiliaryID == null) {
            // Silently eat creation attempts of the bus driver on PCI devices.
            return null;
        }

        DeviceDriver.Properties result;
        // A service with no driver file still gets properties, with null vendor, description, file
        // and version, so a driver object can exist without file details.
        String filename = GetDriverFileName(name);
        if (filename != null) {
            result = new DeviceDriverProperties(
                    propList,
                    device,
                    name,
                    GetDriverVendor(so.handle, filename),
                    GetDriverDescription(so.handle, filename),
                    filename,
                    GetDriverVersion(so.handle, filename),
                    DeviceDriver.Type.MAIN
            );
        } else {
            result = new DeviceDriverProperties(
                    propList,
                    device,
                    name,
                    null,
                    null,
                    null,
                    null,
                    DeviceDriver.Type.MAIN
            );
        }
        return result;
    }

    /**
     * Maps a service name to its driver file. The three getters below read file details through
     * the device handle.
     */
    private static native String GetDriverFileName(String serviceName);

    private static native String GetDriverVendor(long handle, String fileName);

    private static native String GetDriverDescription(long handle, String fileName);

    private static native String GetDriverVersion(long handle, String fileName);

    /**
     * Native source of DiskExtent arrays for a volume.
     */
    private static native DiskExtent[] GetVolumeExtents(long handle, String auxiliaryID, String identifier);

    // Reference-counted wrapper around a native WBEM object pointer.
    private static class LocalWbemProxyImpl implements WmiEventDispatcher.WbemProxy {
        /**
         * Zeroed once the last reference is released; isValid treats zero as released.
         */
        private volatile long ptr;
        /**
         * The creator holds the first reference, so one release with no addRef frees the native
         * object.
         */
        private int count = 1;
        /**
         * Caches String and array values by property name. A name read with a different type than
         * the one cached throws IntrospectionException.
         */
        private final Map<String, Object> cached = new HashMap<>();

        private static final Class<String> STRING_CLASS = String.class;

        static {
            // Native field and method IDs are set up once when the class loads, before any proxy
            // is built.
            initIDs();
        }

        private LocalWbemProxyImpl(long ptr) {
            this.ptr = ptr;
        }

        /**
         * Frees the native object if the proxy is collected while still holding references.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            if (isValid()) {
                Release0(ptr);
            }
        }

        /**
         * Has no effect once the proxy is released, so a freed pointer can't be revived.
         */
        public synchronized void addRef() {
            if (isValid()) {
                count++;
            }
        }

        /**
         * Decrements and frees at exactly zero. Further calls push the count below zero without
         * calling Release0 again.
         */
        public synchronized void release() {
            if (--count == 0) {
                Release0(ptr);
                ptr = 0;
            }
        }

        /**
         * The first call fetches from native code and caches under "__CLASS". A null result isn't
         * cached as a hit, so it is fetched again next time.
         */
        public String getClassName() throws IntrospectionException {
            String s = get("__CLASS", STRING_CLASS);
            if (s == null) {
                s = GetClassName0(ptr);
                cached.put("__CLASS", s);
            }
            return s;
        }

        public String getString(String name) throws IntrospectionException {
            String s = (String) get(name, STRING_CLASS);
            if (s == null) {
                s = GetString0(ptr, name);
                cached.put(name, s);
            }
            return s;
        }

        /**
         * Primitive and object getters are not cached; each call checks validity and goes to
         * native code.
         */
        public boolean getBoolean(String name) throws IntrospectionException {
            check();
            return GetBoolean0(ptr, name);
        }

        public byte getByte(String name) throws IntrospectionException {
            check();
            return GetByte0(ptr, name);
        }

        public short getShort(String name) throws IntrospectionException {
            check();
            return GetShort0(ptr, name);
        }

        public int getInt(String name) throws IntrospectionException {
            check();
            return GetInt0(ptr, name);
        }

        public float getFloat(String name) throws IntrospectionException {
            check();
            return GetFloat0(ptr, name);
        }

        public double getDouble(String name) throws IntrospectionException {
            check();
            return GetDouble0(ptr, name);
        }

        public WmiEventDispatcher.WbemProxy getObject(String name) throws IntrospectionException {
            check();
            return GetObject0(ptr, name);
        }

        /**
         * A cached non-array under this name throws. Otherwise the first native fetch is cached,
         * even if it returns null.
         */
        public Object getArray(String name) throws IntrospectionException {
            check();
            Object val = cached.get(name);
            if (val != null) {
                if (!val.getClass().isArray()) {
                    throw new IntrospectionException(name + " type " + val.getClass().getName() + " not assignable to array");
                }
            } else {
                val = GetArray0(ptr, name);
                cached.put(name, val);
            }
            return val;
        }

        /**
         * Returns null on a miss so callers fetch natively. A hit of the wrong type throws instead
         * of being re-fetched.
         */
        private <T> T get(String name, Class<T> type) throws IntrospectionException {
            check();
            Object val = cached.get(name);
            if (val != null) {
                if (type.isInstance(val)) {
                    return type.cast(val);
                } else {
                    throw new IntrospectionException(name + " type " + val.getClass().getName() + " not assignable to " + type.getName());
                }
            }
            return null;
        }

        private final boolean isValid() {
            return count > 0 && ptr != 0;
        }

        /**
         * Any getter on a released proxy throws IllegalStateException.
         */
        private final void check() {
            if (!isValid()) {
                throw new IllegalStateException("Native object already released");
            }
        }

        private static native void initIDs();

        private static native void Release0(long ptr);

        private static native String GetClassName0(long ptr) throws IntrospectionException;

        private static native String GetString0(long ptr, String name) throws IntrospectionException;

        private static native boolean GetBoolean0(long ptr, String name) throws IntrospectionException;

        private static native byte GetByte0(long ptr, String name) throws IntrospectionException;

        private static native short GetShort0(long ptr, String name) throws IntrospectionException;

        private static native int GetInt0(long ptr, String name) throws IntrospectionException;

        private static native float GetFloat0(long ptr, String name) throws IntrospectionException;

        private static native double GetDouble0(long ptr, String name) throws IntrospectionException;

        private static native WmiEventDispatcher.WbemProxy GetObject0(long ptr, String name) throws IntrospectionException;

        private static native Object GetArray0(long ptr, String name) throws IntrospectionException;
    }

    /**
     * Wraps a raw pointer in a proxy that owns one reference.
     */
    private static WmiEventDispatcher.WbemProxy createWbemProxy(long ptr) {
        return new LocalWbemProxyImpl(ptr);
    }

    /**
     * Interface class GUIDs used for registration and matching. Each constant is built from a
     * label, data1, data2, data3 and the eight data4 bytes packed into a long.
     */
    final static class DeviceInterface {
        private DeviceInterface() {
        }

        public static final Guid DISK = new Guid(
                "Disk interface",
                0x53F56307,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid CDROM = new Guid(
                "CD-ROM interface",
                0x53F56308,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid PARTITION = new Guid(
                "Partition interface",
                0x53F5630A,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid TAPE = new Guid(
                "Tape device interface",
                0x53F5630B,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid WRITE_ONCE_DISK = new Guid(
                "WORM interface",
                0x53F5630C,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid VOLUME = new Guid(
                "Volume interface",
                0x53F5630D,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid MEDIUM_CHANGER = new Guid(
                "Medium changer interface",
                0x53F56310,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid FLOPPY = new Guid(
                "Floppy drive interface",
                0x53F56311,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        public static final Guid CD_CHANGER = new Guid(
                "CD changer interface",
                0x53F56312,
                (short) 0xB6BF,
                (short) 0x11D0,
                0x94F200A0C91EFB8BL
        );
        /**
         * Registered first in probe, ahead of the device-class interfaces.
         */
        public static final Guid STORAGE_PORT = new Guid(
                "Storage port interface",
                0x2ACCFE60,
                (short) 0xC130,
                (short) 0x11D2,
                0xB08200A0C91EFB8BL
        );
        public static final Guid USB_DEVICE = new Guid(
                "USB device interface",
                0xA5DCBF10,
                (short) 0x6530,
                (short) 0x11D2,
                0x901F00C04FB951EDL
        );
        public static final Guid USB_HUB = new Guid(
                "USB hub interface",
                0xF18A0E88,
                (short) 0xC30C,
                (short) 0x11D0,
                0x881500A0C906BED8L
        );
        public static final Guid LAN = new Guid(
                "NDIS LAN interface",
                0xAD498944,
                (short) 0x762F,
                (short) 0x11D0,
                0x8DCB00C04FC3358CL
        );
        /**
         * The same GUID appears as the IFACE text in AttoBusFactory, so changing one means
         * changing the other.
         */
        public static final Guid ATTO_BUS = new Guid(
                "ATTO Virtual Bus",
                0x01A10002,
                (short) 0x19C8,
                (short) 0x4458,
                0xB2B3846D67F6575DL
        );

        /**
         * True for identifiers under "STORAGE\VOLUME\" or interface paths ending in the VOLUME
         * GUID text in lower case. Both tests are case-sensitive, and the handle is not used.
         */
        public static boolean isVolume(long handle, String auxiliaryID, String identifier) {
            return (identifier != null && identifier.startsWith("STORAGE\\VOLUME\\"))
                    || (auxiliaryID != null && auxiliaryID.endsWith("{53f5630d-b6bf-11d0-94f2-00a0c91efb8b}"));
        }
    }

    // Well known handle object GUIDs to track various events.
    static class HandleEvents {
        private HandleEvents() {
        }

        /**
         * handleEvent compares events to these constants with equals. Only media arrival and
         * removal change state; the others are just printed or ignored.
         */
        public static final Guid MEDIA_ARRIVAL = new Guid(
                "Media arrival",
                0xd07433c0,
                (short) 0xa98e,
                (short) 0x11d2,
                0x917a00a0c9068ff3L
        );
        public static final Guid MEDIA_REMOVAL = new Guid(
                "Media removal",
                0xd07433c1,
                (short) 0xa98e,
                (short) 0x11d2,
                0x917a00a0c9068ff3L
        );
        public static final Guid DEVICE_BECOMING_READY = new Guid(
                "Device becoming ready",
                0xd07433f0,
                (short) 0xa98e,
                (short) 0x11d2,
                0x917a00a0c9068ff3L
        );
        /**
         * Mount and unmount are silently ignored by handleEvent.
         */
        public static final Guid VOLUME_MOUNT = new Guid(
                "Volume mounted",
                0xB5804878,
                (short) 0x1A96,
                (short) 0x11D2,
                0x8FFD00A0C9A06D32L
        );
        public static final Guid VOLUME_UNMOUNT = new Guid(
                "Volume unmounted",
                0xD16A55E8,
                (short) 0x1059,
                (short) 0x11D2,
                0x8FFD00A0C9A06D32L
        );
        public static final Guid VOLUME_NAME_CHANGE = new Guid(
                "Volume drive letter changed.",
                0x2DE97F83,
                (short) 0x4C06,
                (short) 0x11D2,
                0xA53200609713055AL
        );
        public static final Guid VOLUME_LOCK = new Guid(
                "Volume lock",
                0x50708874,
                (short) 0xc9af,
                (short) 0x11d1,
                0x8fef00a0c9a06d32L
        );
        public static final Guid VOLUME_UNLOCK = new Guid(
                "Volume unlock",
                0x9a8c3d68,
                (short) 0xd0cb,
                (short) 0x11d1,
                0x8fef00a0c9a06d32L
        );
        public static final Guid VOLUME_PHYS_CFG_CHANGE = new Guid(
                "Volume configuration change",
                0x2DE97F84,
                (short) 0x4C06,
                (short) 0x11D2,
                0xA53200609713055AL
        );
        public static final Guid VOLUME_LABEL_CHANGED = new Guid(
                "Volume label changed",
                0x7373654a,
                (short) 0x812a,
                (short) 0x11d0,
                0xbec708002be2092fL
        );
    }

    /**
     * Queues the work on the dispatcher thread. The cookie is resolved to its object through
     * HANDLE_EVENT_COOKIES, and unknown cookies are dropped, with a message in verbose mode.
     */
    private final void handleEvent(final Object cookie, final Guid event) {
        EventDispatcherThread.getInstance().addEventProcessingModule(
                new java.lang.Runnable() {
                    final ObjectManager MEDIA_MANAGER = StorageMediaManager.getInstance();
                    final ObjectManager DEVICE_MANAGER = DeviceManager.getInstance();

                    public void run() {
                        SystemObject key = HANDLE_EVENT_COOKIES.get(cookie);
                        if (key == null) {
                            if (VERBOSE) {
                                System.err.println(
                                        "Error: "
                                                + "Unable to locate the object associated with the event.  "
                                                + "\n\tCookie: " + cookie
                                                + "\n\tEvent code: " + event
                                );
                            }
                            return;
                        }

                        // Arrival creates media only for storage devices that have none yet. The
                        // media's parent is its own storage device and its key is the mapped
                        // object, which may be a proxy.
                        if (event.equals(HandleEvents.MEDIA_ARRIVAL)) {
                            if (key instanceof StorageDevice) {
                                StorageDevice sd = (StorageDevice) key;
                                if (sd.getStorageMedia() != null) {
                                    // Media is already present.
                                    return;
                                }
                                StorageMedia sm = createStorageMedia(sd);
                                if (sm != null) {
                                    MEDIA_MANAGER.addObject(sm.getStorageDevice(), sm, key);
                                } else {
                                    System.err.println("Error: Unable to create a media object for the new media inserted into " + sd);
                                }
                            } else if (VERBOSE) {
                                System.err.println("Error: Media arrival event was unexpectedly received for non storage device: " + key);
                            }
                        } else if (event.equals(HandleEvents.MEDIA_REMOVAL)) {
                            // Removal does nothing when no media exists. Otherwise the media entry
                            // keyed by the mapped object is removed, then the media is marked dead
                            // and its handle closed, even if the manager had no entry.
                            if (key instanceof StorageDevice) {
                                SystemObject sm = (SystemObject) ((StorageDevice) key).getStorageMedia();
                                if (sm == null) {
                                    // No media to remove.
                                    return;
                                }
                                if (MEDIA_MANAGER.removeObject(key) == null) {
                                    System.err.println("Error: Unable to locate the media object to remove from " + key);
                                }
                                sm.markDead();
                                sm.closehandle();
                            } else if (VERBOSE) {
                                System.err.println("Error: Media removal event was unexpectedly received for non storage device: " + key);
                            }
                        } else if (!(event.equals(HandleEvents.VOLUME_MOUNT)
                                || event.equals(HandleEvents.VOLUME_UNMOUNT))) {
                            // Every other event only prints a line naming the object; unknown
                            // events also print their code.
                            if (event.equals(HandleEvents.VOLUME_NAME_CHANGE)) {
                                System.out.println("Event:  " + key + " name (drive letter) changed.");
                            } else if (event.equals(HandleEvents.VOLUME_LOCK)) {
                                System.out.println("Event:  " + key + " locked.");
                            } else if (event.equals(HandleEvents.VOLUME_UNLOCK)) {
                                System.out.println("Event:  " + key + " unlocked.");
                            } else if (event.equals(HandleEvents.VOLUME_PHYS_CFG_CHANGE)) {
                                System.out.println("Event: " + key + " physical state change.");
                            } else if (event.equals(HandleEvents.VOLUME_LABEL_CHANGED)) {
                                System.out.println("Event:  " + key + " label changed.");
                            } else {
                                System.out.println(
                                        "Unknown event occurred for "
                                                + key
                                                + "\tEvent code: " + event
                                                + "\n"
                                );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Depth of an object in the device tree, used for ordering probes.
     */
    private static native int GetDepth(long handle, String auxiliaryID, String identifier);

    /**
     * getParentDevice calls this with handle 0 and no path for ancestors beyond the first.
     */
    private static native String GetParentIdentifier(long handle, String auxiliaryID, String identifier);

    private static native Map<?, ?> GetRegistryProperties(long handle, String auxiliaryID, String identifier);

    /**
     * Reads one registry property by code; property 0 is what AcpiEnumeratorFactory uses as a
     * device name.
     */
    private static native Object GetRegistryProperty(int property, long handle, String auxiliaryID, String identifier);

    /**
     * Separate manager for USBSTOR proxies, kept apart from the device manager and cleared by
     * cleanup.
     */
    private static final class MiscObjectManager extends ObjectManager {
        static final MiscObjectManager INSTANCE = new MiscObjectManager();
    }

    /**
     * Builds ACPI objects and registers them itself. "ACPI\PNP0A03\" identifiers become PciBus
     * under the root; all others become generic Devices under their registered parent, or the root
     * when none is known.
     */
    private static class AcpiEnumeratorFactory extends WinObjectFactory {
        protected SystemObject probe(Object cookie, long handle, String auxiliaryID, String identifier)
                throws EventDispatchException {
            Device d = null;
            final ObjectManager manager = DeviceManager.getInstance();
            if (identifier.startsWith("ACPI\\PNP0A03\\")) {
                d = new PciBus(handle, auxiliaryID, identifier);
                manager.addObject(ROOT_DEVICE, d, identifier);
                attemptLoadDriver(d);
            } else {
                String parentID = GetParentIdentifier(handle, auxiliaryID, identifier);
                // An unregistered or missing parent falls back to ROOT_DEVICE, so ACPI objects
                // never fail for lack of a parent.
                Device parent = (Device) manager.objects.get(parentID);
                if (parent == null) {
                    parent = ROOT_DEVICE;
                }

                final String name = (String) GetRegistryProperty(0, handle, auxiliaryID, identifier);
                // Properties and most getters read the registry on each call instead of caching,
                // so they reflect current values while the handle stays usable.
                d = new Device(
                        new SystemObject.Properties() {
                            public Map getRawProperties() {
                                return GetRegistryProperties(handle, auxiliaryID, identifier);
                            }
                        },
                        handle, name, auxiliaryID, identifier
                ) {
                    public String getLocation() {
                        return (String) GetRegistryProperty(SetupAPI.SPDRP_LOCATION_INFORMATION, handle, auxiliaryID, identifier);
                    }

                    public String getDeviceType() {
                        return "<ACPI>";
                    }

                    public String getInterfaceType() {
                        return (String) GetRegistryProperty(SetupAPI.SPDRP_DEVTYPE, handle, auxiliaryID, identifier);
                    }

                    public String getRevision() {
                        return "N/A";
                    }

                    public String getVendorName() {
                        return (String) GetRegistryProperty(SetupAPI.SPDRP_MFG, handle, auxiliaryID, identifier);
                    }
                };
                manager.addObject(parent, d, identifier);
                attemptLoadDriver(d);
            }
            return d;
        }

        /**
         * Left empty because probe has already added the object and tried its driver; registering
         * again would add it twice.
         */
        protected void processObjectCreated(Object cookie, SystemObject parent, SystemObject so) {
            // Objects are already registered in probe().
        }

        /**
         * This factory's probe never builds objects by family or property class, so these two
         * throw InternalError.
         */
        protected Class<Device> getFamilyClass(Map<?, ?> m, long handle, String auxiliaryID, String identifier) {
            throw new InternalError();
        }

        protected SystemObject.Properties getProperties(Map<?, ?> props, long handle, String auxiliaryID, String identifier) {
            throw new InternalError();
        }
    }

    /**
     * The last identifier segment serves as both the location and the suffix of the name.
     * "ACPI\PNP0A03\2" gives location "2" and name "ACPI PCI bus 2".
     */
    private static class PciBus extends Device {
        private final String location;

        PciBus(final long handle, final String auxiliaryID, String identifier) {
            super(
                    new SystemObject.Properties() {
                        public Map<?, ?> getRawProperties() {
                            return GetRegistryProperties(handle, auxiliaryID, identifier);
                        }
                    },
                    handle, "ACPI PCI bus " + identifier.substring(identifier.lastIndexOf('\\') + 1),
                    auxiliaryID, identifier
            );
            this.location = identifier.substring(identifier.lastIndexOf('\\') + 1);
        }

        public String getLocation() {
            return location;
        }

        public String getDeviceType() {
            return "ACPI PCI bus";
        }

        public String getInterfaceType() {
            return "ACPI";
        }

        public String getRevision() {
            return "N/A";
        }

        public String getVendorName() {
            return "N/A";
        }
    }
}
