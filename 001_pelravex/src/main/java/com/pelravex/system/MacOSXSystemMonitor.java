/*
 * Tracks macOS IOKit devices and drivers and turns them into SystemObjects arranged in a parent
 * tree. Each IOKit class name is paired with a factory; native discovery hands each found object
 * to a prober, which picks the first registered class the handle conforms to and lets that factory
 * build the object's properties. Every new object is hung under the nearest registered ancestor
 * found in the static DEVICE_TREE, which processDeviceEvent keeps in step with add and remove
 * events. SCSI logical units are grouped under synthetic targets, and MediaTracker joins later
 * IOMedia objects to their storage devices by BSD name. Drivers and general-interest notifications
 * take a separate path to the driver manager and the event thread.
 */
package com.pelravex.system;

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
import com.pelravex.system.event.DeviceAdapter;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.StorageMediaEvent;
import com.pelravex.system.event.StorageMediaListener;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The factories are registered per instance by the init hooks, but DEVICE_TREE below is static, so
 * every instance and every static factory class shares one tree.
 */
class MacOSXSystemMonitor extends SystemMonitor
{
    /** Maps factory Class names to Factory objects that create objects (via production or
     * discovery) for that Class. */
    final Map<String, OsObjectFactory> objectFactoryMap =
            new HashMap<String, OsObjectFactory>();

    /** A collection of native IOKit Class names.  This is used by {@link #probe()} to
     * rediscover connected devices. */
    final Collection<String> classNames = new ArrayList<String>(10);

    /** Maps device identifiers to the connected system objects with that identifier; used
     * to find the parents of newly probed objects. */
    static final Map<String, Collection<SystemObject>> DEVICE_TREE;

    /* Search options passed to the native property lookups. */
    private static final int SEARCH_OPTION_NONE;
    /**
     * SEARCH_OPTION_CHILDREN and SEARCH_OPTION_PARENTS go into the options argument of GetProperty
     * and its typed adapters; the literals 1 and 3 used in the ATA and USB factories carry the
     * same values.
     */
    private static final int SEARCH_OPTION_CHILDREN;
    private static final int SEARCH_OPTION_PARENTS;

    private static final int ITERATE_RECURSIVELY;
    private static final int ITERATE_PARENTS;

    /**
     * These are assigned in a static block rather than at their declarations, so under Java's
     * rules they are not compile-time constants and every use reads the field.
     */
    static
    {
        DEVICE_TREE = new HashMap<String, Collection<SystemObject>>();

        SEARCH_OPTION_NONE = 0;
        SEARCH_OPTION_CHILDREN = 1;
        SEARCH_OPTION_PARENTS = 3;

        ITERATE_RECURSIVELY = 1;
        ITERATE_PARENTS = 2;
    }

    MacOSXSystemMonitor()
    {
    }

    /**
     * Records a newly added object in DEVICE_TREE so that objects probed later can find it as
     * their parent through getParentDevice.
     */
    private void deviceConnected(final DeviceEvent e)
    {
        SystemObject so = e.getDevice();
        // ScsiTargets are kept out of the tree, so getParentDevice can never resolve to a
        // synthetic target; LUNs reach their target only through
        // IOScsiLUNFactory.processObjectCreated.
        if (!(so instanceof ScsiTarget))
        {
            // Despite its name, this key is the connected object's own identifier. getParentDevice
            // looks up prefixes of a child's identifier, and that is how this entry comes to serve
            // as a parent.
            String parentID = so.identifier;
            Collection<SystemObject> c = DEVICE_TREE.get(parentID);
            // Several objects can share one identifier, so each key holds a list, created the
            // first time the key is seen.
            if (c == null)
            {
                c = new ArrayList<SystemObject>();
                DEVICE_TREE.put(parentID, c);
            }
            c.add(so);
        }
    }

    /**
     * Undoes deviceConnected for the removed object and, when a SCSI LUN was the last one under
     * its synthetic target, also retires that target.
     */
    private void deviceDisconnected(final DeviceEvent e)
    {
        SystemObject so = e.getDevice();
        if (!(so instanceof ScsiTarget))
        {
            Collection<SystemObject> c = DEVICE_TREE.get(so.identifier);
            int n = c.size();
            // With only one entry, the whole key is dropped rather than left as an empty list.
            // This keeps getParentDevice's c != null test meaning that some object still holds
            // that identifier.
            if (n == 1)
                DEVICE_TREE.remove(so.identifier);
            else
                c.remove(so);
        }

        // The event source is taken as the removed object's parent; the ScsiTarget test below
        // depends on that.
        SystemObject parent = (SystemObject) e.getSource();
        if (so instanceof ScsiDevice && parent instanceof ScsiTarget)
        {
            final ScsiTarget target = (ScsiTarget) parent;
            List<ScsiDevice> luns = target.getLuns();
            // The target goes when it has no LUNs left, or when the only one left is the device
            // being removed. For example, a target holding [LUN 0] that loses LUN 0 is retired,
            // while one holding [LUN 0, LUN 1] stays.
            if (luns.size() == 0 || (luns.size() == 1 && luns.contains(so)))
            {
                // The target's identifier is the DeviceManager token, matching the identifier it
                // was registered under by addDevice in IOScsiLUNFactory.processObjectCreated.
                final Object cookie = parent.identifier;

                // The target's removal is queued on EventDispatcher instead of being done inside
                // this event's handling.
                EventDispatcher.enqueue(new Runnable()
                {
                    public void run()
                    {
                        SCSI_TARGETS.remove(target);
                        ObjectManager dm = DeviceManager.getInstance();
                        dm.removeObject(cookie);
                    }
                });
            }
        }
    }

    /**
     * Keeps DEVICE_TREE current for add and remove events; all other event types pass through
     * untouched.
     */
    @Override
    protected void processDeviceEvent(final DeviceEvent e)
    {
        switch(e.getType())
        {
            case ADDED:
                deviceConnected(e);
                break;
            case REMOVED:
                deviceDisconnected(e);
                break;
            default:
                // ignore
        }
        // The tree is updated before the superclass handles the event.
        super.processDeviceEvent(e);
    }

