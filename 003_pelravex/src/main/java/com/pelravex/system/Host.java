package com.pelravex.system;

import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.plugin.HugeScsiProcessor;
import com.pelravex.system.remote.CfgdDriverInfo;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.system.remote.CfgdPciDevice;
import com.pelravex.system.remote.CfgdScsiDevice;
import com.pelravex.system.remote.CfgdSysObj;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Host
{

	// ***********************************************************************************************
	// INTERFACES
	// ***********************************************************************************************

    public static interface IDiscoveryCallback
    {
        void deviceAdded(CfgdSysObj added);
        void deviceRemoved(int removed);
        void driverLoaded(int dev, CfgdDriverInfo loaded);
        void driverUnloaded(int dev);
    }


	// ***********************************************************************************************
	// ENUMS
	// ***********************************************************************************************

    public enum State
	{
		DISCONNECTED,
		TCP_CONNECTED,
		LOGGED_IN;
	}


	// ***********************************************************************************************
	// FIELDS
	// ***********************************************************************************************

	/** Holds the class factories for converting system objects into java objects, this map is
	 * populated when this class loads with the built in factories for java base classes. */
	private static final Map<Class<? extends SystemObject>, SystemObject.Factory> ALL_CLASS_FACTORIES
			= SystemObject.BASE_CLASS_FACTORIES;

	/** The Factory that creates {@link DeviceDriver} instances. */
	private static final SystemObject.Factory DRIVER_FACTORY;

	private final UUID uuid;
	private final Set<InetSocketAddress> addrs
			= new LinkedHashSet<InetSocketAddress>();
	private InetSocketAddress primAddr;
	private String hostname;
	private volatile OperatingSystem os;
	private volatile boolean purgeOnDisconnect = false;
	private final boolean isLocal;

	/**
	 * This is the tree's root, with handle id 0, and deviceAddedImpl uses it for objects whose
	 * parent id is 0. getHostImpl ties it back to the owning Host.
	 */
	final Device rootDevice = new Device(null,
			new SystemObject.Handle(0L, "Root Device", "Root Device"), "Root Device", null)
	{

		public String getLocation()
		{
			return "N/A";
		}

		public String getDeviceType()
		{
			return "Motherboard";
		}

		public String getInterfaceType()
		{
			return "N/A";
		}

		public String getRevision()
		{
			return "Unknown";
		}

		public String getVendorName()
		{
			return "Unknown";
		}

		Host getHostImpl()
		{
			return Host.this;
		}

	};


	// ***********************************************************************************************
	// CONSTRUCTORS
	// ***********************************************************************************************

	/** The local host, created when first asked for. */
	private static Host localHost;

	/**
	 * Returns the local host: the host of the objects that the SystemMonitor of this process
	 * finds. It offers no services, so the drivers of its devices reach the hardware themselves.
	 */
	static synchronized Host getLocalHost()
	{
		if (localHost == null)
		{
			localHost = new Host();
			localHost.setOperatingSystem(OperatingSystem.getLocalInstance());
		}
		return localHost;
	}

	/** Creates a new local Host object. */
	private Host()
	{
		// This resolves "localhost" immediately, so addr normally carries a loopback InetAddress.
		InetSocketAddress addr = new InetSocketAddress("localhost", 7373);
		this.primAddr = addr;
		this.uuid = UUID.randomUUID();
		this.addrs.add(addr);
		isLocal = true;

		InetAddress inet = addr.getAddress();
		String name = addr.getHostName();
		// A qualified name is shortened to its first label; for example, "abc.def" becomes "abc".
		int idx = name.indexOf('.');
		if(idx != -1)
		{
			// A dotted numeric address would otherwise be cut down to its first number, so a name
			// that matches the address text is kept whole.
			if(name.equals(inet.getHostAddress()))
			{
				// The host name is just the IP.
				hostname = name;
			}
			else
			{
				// Take the host name before the first '.'
				this.hostname = name.substring(0, idx);
			}
		}
		else
		{
			// No domain part, use the name as is
			hostname = name;
		}

        // deviceTree is final and set last. The listener and event methods assume it is non-null.
        deviceTree = new DeviceTree(this);
	}

	/**
     * Creates a new Host for use.  Be sure to call the
     * {@link #connect()} method.
     * 
     * @param addr
     *            the InetSocketAddress of the host to monitor.
     * @param uuid
     *            the UUID of this host, cannot be null.
     */
    protected Host(InetSocketAddress addr, UUID uuid)
    {
		// addr must not be null. uuid must not be null either, because equals and hashCode use it.
		this.primAddr = addr;
		this.hostname = addr.getHostName();
		this.uuid = uuid;
		this.addrs.add(addr);

		// An unresolved address is treated as remote; only a resolved loopback address makes the
		// host local.
		boolean isLocal = ((!addr.isUnresolved()) && addr.getAddress().isLoopbackAddress());
		this.isLocal = isLocal;
        // Set the device tree that belongs to this host.
        deviceTree = new DeviceTree(this);
    }


	// ***********************************************************************************************
	// INFO METHODS
	// ***********************************************************************************************

	public UUID getUuid()
	{
		return this.uuid;
	}

	public String getHostName()
	{
		return this.hostname;
	}

	public InetSocketAddress getPrimaryAddress()
	{
		return this.primAddr;
	}

	public Logger getLogger()
	{
		return LOG;
	}

	public boolean isLocalHost()
	{
	    return isLocal;
	}

	public boolean isAvailable()
	{
	    return true;
	}


	// ***********************************************************************************************
	// OVERRIDDEN METHODS
	// ***********************************************************************************************

	@Override
	public boolean equals(Object o)
	{
		// Identity is the UUID alone, so Hosts with different addresses but the same UUID are
		// equal.
		if (o instanceof Host)
		{
			return this.uuid.equals(((Host) o).uuid);

		}
		else
		{
			return false;

		}
	}

	@Override
	public int hashCode()
	{
		return this.uuid.hashCode();
	}

	@Override
	public String toString()
	{
		return "Host [{" + this.uuid + "} @ " + this.primAddr + "]";
	}


	// ***********************************************************************************************
	// DEVICE LISTEING METHODS
	// ***********************************************************************************************

	/**
     * Adds a listener for device add/removal.
     * 
     * @param l the added listener.
     */
    public void addDeviceListener(DeviceListener l)
    {
        // A null listener is ignored rather than passed to the tree.
        if (l != null)
        {
            deviceTree.addDeviceListener(l);
        }
    }

    /**
     * Removes a listener for device add/removal.
     * 
     * @param l the removed listener.
     */
    public void removeDeviceListener(DeviceListener l)
    {
        if (l != null)
        {
            deviceTree.removeDeviceListener(l);
        }
    }

    // ***********************************************************************************************
	// HOST LISTEING METHODS
	// ***********************************************************************************************

	final List<HostListener> hostListeners = new CopyOnWriteArrayList<HostListener>();

	/**
	 * Adds the specified {@link HostListener} to receive host events from this
	 * host.
	 * 
	 * @param l
	 *            the HostListener to add.
	 */
	public void addHostListener(HostListener l)
	{
		if (l != null)
		{
			hostListeners.add(l);

		}
	}

	/**
	 * Removes the specified {@link HostListener} from this host.
	 * 
	 * @param l
	 *            the HostListener to remove.
	 */
	public void removeHostListener(HostListener l)
	{
		if (l != null)
		{
			hostListeners.remove(l);

		}
	}

	/** Fires the hostDisconnected event to all registered HostListeners. */
	protected void fireHostDisconnected()
	{
		// One event object is shared by all listeners, and none is built when there are no
		// listeners. The copy-on-write list iterates over a snapshot, so listeners added or
		// removed during firing do not affect this round.
		HostEvent he = null;
		for (HostListener l : this.hostListeners)
		{
			if (he == null)
			{
				// create the event object if it hasn't been created already.
				he = new HostEvent(this);

			}
			l.hostDisconnected(he);

		}
	}

	/** Fires the hostConnected event to all registered HostListeners. */
	protected void fireHostConnected()
	{
		// This follows the same pattern as fireHostDisconnected.
		HostEvent he = null;
		for (HostListener l : this.hostListeners)
		{
			if (he == null)
			{
				// create the event object if it hasn't been created already.
				he = new HostEvent(this);

			}
			l.hostConnected(he);

		}
	}


	// ***********************************************************************************************
	// SERVICE METHODS
	// ***********************************************************************************************

	public <S> S getService(Class<S> iface)
	{
	    return null;
	}


	// ***********************************************************************************************
	// PURGE METHODS
	// ***********************************************************************************************

	/**
     * Tells whether the Host purges missing devices after a disconnect.
     * 
     * @return true if devices are purged from the device tree after a
     *         disconnect.
     */
    public boolean getPurgeOnDisconnect()
    {
        return purgeOnDisconnect;
    }

    /**
     * Instructs the Host to purge missing devices after a disconnect. When set
     * to true, any removed devices are immediately purged from the device tree
     * after a disconnect.
     * 
     * @param purge
     *            if true and disconnected, devices are purged immediately the
     *            device tree.
     */
    public void setPurgeOnDisconnect(boolean purge)
    {
        this.purgeOnDisconnect = purge;
        // The flag is stored before the check, so the queued purge runs with the new setting in
        // place.
        if (purge && (getState() == State.DISCONNECTED))
        {
            // Already disconnected, so we purge now.
            purgeDeviceTree();
        }
    }

    /**
     * Queues up a purge event to purge the device tree to keep the state of the
     * tree consistent.
     */
    protected final void purgeDeviceTree()
    {
		// The purge is queued rather than run inline, so it runs on the dispatcher like device add
		// and remove events.
		EventDispatcher.enqueue(new Runnable()
		{
			public void run()
			{
				deviceTree.purge();
			}
		});
	}


    // ***********************************************************************************************
	// OPERATING SYSTEM
	// ***********************************************************************************************

	/** Gets the operating system property from the host.
     * 
     * @return The operating system description for the host.
     */
    public OperatingSystem getOperatingSystem()
    {
        // Callers get null unless the state is LOGGED_IN.
        if(this.getState() == State.LOGGED_IN)
        {
            return os;
        }
        else
        {
            System.err.printf("%n%n** NOT connected%n%n");
            return null;
        }
    }

    protected void setOperatingSystem(OperatingSystem os)
    {
        this.os = os;
    }


	// ***********************************************************************************************
	// CONNECTION METHODS
	// ***********************************************************************************************

	public void connect()
	throws IOException
	{
	}

	public void probe()
	throws IOException, CfgdException
	{
	}

	/** Disconnects from the host(s). */
	public void disconnect()
	{
	}

	public State getState()
	{
	    return State.LOGGED_IN;
	}


	// ***********************************************************************************************
	// EVENT HANDLING METHODS
	// ***********************************************************************************************

	/** The protocol logger. */
    protected static final Logger LOG;
    /** The device tree for this host. */
    private final DeviceTree deviceTree;

    final DeviceTree getDeviceTree()
    {
        return deviceTree;
    }
	
    /**
     * These message codes are handed to the driver's dispatcher to tell VDA events from MP events.
     */
    private final int IOKIT_VDA_MESSAGE = 0xe3ff8000;
    private final int IOKIT_MP_MESSAGE = 0xe3ff8001;

    /**
     * The buffer is held by reference until the queued task runs, so the caller must not reuse or
     * move it in the meantime.
     */
    protected void vdaEvent(final int sysobjid, final ByteBuffer data)
    {
        EventDispatcher.enqueue(new Runnable()
        {
			public void run()
			{
				vdaEventImpl(sysobjid, data);
			}
		});
    }
    
    /**
     * The event is dropped silently when the device or its driver is not in the tree, for example
     * after a removal.
     */
    private void vdaEventImpl(int sysobjid, ByteBuffer data)
    {
	    Device dev = deviceTree.getDevice(sysobjid);
        if(dev == null)
        {
            return;
        }
		DeviceDriver drv = dev.getDriver();
		if(drv == null)
		{
			return;
		}
		Object d = drv.getEventDispatcher();
		// This throws ClassCastException if the driver's dispatcher is of another type.
		IONotificationDispatcher dispatch = (IONotificationDispatcher)d;
		// Only the remaining bytes are copied into a new heap buffer, so array() holds exactly the
		// payload. For example, position 4 and limit 20 give a 16-byte array. This also advances
		// data's position to its limit.
		ByteBuffer tmp = ByteBuffer.allocate(data.remaining());
		tmp.put(data);
		tmp.flip();
		dispatch.dispatch(IOKIT_VDA_MESSAGE, tmp.array());
    }
    
    protected void mpEvent(final int sysobjid)
    {
        EventDispatcher.enqueue(new Runnable()
        {
			public void run()
			{
				mpEventImpl(sysobjid);
			}
		});
    }
    
    private void mpEventImpl(int sysobjid)
    {
	    Device dev = deviceTree.getDevice(sysobjid);
        if(dev == null)
        {
            return;
        }
		DeviceDriver drv = dev.getDriver();
		if(drv == null)
		{
			return;
		}
		Object d = drv.getEventDispatcher();
		IONotificationDispatcher dispatch = (IONotificationDispatcher)d;
		// MP events carry no payload, so an empty array is passed rather than null.
		dispatch.dispatch(IOKIT_MP_MESSAGE, new byte[0]);
    }

    /** 
     * Invoked when a device is added to the host,
     * queued to the event dispatcher.
     * @param added the new device added to the host.
     */
    protected void deviceAdded(final CfgdSysObj added)
    {
        EventDispatcher.enqueue(new Runnable()
        {
			public void run()
			{
				deviceAddedImpl(added);
			}
		});
    }

    /**
     * Each object type picks its property wrapper and factory. Anything that is not PCI, SCSI or
     * type 3 is logged and ignored.
     */
    private void deviceAddedImpl(final CfgdSysObj added)
    {
        // Wrap the new data in an object that the device object we are about
        // to create can use later.
        SystemObject.Properties props = null;
        SystemObject.Factory factory = null;
        // The instanceof checks come before the type code, so PCI and SCSI objects never reach the
        // type-3 branch.
        if(added instanceof CfgdPciDevice)
        {
            props = new PciProperties((CfgdPciDevice)added);
            factory = Host.ALL_CLASS_FACTORIES.get(PciDevice.class);
			System.err.printf("%nAdded -> %s%n%n", added);

		}
		else if(added instanceof CfgdScsiDevice)
		{
			props = new ScsiProperties((CfgdScsiDevice)added);
			factory = Host.ALL_CLASS_FACTORIES.get(ScsiDevice.class);
			System.err.printf("%nAdded -> %s%n%n", added);

		}
		else if(added.getType() == 3)
		{
			// Type 3 objects carry no properties of their own. BUS_FACTORY is null when its class
			// could not be loaded at startup.
			props = new SystemObject.Properties()
			{
				
				public Map getRawProperties()
				{
					return Collections.emptyMap();
				}
				
			};
			factory = BUS_FACTORY;
			System.err.printf("%nAdded -> %s%n%n", added);
			if (factory == null)
			{
				System.err.println("No factory for device added: " + added);
				return;
			}
		}

		else
		{
			System.err.println("Unknown device added: " + added);
			return;

		}
		// Find the parent device, if any
		SystemObject parent = deviceTree.getDevice(added.getParentId());
        // A parent the tree does not know is accepted only when its id is 0, which means the root.
        // A child whose nonzero parent has not been added yet is dropped, so parents must arrive
        // first.
        if(parent == null)
        {
            // Use the root
            parent = rootDevice;
            if(added.getParentId() != 0) {
				System.err.printf("%n%n No parent (%d) known for %d... known devices are %s%n%n",
						added.getParentId(), added.getIdentifier(), "<<Not listed>>");
                return;
            }
        }
		int id = added.getIdentifier();
		// The handle's display string is the numeric id, for example "42".
		SystemObject.Handle handle = new SystemObject.Handle(id, null, Integer.toString(id));
		// Now try to instantiate the device with the chosen factory
		SystemObject so = factory.probe(parent, handle, props);
		// A factory may decline by returning null. The device and any driver info that came with
		// it are then ignored.
		if(so != null)
		{
			// and add it to the device tree
			deviceTree.addDevice((Device)so);
			// Now, check to see if a driver was loaded for it
			CfgdDriverInfo drv = added.getDriverInfo();
			if(drv != null) {
				// This is called directly, not queued, because it already runs inside a queued
				// task. The device was just added, so the lookup in driverLoadedImpl finds it.
				driverLoadedImpl(added.getIdentifier(), drv);
			}
		}
    }

    private static final SystemObject.Factory BUS_FACTORY;

    /** Invoked when a device is removed from the host. */
    protected void deviceRemoved(final int removed)
    {
        // Removals, driver loads and driver unloads are queued on the same dispatcher as
        // additions, not run on the caller's thread.
        EventDispatcher.enqueue(new Runnable()
        {
			public void run()
			{
				deviceRemovedImpl(removed);
			}
		});
	}

	private void deviceRemovedImpl(final int removed)
	{
	    deviceTree.removeDevice(removed);
    }

    protected void driverLoaded(final int dev, final CfgdDriverInfo loaded)
    {
        EventDispatcher.enqueue(new Runnable()
        {
			public void run()
			{
				driverLoadedImpl(dev, loaded);
			}
		});
    }

    /**
     * A driver for a device that is not in the tree is only logged.
     */
    private void driverLoadedImpl(int dev, CfgdDriverInfo loaded)
    {
        Device device = deviceTree.getDevice(dev);
        if(device != null)
        {
	    System.err.printf("%nDriver loaded for: %s%n", device);
            // This throws NullPointerException when the driver info has no name.
            SystemObject.Properties props = new DriverProperties(device, loaded);
			SystemObject.Handle handle = new SystemObject.Handle(dev, null, Integer.toString(dev));
            SystemObject driver = DRIVER_FACTORY.probe(device, handle, props);
            if (driver == null)
            {
                return;
            }
	    System.err.printf("  Name \"%s\", vendor \"%s\", desc \"%s\" yielded class %s%n%n", loaded.getName(), loaded.getVendor(), loaded
				    .getDescription(),
		    driver.getClass());
            deviceTree.addDriver((DeviceDriver)driver);
        }
        else
        {
            System.err.printf("Warning: Driver loaded event for unknown device %d%n", dev);
        }
    }

    protected void driverUnloaded(final int dev)
    {
        EventDispatcher.enqueue(new Runnable()
        {
			public void run()
			{
				deviceTree.removeDriver(dev);
			}
		});
	}


	// ***********************************************************************************************
	// INNER CLASSES
	// ***********************************************************************************************

	/**
     * The host Properties containing the properties for a PCIDevice.
     * 
     */
    protected final static class PciProperties implements PciDevice.Properties
    {

        private final int vendorID;
        private final int deviceID;
        private final int revision;
        private final int cc;
        private final int subsysID;
        private final int ssvid;
        private final int busNum;
        private final int devNum;
        private final int funcNum;
        private final String slot;

        /**
         * Every value is copied at construction, so later changes to the source object are not
         * seen.
         */
        PciProperties(CfgdPciDevice pci)
        {
            this.vendorID = pci.getVendorID();
            this.deviceID = pci.getDeviceID();
            this.revision = pci.getRevision();
            this.cc = pci.getClassCode();
            this.subsysID = pci.getSubsysDID();
            this.ssvid = pci.getSubsysVID();
            this.busNum = pci.getBusNumber();
            this.devNum = pci.getDevNumber();
            this.funcNum = pci.getFuncNumber();
            this.slot = pci.getSlot();
        }

        /**
         * No raw map is kept, so callers must use the typed getters.
         */
        public Map<?,?> getRawProperties()
        {
            return null;
        }

        /**
         * The vendor id of the PCI device.
         * 
         */
        public int getVendorID()
        {
            return this.vendorID;
        }

        /**
         * The PCI device id of the PCI device.
         * 
         */
        public int getDeviceID()
        {
            return this.deviceID;
        }

        /**
         * The PCI device revision of the PCI device.
         * 
         */
        public int getRevision()
        {
            return this.revision;
        }

        /**
         * The PCI device class code of the PCI device.
         * 
         */
        public int getClassCode()
        {
            return this.cc;
        }

        /**
         * The PCI device sub system id of the PCI
         * device.
         * 
         */
        public int getSubSystemID()
        {
            return this.subsysID;
        }

        /**
         * The PCI device sub system vendor id of the PCI
         * device.
         * 
         */
        public int getSubSystemVendorID()
        {
            return this.ssvid;
        }

        /**
         * The PCI bus number of the PCI device.
         * 
         */
        public int getBusNumber()
        {
            return this.busNum;
        }


        /**
         * The PCI slot device number of the PCI device.
         * 
         */
        public int getDeviceNumber()
        {
            return this.devNum;
        }


        /**
         * The PCI function number of the PCI device.
         * 
         */
        public int getFunctionNumber()
        {
            return this.funcNum;
        }

        /**
         * The PCI slot string for this device.
         *
         * @return    the slot string.
         */
        public String getSlot()
        {
            return this.slot;
        }

    }

    /**
     * The ScsiProperties class contains the properties for a particular
     * ScsiDevice.
     * 
     */
    protected final static class ScsiProperties implements ScsiDevice.Properties
    {

        private final String prodID;
        private final String vendID;
        private final String rev;
        private final int devType;
        private final int busNum;
        private final long target;
        private final long lun;
        private final String name;

        /**
         * Every value is copied at construction, so later changes to the source object are not
         * seen.
         */
        ScsiProperties(CfgdScsiDevice scsi)
        {
            this.prodID = scsi.getProduct();
            this.vendID = scsi.getVendor();
            this.rev = scsi.getRevision();
            this.devType = scsi.getDevType();
            this.busNum = scsi.getScsiBus();
            this.target = scsi.getScsiTarget();
            this.lun = scsi.getScsiLun();
            this.name = scsi.getSymbolicName();
        }

        public Map<?,?> getRawProperties()
        {
            return null;
        }

        /**
         * The product identifier name of this Scsi Device.
         */
        public String getProductId()
        {
            return this.prodID;
        }

        /** The vendor identifier name of this Scsi Device. */
        public String getVendorId()
        {
            return this.vendID;
        }

        /** The revision of this Scsi Device. */
        public String getRevision()
        {
            return this.rev;
        }

        /** The device type of the Scsi Device. */
        public int getDeviceType()
        {
            return this.devType;
        }

        /** The bus number this Scsi Device is connected to. */
        public int getBusNumber()
        {
            return this.busNum;
        }

        /** The device's target id. */
        public long getTargetID()
        {
            return this.target;
        }

        /** The device's LUN number. */
        public long getLun()
        {
            return this.lun;
        }

        /** The device's symbolic name. */
        public String getSymbolicName()
        {
            return this.name;
        }

    }
    /**
     * The DriverProperties contain all the properties for a particular device
     * driver.
     * 
     */
    protected static class DriverProperties implements DeviceDriver.Properties
    {

        private final Device device;
        private final String name;
        private final String vendor;
        private final String description;
        private final String filename;
        private final String version;

        /**
         * device is checked before driver is read, and a null driver fails on getName. A name is
         * required, while the other fields may be null.
         */
        DriverProperties(Device device, CfgdDriverInfo driver) {
            if (device == null) {
                throw new NullPointerException();
            }
            this.name = driver.getName();
            this.vendor = driver.getVendor();
            this.description = driver.getDescription();
            this.filename = driver.getFilename();
            this.version = driver.getVersion();

            this.device = device;
            if (this.name == null) {
                throw new NullPointerException();
            }
        }

        public Map<?,?> getRawProperties() {
            return null;
        }

        /** The Device object which this driver controls */
        public Device getControlledDevice() {
            return this.device;
        }

        /** The name of this driver in the cfgd. */
        public String getName() {
            return this.name;
        }

        /** The vendor name of this driver. */
        public String getVendorName() {
            return this.vendor;
        }

        /** A description of this driver */
        public String getDescription() {
            return this.description;
        }

        /** The file name of this driver. */
        public String getFileName() {
            return this.filename;
        }

        /** The driver's version. */
        public String getVersion() {
            return this.version;
        }

        /** The agent reports the main driver of each device. */
        public Driver.Type getType() {
            return DeviceDriver.Type.MAIN;
        }

    }


	// ***********************************************************************************************
	// LIBRARY METHODS
	// ***********************************************************************************************

	static final void addJavaBaseClassFactory(Class<? extends SystemObject> baseClass,
			SystemObject.Factory factory)
	{
		// Only one factory is allowed per base class, and a second registration throws. A null
		// factory counts as unregistered, so it can be replaced later.
		if (ALL_CLASS_FACTORIES.get(baseClass) != null)
		{
			throw new IllegalStateException("A java class factory is already registered for " + baseClass.getName());

		}
		ALL_CLASS_FACTORIES.put(baseClass, factory);
	}

	/**
	 * Static initializers run in textual order, so ALL_CLASS_FACTORIES already exists here. The
	 * initClass calls run each device class's static initialization, and addJavaBaseClassFactory
	 * is the only way the map gets filled. DRIVER_FACTORY below finds a factory only if
	 * initializing DeviceDriver registered one.
	 */
	static
	{
		// Force initialization of the built-in device classes.
		initClass(PciDevice.class);
		initClass(ScsiDevice.class);
		initClass(HugeScsiProcessor.class);
		// In the management service the SystemMonitor has started the dispatcher already.
		if (!EventDispatcher.started)
		{
			EventDispatcherThread.getInstance().start();
		}

		// Initialize DeviceDriver and look up its factory.
        DRIVER_FACTORY = ALL_CLASS_FACTORIES.get(initClass(DeviceDriver.class));
        // LOG is assigned only after the initClass calls above, so code run during their
        // initialization that reads Host.LOG sees null.
        LOG = Logger.global;
        SystemObject.Factory sf = null;
        try {
            // The class is looked up by name, so Host compiles and loads without it. Any failure
            // (class missing, no no-arg constructor, wrong type) is logged, and BUS_FACTORY is
            // left null.
            Class<?> cl = Class.forName("com.pelravex.hba.vbus.AttoVirtualBus$Factory");
            Constructor ctor = cl.getDeclaredConstructor();
            // setAccessible lets a non-public no-arg constructor be called.
            ctor.setAccessible(true);
            sf = (SystemObject.Factory) ctor.newInstance();            
        }
        catch(Exception e) {
            LOG.log(Level.WARNING, "AttoVirtualBus cannot be created", e);            
        }
        BUS_FACTORY = sf;
	}

	private static <T extends SystemObject> Class<T> initClass(Class<T> clazz)
	{
		try
		{
			// With initialize set to true, forName runs the class's static initializers if they
			// have not run yet. It returns the class that was passed in, so the cast holds.
			return (Class<T>) Class.forName(clazz.getName(), true, clazz.getClassLoader());

		}
		catch (ClassNotFoundException cnfe)
		{
			// Reaching this would mean the loader cannot find a class it has already loaded.
			throw new Error("Should never be seen", cnfe);
		}
	}
}