    @Override
    protected void initPci()
    {
        // The map and the list must stay in step: getFactory looks factories up through the map,
        // while probe() rediscovers objects through the list.
        objectFactoryMap.put(IOPciDeviceFactory.TARGET_CLASS_NAME, new IOPciDeviceFactory());
        classNames.add(IOPciDeviceFactory.TARGET_CLASS_NAME);
    }

    @Override
    protected void initAta()
    {
        objectFactoryMap.put(IOAtaDeviceFactory.TARGET_CLASS_NAME, new IOAtaDeviceFactory());
        classNames.add(IOAtaDeviceFactory.TARGET_CLASS_NAME);
    }

    @Override
    protected void initScsi()
    {
        // SCSI uses three IOKit classes: plain SCSI devices, logical unit nubs and hierarchical
        // logical units. Each gets its own factory, and all three are listed for probe().
        objectFactoryMap.put(IOScsiDeviceFactory.TARGET_CLASS_NAME, new IOScsiDeviceFactory());
        objectFactoryMap.put(IOScsiLUNFactory.TARGET_CLASS_NAME, new IOScsiLUNFactory());
        objectFactoryMap.put(IOScsiHierarchicalLunFactory.TARGET_CLASS_NAME,
                             new IOScsiHierarchicalLunFactory());

        classNames.add(IOScsiDeviceFactory.TARGET_CLASS_NAME);
        classNames.add(IOScsiLUNFactory.TARGET_CLASS_NAME);
        classNames.add(IOScsiHierarchicalLunFactory.TARGET_CLASS_NAME);
    }

    @Override
    protected void initUsb()
    {
        // USB interfaces are discovered and monitored at once and are never added to classNames,
        // so probe() does not rediscover them.
        String className = IOUsbInterfaceFactory.TARGET_CLASS_NAME;
        objectFactoryMap.put(className, new IOUsbInterfaceFactory());
        discoverAndMonitorObjects(className);
    }

    @Override
    protected void probe()
    {
        // Runs discovery for every class registered by initPci, initAta and initScsi before the
        // superclass probe; classes registered after this call are not discovered here.
        for (Iterator i = classNames.iterator(); i.hasNext(); )
            discoverAndMonitorObjects((String) i.next());

        super.probe();
    }

    @Override
    protected void cleanup()
    {
        // The driver manager is cleaned up before the superclass cleanup.
        ObjectManager manager = DeviceDriverManager.getInstance();
        manager.cleanup();
        super.cleanup();
    }

    @Override
    protected ObjectProber createDeviceProber(Object subscriberKey,
            long handle, String auxiliaryID, String identifier)
    {
        // Device probers pick their factory by asking the native side which registered IOKit class
        // the handle conforms to.
        return new ObjectProber(subscriberKey, handle, auxiliaryID, identifier)
        {
            /** Finds an appropriate factory for the device. */
            @Override
            public OsObjectFactory getFactory()
            {
                // A zero handle means there is no native object to test, so the lookup is skipped
                // and the warning path returns null.
                if (handle != 0)
                {
                    // HashMap iteration order is unspecified. If a handle conforms to more than
                    // one registered class, which factory wins is not fixed by this code.
                    for (Map.Entry<String, OsObjectFactory> e :
                        objectFactoryMap.entrySet())
                    {
                        if (ObjectConformsTo(handle, e.getKey()))
                            return (OsObjectFactory) e.getValue();
                    }
                }

                System.err.println("Warning: No OS factory found.");
                return null;
            }

            /** Gets the length of the discovery path: one less than the number of '/'
            separators in the identifier, not counting a leading one. */
            @Override
            public int getObjectDepth()
            {
                // Index 0 is always counted, and every later '/' adds one. For "/a/b/c": i=0 gives
                // -1, i=2 gives 0, i=4 gives 1, then indexOf returns -1, so the depth is 1.
                int count = -2;
                for (int i = 0; i != -1; i = identifier.indexOf('/', i + 1))
                    count++;

                return count;
            }
        };
    }

    @Override
    protected ObjectTerminator createDeviceTerminator(Object subscriberKey,
                                                      long handle,
                                                      String auxiliaryID,
                                                      String identifier)
    {
        // Device terminators keep the default manager from ObjectTerminator and only supply the
        // purpose text and the token.
        return new ObjectTerminator(subscriberKey, handle, auxiliaryID, identifier)
        {
            @Override
            protected String getPurpose()
            {
                return "system object removal";
            }

            @Override
            protected Object getManagerToken()
            {
                // The token is the cookie field inherited from ObjectTerminator, so removal uses
                // the same key the object was registered under.
                return cookie;
            }
        };
    }

    @Override
    protected ObjectProber createDriverProber(Object subscriberKey,
                                              long handle,
                                              String auxiliaryID,
                                              String identifier)
    {
        return new ObjectProber(subscriberKey, handle, auxiliaryID, identifier)
        {
            /** Since drivers are uniform in nature, there is only one driver factory. */
            @Override
            public OsObjectFactory getFactory()
            {
                // A fresh MacDriverFactory is built on every call; it holds no state, so nothing
                // is lost between calls.
                return new MacDriverFactory();
            }

            /** Gets the length of the discovery path. */
            @Override
            public int getObjectDepth()
            {
                // Same count as for devices. For "/x/y": i=0 gives -1, i=2 gives 0, then the loop
                // ends, so the depth is 0.
                int count = -2;
                for (int i = 0; i != -1; i = identifier.indexOf('/', i + 1))
                    count++;

                return count;
            }
        };
    }

    @Override
    protected ObjectTerminator createDriverTerminator(Object subscriberKey,
                                                      long handle,
                                                      String auxiliaryID,
                                                      String identifier)
    {
        return new ObjectTerminator(subscriberKey, handle, auxiliaryID, identifier)
        {
            @Override
            protected String getPurpose()
            {
                return "driver unload";
            }

            @Override
            protected Object getManagerToken()
            {
                return cookie;
            }

            /** Drivers are unregistered from the DeviceDriverManager. */
            @Override
            protected ObjectManager getManager()
            {
                // Unlike device terminators, driver removal goes to DeviceDriverManager, which is
                // where MacDriverFactory registers drivers through addDriver.
                return DeviceDriverManager.getInstance();
            }
        };
    }

    /**
     * Starts native discovery and monitoring for one IOKit class. Failures are reported and never
     * rethrown, so one bad class does not stop the loop in probe().
     */
    void discoverAndMonitorObjects(String objectClassName)
    {
        try
        {
            // The native call returns false when it cannot register its listener for the class.
            if (!DiscoverAndMonitorObjects(objectClassName, /* monitor = */ true))
            {
                System.err.println(
                        "Error: Could not register listener for objects of class " +
                        objectClassName);
            }
        }
        catch (Throwable th)
        {
            // Handle problems with library loading (and other runtime exceptions) here.
            th.printStackTrace();
        }
    }

    /**
     * Finds the Device that owns a native object by walking up the identifier path and asking
     * IOKit which recorded candidate is really the parent.
     */
    private static Device getParentDevice(final long handle,
                                          final String auxiliaryID,
                                          final String identifier)
    {
        // Drops the object's own last segment. The identifier must contain a '/', because
        // lastIndexOf returning -1 makes substring throw StringIndexOutOfBoundsException.
        String id = identifier.substring(0, identifier.lastIndexOf('/'));

        // Each pass looks up the current prefix and then cuts it back at its last '/'. For
        // example, "/a/b/c" gives lookups of "/a/b" and then "/a", so the nearest recorded
        // ancestor is tried first.
        for (int i = id.length(); i != -1; i = id.lastIndexOf('/'))
        {
            Collection<SystemObject> c = DEVICE_TREE.get(id);

            if (c != null)
            {
                for (SystemObject so: c)
                {
                    // Null entries are skipped. A candidate counts only when the native IsParent
                    // check, called with option 1, returns 1 for it and this handle.
                    if (so == null || 1 != IsParent(so.handle, handle, 1))
                        continue;
                    else
                        return (Device) so;
                }
                // A recorded ancestor key whose entries all fail IsParent yields null rather than
                // the root. MacObjectFactory then drops the object, and MacDriverFactory throws.
                return null;
            }
            id = id.substring(0, i);
        }

        // When no prefix of the path is recorded at all, the object hangs directly under the root
        // device.
        return SystemMonitor.ROOT_DEVICE;
    }

    /**
     * Builds ATA or ATAPI devices; the "ata device type" property decides both the class and the
     * kind of properties.
     */
    private static class IOAtaDeviceFactory extends MacDeviceFactory
    {
        private IOAtaDeviceFactory()
        {
        }

        final static Class<AtaDevice> ATA_CLASS =
                SystemMonitor.initClass(AtaDevice.class);

        final static Class<AtapiDevice> ATAPI_CLASS =
                SystemMonitor.initClass(AtapiDevice.class);

        final static String TARGET_CLASS_NAME = "IOATADevice";

        @Override
        protected Class<? extends AtaDevice> getFamilyClass(
                final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            final Object type = getValue(propList, "ata device type");

            // Only the exact strings "atapi" and "ata" map to a class; any other value, or a
            // missing one, gives null.
            if ("atapi".equals(type))               return ATAPI_CLASS;
            else if ("ata".equals(type))            return ATA_CLASS;
            else                                    return null;
        }

        @Override
        protected SystemObject.Properties getProperties(final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            final String model      = getString(propList, "device model", null);
            final String rev       = getString(propList, "device revision", null);
            // The type defaults to "" rather than null, so a missing type falls to plain
            // AtaProperties below.
            final String type       = getString(propList, "ata device type", "");

            // The unit number comes from "IOUnit", with -1 when it is absent.
            final int devNum = (int) getNumber(propList, "IOUnit", -1);
            // The peripheral type is read natively with options 1, the same value as
            // SEARCH_OPTION_CHILDREN; GetNumberProperty gives -1 when the value is not a number.
            final int devType = (int) GetNumberProperty(handle, "Peripheral Device Type", 1);

            if ("atapi".equals(type))
                return new AtapiProperties(propList, model, rev, devNum, devType);
            else
                return new AtaProperties(propList, model, rev, devNum);
        }
    }

    /**
     * Builds PCI devices. IDs come from binary registry properties, and bus, device and function
     * come from the first cell of "reg".
     */
    private static class IOPciDeviceFactory extends MacDeviceFactory
    {
        private IOPciDeviceFactory()
        {
        }

        static final Class<PciDevice> TARGET_CLASS =
                SystemMonitor.initClass(PciDevice.class);

        static final String TARGET_CLASS_NAME = "IOPCIDevice";

        @Override
        protected Class<PciDevice> getFamilyClass(
            final Map<?, ?> propList,
            final long handle,
            final String auxiliaryID,
            final String identifier)
        {
            return TARGET_CLASS;
        }

        @Override
        protected SystemObject.Properties getProperties(final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            // Each binary integer falls back to -1 when its property is absent.
            final byte[] reg        = getBinaryData(propList, "reg");
            final int revision      = getBinaryInteger(propList, "revision-id", -1);
            final int vendorID      = getBinaryInteger(propList, "vendor-id", -1);
            final int deviceID      = getBinaryInteger(propList, "device-id", -1);
            final int subsysID      = getBinaryInteger(propList, "subsystem-id", -1);
            final int ssvid         = getBinaryInteger(propList, "subsystem-vendor-id", -1);

            final ByteOrder o       = ByteOrder.nativeOrder();
            // The first four bytes of "reg" are read in the platform's native byte order; a
            // missing "reg" sets the -1 sentinel.
            final long addrSpace    = reg == null ? -1 : ByteBuffer.wrap(reg). order(o).
                                        getInt();

            // This is the usual PCI packing: bus in bits 16–23, device in bits 11–15, function in
            // bits 8–10. For 0x00021800: 0x00021800 >> 16 & 0xFF = 2; 0x218 & 0xF8 = 0x18, and
            // 0x18 >> 3 = 3; 0x218 & 7 = 0. So this is bus 2, device 3, function 0.
            final int busNum        = addrSpace != -1 ? (int) addrSpace >> 16 & 0xFF :
                                        -1;
            final int devNum        = addrSpace != -1 ?
                                        ((int) addrSpace >> 8 & 0x00F8) >> 3 :
                                        -1;
            final int funcNum       = addrSpace != -1 ? (int) addrSpace >> 8 & 0x0007 :
                                        -1;

            final int ops = SEARCH_OPTION_PARENTS;
            // The slot name is searched for through the parents; any value that is not a byte
            // array is treated as absent.
            final Object s = GetProperty(handle, "AAPL,slot-name", ops);
            final byte[] slot = s instanceof byte[] ? (byte[]) s : null;

            // The slot bytes are decoded with the default charset, and trim() strips trailing NUL
            // padding and whitespace.
            return new PciProperties(propList,
                    vendorID, deviceID, revision,
                    getBinaryInteger(propList, "class-code", -1), subsysID, ssvid,
                    busNum, devNum, funcNum,
                    slot != null ? new String(slot).trim() : null);
        }
    }

    /**
     * Builds SCSI devices from "IOSCSIDevice" objects, whose target and LUN numbers sit directly
     * in the property list.
     */
    private static class IOScsiDeviceFactory extends MacDeviceFactory
    {
        private IOScsiDeviceFactory()
        {
        }

        static final Class<ScsiDevice> TARGET_CLASS =
                SystemMonitor.initClass(ScsiDevice.class);

        static final String TARGET_CLASS_NAME = "IOSCSIDevice";

        @Override
        protected Class<ScsiDevice> getFamilyClass(
            final Map propList,
            final long handle,
            final String auxiliaryID,
            final String identifier)
        {
            return TARGET_CLASS;
        }

        @Override
        protected SystemObject.Properties getProperties(final Map<?, ?> propList, long handle,
                                           String auxiliaryID,
                                           String identifier)
        {
            // The bus number is fixed at -1 because this class's property list gives no domain
            // identifier.
            return new ScsiProperties(
                    propList, getString(propList, "SCSI Product Name", null),
                    getString(propList, "SCSI Vendor Name", null),
                    getString(propList, "SCSI Product Revision", null),
                    (int)getNumber(propList, "SCSI Device Type", -1),
                    -1,
                    getNumber(propList, "SCSI Target", -1),
                    getNumber(propList, "SCSI Lun", -1));
        }
    }

    /**
     * Builds SCSI devices from logical unit nubs and, on creation, groups each one under a
     * synthetic ScsiTarget.
     */
    private static class IOScsiLUNFactory extends MacDeviceFactory
    {
        private IOScsiLUNFactory()
        {
        }

        static final Class<ScsiDevice> TARGET_CLASS =
                SystemMonitor.initClass(ScsiDevice.class);

        static final String TARGET_CLASS_NAME = "IOSCSILogicalUnitNub";

        @Override
        protected Class<ScsiDevice> getFamilyClass(
            final Map<?, ?> propList, long handle,
            String auxiliaryID,
            String identifier)
        {
            return TARGET_CLASS;
        }

        @Override
        protected SystemObject.Properties getProperties(final Map<?, ?> propList, long handle,
                                           String auxiliaryID,
                                           String identifier)
        {
            // The bus number comes from the nested "Protocol Characteristics" dictionary.
            final Map protocolSet =
                getDictionary(propList, "Protocol Characteristics");
            int busNumber = (int)getNumber(protocolSet, "SCSI Domain Identifier", -1);
            // The target number is the "IOUnit" found by searching the parents, which gives -1
            // when no number is found.
            final long target = GetNumberProperty(handle, "IOUnit", SEARCH_OPTION_PARENTS);
            return new ScsiProperties(
                    propList, getString(propList, "Product Identification", null),
                    getString(propList, "Vendor Identification", null),
                    getString(propList, "Product Revision Level", null),
                    (int)getNumber(propList, "Peripheral Device Type", -1),
                    busNumber,
                    target,
                    getNumber( propList, "SCSI Logical Unit Number", -1));
        }

        @Override
        protected void processObjectCreated(final Object cookie,
                                            SystemObject parent,
                                            SystemObject so)
        {
            // Group SCSI devices under SCSI targets.
            if (MP_TARGET_FACTORY != null && so instanceof ScsiDevice)
            {
                // The target's properties are derived from the LUN's own SCSI properties.
                final ScsiDevice.Properties sp = (ScsiDevice.Properties) so.properties;
                final ScsiTarget.Properties props;
                props = new SystemMonitor.ScsiTargetProperties(sp);
                // The synthetic target has no native object, so its handle is 0.
                final long handle = 0;
                final String auxiliaryID = "IOScsiTargetDevice";
                // The target's identifier is the LUN's identifier minus its last segment, so every
                // LUN under the same IOKit parent maps to one identifier.
                final String identifier = so.identifier.substring(
                        0, so.identifier.lastIndexOf('/'));
                // The target is probed under the LUN's original parent.
                final ScsiTarget target = (ScsiTarget) MP_TARGET_FACTORY.probe(
                        parent, new SystemObject.Handle(handle, auxiliaryID, identifier), props);

                if (target != null)
                {
                    // The target is registered with addDevice only when SCSI_TARGETS.add reports a
                    // change, so a target shared by several LUNs is added once.
                    if (SCSI_TARGETS.add(target))
                        addDevice(identifier, (Device)parent, (Device)target);

                    // Use the target as parent.
                    parent = (SystemObject) target;
                }
            }

            // If a target was found or created, the LUN is registered under the target instead of
            // its IOKit parent.
            super.processObjectCreated(cookie, parent, so);
        }
    }

    /**
    Produces SCSI LUNs from hierarchical logical units; the bus, target and LUN numbers
    come from the protocol characteristics. */
    private static class IOScsiHierarchicalLunFactory extends IOScsiLUNFactory
    {
        /**
         * Hierarchical units reuse the LUN factory's family class and its target grouping in
         * processObjectCreated.
         */
        static final String TARGET_CLASS_NAME = "IOSCSIHierarchicalLogicalUnit";

        private IOScsiHierarchicalLunFactory()
        {
        }

        @Override
        protected Class<ScsiDevice> getFamilyClass(
            final Map<?, ?> propList, long handle,
            String auxiliaryID,
            String identifier)
        {
            // TARGET_CLASS is inherited from IOScsiLUNFactory.
            return TARGET_CLASS;
        }

        @Override
        protected SystemObject.Properties getProperties(final Map<?, ?> propList, long handle,
                                           String auxiliaryID,
                                           String identifier)
        {
            final Map protocolSet =
                getDictionary(propList, "Protocol Characteristics");
            // Unlike a plain LUN nub, all three of bus, target and LUN come from the protocol
            // dictionary, and nothing is read from the parents.
            return new ScsiProperties(
                    propList, getString(propList, "Product Identification", null),
                    getString(propList, "Vendor Identification", null),
                    getString(propList, "Product Revision Level", null),
                    (int)getNumber( propList, "Peripheral Device Type", -1),
                    (int)getNumber( protocolSet, "SCSI Domain Identifier", -1),
                    getNumber( protocolSet, "SCSI Target Identifier", -1),
                    getNumber( protocolSet, "SCSI Logical Unit Number", -1));
        }
    }

    /**
     * Builds USB devices from interfaces, mixing the interface's own fields with the owning
     * device's descriptors.
     */
    private static class IOUsbInterfaceFactory extends MacDeviceFactory
    {
        private IOUsbInterfaceFactory()
        {
        }

        static final Class<UsbDevice> TARGET_CLASS =
                initClass(UsbDevice.class);

        final static String TARGET_CLASS_NAME = "IOUSBInterface";

        @Override
        protected Class<UsbDevice> getFamilyClass(
            final Map<?, ?> propList,
            final long handle,
            final String auxiliaryID,
            final String identifier)
        {
            return TARGET_CLASS;
        }

        @Override
        protected SystemObject.Properties getProperties(final Map<?, ?> propList, final long handle,
                                           final String auxiliaryID,
                                           final String identifier)
        {
            // The value 3 equals SEARCH_OPTION_PARENTS, so device-level descriptors such as
            // bDeviceClass are looked up through the interface's parents.
            final int deviceClassSearchOpts = 3;
            // The version and class specification are not read from IOKit and are always passed as
            // -1 and null.
            final int version = -1;
            final String classSpecification = null;

            // Interface-level fields and the IDs come from the interface's own property list with
            // -1 as the default. Device-level values go through the native lookup, which gives -1
            // or null when a value is missing.
            return new UsbProperties(propList,
                    version,
                    (int) GetNumberProperty(handle, "bDeviceClass",
                            deviceClassSearchOpts),
                    (int) GetNumberProperty(handle, "bDeviceSubClass",
                            deviceClassSearchOpts),
                    (int) GetNumberProperty(handle, "bDeviceProtocol",
                            deviceClassSearchOpts),
                    (int) GetNumberProperty(handle, "bMaxPacketSize0",
                            deviceClassSearchOpts),
                    (int)getNumber(propList, "idVendor", -1),
                    (int)getNumber(propList, "idProduct", -1),
                    (int)getNumber(propList, "bcdDevice", -1),
                    GetStringProperty(handle, "USB Vendor Name",
                            deviceClassSearchOpts),
                    GetStringProperty(handle, "USB Product Name",
                            deviceClassSearchOpts),
                    GetStringProperty(handle, "USB Serial Number",
                            deviceClassSearchOpts),
                    (int)GetNumberProperty(handle, "bNumConfigurations",
                            deviceClassSearchOpts),
                    (int)getNumber(propList, "bInterfaceNumber", -1),
                    (int)getNumber(propList, "bAlternateSetting", -1),
                    (int)getNumber(propList, "bNumEndpoints", -1),
                    (int)getNumber(propList, "bInterfaceClass", -1),
                    (int)getNumber(propList, "bInterfaceSubClass", -1),
                    (int)getNumber(propList, "bInterfaceProtocol", -1),
                    classSpecification,
                    (int)getNumber(propList, "locationID", -1));
        }
    }

    /** Provides helper features for Mac factory classes. */
    private static abstract class MacDeviceFactory extends MacObjectFactory
    {

        private MacDeviceFactory()
        {

        }

        /**
         * A storage device gets a MediaTracker before it is registered, so IOMedia found later can
         * be linked to it by BSD name.
         */
        @Override
        protected void processObjectCreated(
                final Object cookie,
                final SystemObject parent,
                final SystemObject newObj)
        {
            if (newObj instanceof StorageDevice)
            {
                StorageDevice sd = (StorageDevice) newObj;
                StorageMediaManager manager = StorageMediaManager.getInstance();
                // The tracker keeps the parent so it can watch that parent for the storage
                // device's disconnection.
                manager.addStorageMediaListener(sd, new MediaTracker((Device) parent, sd));
            }
            // The cookie becomes the device's manager token under the resolved parent.
            addDevice(cookie, (Device) parent, (Device) newObj);
        }
    }

    private static final class MacDriverFactory extends MacObjectFactory
    {
        private MacDriverFactory()
        {
        }

        /**
         * Drivers are attached to the device they control, not to the parent that getParentDevice
         * found.
         */
        @Override
        protected void processObjectCreated(
                final Object cookie,
                final SystemObject parent,
                final SystemObject newObj)
        {
            final DeviceDriver driver = (DeviceDriver) newObj;
            addDriver(cookie, driver.getControlledDevice(), driver);
        }

        @Override
        protected SystemObject.Properties getProperties(
                final Map<?, ?> regPropList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            // The driver's device is found through the same tree walk as devices; a driver whose
            // device is not recorded cannot be built.
            final Device device = getParentDevice(handle, auxiliaryID, identifier);

            if (device == null)
            {
                throw(new IllegalStateException("Could not find parent device internally"));
            }

            final String category = getString(regPropList, "IOMatchCategory", "");

            // Only the match category "IODefaultMatchCategory" marks a main driver; any other
            // category, or none, gives UNKNOWN.
            final DeviceDriver.Type type = category.equals("IODefaultMatchCategory") ?
                                        DeviceDriver.Type.MAIN : DeviceDriver.Type.UNKNOWN;

            final String filename = GetDriverFileName(handle);

            // The driver's bundle properties are fetched natively and may be null.
            final Map propList = MacOSXSystemMonitor.GetDriverProperties(handle,
                    auxiliaryID, identifier);

            // The name is the bundle's CFBundleName when bundle properties exist, otherwise the
            // registry's CFBundleIdentifier, and "Unknown" when the chosen key is missing.
            final String name = propList != null ? getString(propList,
                    "CFBundleName", "Unknown") :
                        getString(regPropList, "CFBundleIdentifier", "Unknown");

            // The description and revision come from the bundle's CFBundleGetInfoString and
            // CFBundleVersion, and the driver file name is the source.
            return new DeviceDriverProperties(regPropList, device, name, null,
                    getString(propList, "CFBundleGetInfoString", null),
                    filename /* source */,
                    getString(propList, "CFBundleVersion", null) /* revision */,
                    type);
        }

        @Override
        protected Class<DeviceDriver> getFamilyClass(
                final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            return DeviceDriver.class;
        }
    }

    private static final class IOMediaFactory extends MacObjectFactory
    {
        /**
         * Creates StorageMedia for whole IOMedia objects linked to a tracked storage device. It
         * overrides probe completely, so the two template methods below are never reached through
         * it.
         */
        private IOMediaFactory()
        {
        }

        /**
         * The media class is kept but not read in probe, which builds media through
         * createStorageMedia instead.
         */
        final static Class MEDIA_CLASS = initClass(StorageMedia.class);
        final static String MEDIA_CLASS_NAME = "IOMedia";
        final static String NAME_PROPERTY = "BSD Name";

        @Override
        protected SystemObject probe(
                final Object cookie,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        throws EventDispatchException
        {
            // Media under an IOHDIXController path is skipped before any native properties are
            // read.
            if (identifier.indexOf("/IOHDIXController/") != -1)
            {
                System.out.println("Info: Ignoring resource IOMedia " + identifier);
                return null;
            }

            // getNativeProperties throws instead of returning null, so props can be used directly.
            final Map<?,?> props = super.getNativeProperties(handle, auxiliaryID, identifier);

            final Object leaf = props.get("Leaf");
            final Object unit = props.get("BSD Unit");
            final Object whole = props.get("Whole");
            final long size = getNumber(props, "Size", -1);
            final long blkSize = getNumber(props, "Preferred Block Size", -1);
            final String bsdName = getString(props, NAME_PROPERTY, null);

            // All six properties must be present, with Size and Preferred Block Size zero or more;
            // otherwise probing this object fails with an exception that carries the properties.
            if (unit == null || whole == null || size < 0 || blkSize < 0 || leaf == null ||
                    bsdName == null)
            {
                throw new EventDispatchException(
                        "The properties required for IOMedia do not exist.",
                        cookie, handle, auxiliaryID, identifier, props);
            }

            // Whole (and only whole) IOMedia objects provide storage for users; do not
            // show any others.
            if (whole == Boolean.TRUE)
            {
                // getLinkedDevice removes the pending entry, so each BSD name links to a device
                // once per setMediaPending.
                final StorageDevice sd = MediaTracker.getLinkedDevice(bsdName);
                if (sd != null)
                {
                    // Add to the storage device.
                    final StorageMedia sm = createStorageMedia(sd, blkSize, size, handle, bsdName, auxiliaryID, identifier);
                    // A null sm from createStorageMedia is returned as-is without being
                    // registered.
                    if (sm != null)
                    {
                        final ObjectManager manager = StorageMediaManager.getInstance();
                        manager.addObject((SystemObject) sd, sm, cookie);
                    }
                    // A whole medium with no linked device does not return here and falls through
                    // to the log below.
                    return sm;
                }
            }

            // Leaf media other than RAID members get no special handling.
            if (leaf == Boolean.TRUE && !"ATTO_RAID0_MEMBER".equals(props.get("Content Hint")))
            {
            }

            // Both whole media with no linked device and all other media are logged and skipped;
            // only leaf == FALSE with whole == TRUE is reported as whole.
            if (leaf == Boolean.FALSE && whole == Boolean.TRUE)
                System.out.println("Ignoring whole,   non-leaf media --> " + bsdName);
            else
                System.out.println("Ignoring partial, non-leaf media --> " + bsdName);

            return null;
        }

        /**
         * Media are registered with StorageMediaManager inside probe, so there is nothing to do on
         * creation.
         */
        @Override
        protected void processObjectCreated(
                final Object cookie,
                final SystemObject parent,
                final SystemObject newObj) // not used
        {
        }

        @Override
        protected final Class<StorageMedia> getFamilyClass(
                final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            // probe never calls the superclass path that would use the family class, so this is
            // not expected to run.
            throw new InternalError("Should not be called!");
        }

        @Override
        protected final SystemObject.Properties getProperties(
                final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            throw new InternalError("Should not be called!");
        }
    }

    private static abstract class MacObjectFactory extends OsObjectFactory
    {
        /**
         * Shared base for the Mac factories: it adds parent resolution after creation and reads
         * native properties through GetPropertySet.
         */
        MacObjectFactory()
        {
        }

        @Override
        protected SystemObject probe(
                final Object cookie,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        throws EventDispatchException
        {
            // The superclass creates the object; parent lookup and registration happen only when
            // it returns one.
            SystemObject so = super.probe(cookie, handle, auxiliaryID, identifier);

            if (so != null)
            {
                Device parent = getParentDevice(handle, auxiliaryID, identifier);
                // An object whose recorded ancestor fails the IsParent check is dropped. It was
                // created but is never passed to processObjectCreated.
                if (parent == null)
                {
                    System.err.println("WARNING: Ignoring object with no parent: " + so);
                    return null;
                }
                processObjectCreated(cookie, parent, so);
            }
            return so;
        }

        /**
         * Final, so every Mac factory reads properties the same way and never gets null back.
         */
        @Override
        protected final Map<String, ?> getNativeProperties(
                final long handle,
                final String auxiliaryID,
                final String identifier)
        throws EventDispatchException
        {
            // Handle 0 marks an object with no native counterpart, such as a synthetic SCSI
            // target, which has no properties to fetch.
            if (handle == 0)
            {
                throw new EventDispatchException(
                    "Can't fetch native properties without a valid handle", null,
                                                                            handle,
                                                                            auxiliaryID,
                                                                            identifier);
            }

            try
            {
                // A null result from the native call is turned into an exception below.
                Map<String, ?> m = GetPropertySet(handle, auxiliaryID, identifier);

                if (m == null)
                {
                    throw new EventDispatchException(
                            "Unable to fetch the native properties", null,
                            handle, auxiliaryID, identifier);
                }

                return m;
            }
            catch (LinkageError le)
            {
                /** If one or more of the classes required by the native method cannot
                be found and linked, then this will cause an Error to be thrown. (In which
                case we can skip probing this device.) */
                throw new EventDispatchException(null, handle, auxiliaryID,
                                                                            identifier,
                                                                            le);
            }
        }
    }

    private static class MediaTracker implements StorageMediaListener
    {
        /**
         * The tracker state below is static, so every MediaTracker shares the same maps and the
         * same manager.
         */
        private static final DeviceManager MANAGER = DeviceManager.getInstance();

        /** Storage devices that have no BSD name yet, with their trackers. */
        private static final Map<StorageDevice, MediaTracker> EMPTY_STORAGE_DEVICES =
                new HashMap<StorageDevice, MediaTracker>();

        /** BSD name, device */
        private static final Map<String, StorageDevice> PENDING_STORAGE_DEVICES =
                new HashMap<String, StorageDevice>();

        /** Property key containing the device's name. */
        private static final String NAME_PROPERTY = "BSD Name";

        /**
         * One global listener drops storage devices from the no-name map when they disconnect,
         * whichever tracker holds them.
         */
        static
        {
            MANAGER.addDeviceListener(new DeviceAdapter()
            {
                public void deviceDisconnected(final DeviceEvent e)
                {
                    Device d = e.getDevice();
                    if (d instanceof StorageDevice)
                        EMPTY_STORAGE_DEVICES.remove(d);
                }
            });
        }

        /** Drops the pending entry when the tracked device is disconnected. */
        private DeviceListener removalListener = null;

        /** The parent of the storage devices tracked by this listener. */
        private final Device parent;

        /**
         * A device whose BSD name is readable now is made pending at once; otherwise it waits in
         * the no-name map until getLinkedDevice checks it again.
         */
        public MediaTracker(Device parent, final StorageDevice sd)
        {
            this.parent = parent;
            // The name is searched for through the device's children, with option 1.
            String bsd = GetStringProperty(((SystemObject) sd).handle, MediaTracker.NAME_PROPERTY,
                    SEARCH_OPTION_CHILDREN);

            if (bsd == null)
                EMPTY_STORAGE_DEVICES.put(sd, this);
            else
                setMediaPending(sd, bsd);
        }

        /**
         * Once media arrives, the parent listener that drops the pending entry on disconnection is
         * removed.
         */
        public void mediaAvailable(StorageMediaEvent se)
        {
            MANAGER.removeDeviceListener(parent, removalListener);
            removalListener = null;
        }

        /**
         * When media goes away from a live device, it is parked in the no-name map again so the
         * next IOMedia can relink it.
         */
        public void mediaUnavailable(StorageMediaEvent e)
        {
            final SystemObject sd = (SystemObject) e.getSource();
            if (!sd.isDead())
                EMPTY_STORAGE_DEVICES.put((StorageDevice) sd, this);
        }

        /**
         * Makes the device linkable under bsdName, and watches its parent so the entry is dropped
         * if this device disconnects before media arrives.
         */
        void setMediaPending(final StorageDevice sd, final String bsdName)
        {
            removalListener = new DeviceAdapter()
            {
                public void deviceDisconnected(DeviceEvent de)
                {
                    // The parent's listener sees events for other devices as well, so it acts only
                    // on this storage device.
                    if (de.getDevice() == sd)
                        PENDING_STORAGE_DEVICES.remove(bsdName);
                }
            };
            MANAGER.addDeviceListener(parent, removalListener);
            PENDING_STORAGE_DEVICES.put(bsdName, sd);
        }

        /**
         * Returns and removes the device waiting for this BSD name, first promoting any waiting
         * devices whose names have since become readable.
         */
        static StorageDevice getLinkedDevice(String bsdName)
        {
            // The scan is skipped when the name is already pending. When it runs, it promotes
            // every device that now has a name, not only the one asked for.
            if (!PENDING_STORAGE_DEVICES.containsKey(bsdName))
            {
                for (Iterator<Map.Entry<StorageDevice, MediaTracker>> i =
                        EMPTY_STORAGE_DEVICES.entrySet().iterator(); i.hasNext(); )
                {
                    Map.Entry<StorageDevice, MediaTracker> item = i.next();
                    SystemObject so = (SystemObject) item.getKey();
                    String name = GetStringProperty(so.handle, MediaTracker.NAME_PROPERTY,
                            SEARCH_OPTION_CHILDREN);
                    if (name != null)
                    {
                        MediaTracker tracker = item.getValue();
                        tracker.setMediaPending((StorageDevice) so, name);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the map is being walked.
                        i.remove();
                    }
                }
            }

            // Removing the entry means a second IOMedia with the same name finds no device until
            // mediaUnavailable and a later name check make it pending again.
            return PENDING_STORAGE_DEVICES.remove(bsdName);
        }
    }

    /**
     * Builds media of the device's own media class by reflection, through its constructor taking
     * (Properties, long, String, String).
     */
    private static StorageMedia createStorageMedia(StorageDevice sd,
                                                   long sectorSize,
                                                   long size,
                                                   long handle,
                                                   String name,
                                                   String auxiliaryID,
                                                   String identifier)
    {
        try
        {
            Class[] sig =
            {
                StorageMedia.Properties.class, long.class, String.class, String.class
            };
            // The media properties carry an empty native map; the size data comes from the IOMedia
            // values passed in.
            Object props = new StorageMediaProperties(Collections.EMPTY_MAP, sd,
                                                      sectorSize, size, name);
            Object[] params =
            {
                props, new Long(handle), auxiliaryID, identifier
            };
            Constructor ctor = sd.getStorageMediaClass().getDeclaredConstructor(sig);
            // setAccessible lets a constructor that is not public be called.
            ctor.setAccessible(true);
            StorageMedia sm = (StorageMedia) ctor.newInstance(params);
            return sm;
        }
        catch (Exception ex)
        {
            // Any reflection or constructor failure is printed and null is returned, which IOMedia
            // probing passes on without registering.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Queues handling of an IOKit general-interest message for the object registered under cookie.
     */
    private void generalInterest(final Object cookie, final int code,
                                 final Object arg)
    {
        Runnable r = new Runnable()
        {
            // The timestamp is taken when the message is queued, not when the runnable runs.
            private final Date date = new Date();

            @Override
            public void run()
            {
                ObjectManager manager = ObjectManager.getManager(cookie);
                SystemObject so = null;
                if (manager == null)
                    System.err.println("Error: Unable to find manager for general" +
                                       " interest event.");
                else
                    so = manager.objects.get(cookie);

                // A driver with an IONotificationDispatcher gets the first chance; if its dispatch
                // returns true, nothing is logged.
                if (so instanceof DeviceDriver)
                {
                    Object notifier = ((DeviceDriver) so).getEventDispatcher();
                    if (notifier instanceof IONotificationDispatcher)
                    {
                        IONotificationDispatcher dispatcher =
                            (IONotificationDispatcher) notifier;
                        if (dispatcher.dispatch(new Integer(code), arg))
                            return;
                    }
                }
                String msg;
                // Only the three codes named below are logged; every other code is dropped without
                // output.
                switch(code)
                {
                    case -536870400: // kIOMessageCanDevicePowerOff
                        msg = "Can device power off?";
                        break;
                    case -536870384: // kIOMessageDeviceWillPowerOff
                        msg = "Device will power off.";
                        break;
                    case -536870352: // kIOMessageDeviceHasPoweredOn
                        msg = "Device powered on.";
                        break;
                    default:
                        return;
                }

                // Without a resolved object, the cookie itself names the source in the log line.
                if (so == null)
                    System.out.println("** " + date + ": " + cookie + "- " + msg + " **");
                else
                    System.out.println("** " + date + ": " + so.getName() + "- " + msg +
                                       " **");
            }
        };

        // The runnable runs on the shared event dispatcher thread, not on the thread that
        // delivered the message.
        EventDispatcherThread dispatcher = EventDispatcherThread.getInstance();
        dispatcher.addEventProcessingModule(r);
    }

    /**
     * Drops the handle, auxiliary ID and identifier, and passes no argument along with the code.
     */
    private void generalInterest(
            final Object subscriberKey,
            long handle,
            String auxiliaryID,
            String identifier,
            final int messageCode)
    {
        generalInterest(subscriberKey, messageCode, null);
    }

    /**
     * Returns false when the listener for the class cannot be registered.
     */
    private static native boolean DiscoverAndMonitorObjects(
            String objectClassName, boolean monitor);

    private static native java.util.Map<String, ?> GetPropertySet(
            final long handle, final String auxiliaryID, final String identifier);

    /** Typed adapters for GetProperty. */
    private static String GetStringProperty(long handle, String key, int options)
    {
        // A value of another type is treated as missing and gives null.
        Object o = GetProperty(handle, key, options);
        return o instanceof String ? (String) o : null;
    }

    private static boolean GetBooleanProperty(long handle, String key, int options)
    {
        Object o = GetProperty(handle, key, options);
        return o instanceof Boolean ? ((Boolean) o).booleanValue() : false;
    }

    private static long GetNumberProperty(long handle, String key, int options)
    {
        Object o = GetProperty(handle, key, options);
        // A missing or non-numeric value gives -1, which cannot be told apart from a real -1.
        return o instanceof Number ? ((Number) o).longValue() : -1;
    }

    private static byte[] GetBinaryProperty(long handle, String key, int options)
    {
        Object o = GetProperty(handle, key, options);
        return o instanceof byte[] ? (byte[]) o : null;
    }

    private native static Object GetProperty(long handle, String key, int options);

    private native static boolean ObjectConformsTo(long handle, String className);

    /**
     * getParentDevice treats a return of 1 as "is the parent".
     */
    private native static long IsParent(long parentHandle, long childHandle,
                                        int options);

    private static native Map<?, ?> GetDriverProperties(final long handle,
                                                        final String auxiliaryID,
                                                        final String identifier);

    private static native String GetDriverFileName(final long handle);

    /**
     * Builds SCSI devices from FireWire units, with names from the parents and the revision from
     * the children.
     */
    private static class IOFireWireUnitFactory extends MacDeviceFactory
    {
        static final String TARGET_CLASS_NAME = "IOFireWireUnit";

        private IOFireWireUnitFactory()
        {
        }

        @Override
        protected Class<? extends SystemObject> getFamilyClass(
                final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            return ScsiDevice.class;
        }

        @Override
        protected SystemObject.Properties getProperties(
                final Map<?, ?> propList,
                final long handle,
                final String auxiliaryID,
                final String identifier)
        {
            final String prodID = GetStringProperty(handle, "FireWire Product Name",
                    SEARCH_OPTION_PARENTS);
            final String vendID = GetStringProperty(handle, "FireWire Vendor Name",
                    SEARCH_OPTION_PARENTS);
            // The firmware revision is searched for in the children, unlike the two names above.
            final String revision = GetStringProperty(handle, "Firmware_Revision",
                    SEARCH_OPTION_CHILDREN);

            // Fetch the relevant <b>parent</b> properties.
            final int busNum    = (int) getNumber(propList, "locationID", -1);
            // The target and LUN come from the unit's bcdDevice and bInterfaceNumber, with -1 when
            // they are absent.
            final long target    = getNumber(propList, "bcdDevice", -1);
            final long lun       = getNumber(propList, "bInterfaceNumber", -1);

            // The device type is 0 when Unit_Spec_ID equals 0x609E and 31 (0b11111) otherwise,
            // including when the key is missing.
            if (getNumber(propList, "Unit_Spec_ID", -1) == 0x609E)
                return new ScsiProperties(propList, prodID, vendID, revision, 0b00000,
                        busNum, target, lun);
            else
                return new ScsiProperties(propList, prodID, vendID, revision, 0b11111,
                        busNum, target, lun);
        }
    }
}
