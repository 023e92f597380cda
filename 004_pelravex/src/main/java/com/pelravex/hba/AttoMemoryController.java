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
import com.pelravex.system.device.pci.PciMemoryController;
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
 * A generic PCI memory controller device with an ATTO subsystem vendor ID,
 * presented as an {@link AttoHBA}.
 */
public class AttoMemoryController extends PciMemoryController implements AttoHBA
{
	/**
	 * A PCI subsystem ID that the default factory claims with the highest score
	 * without creating a device.
	 */
	public static final int EXTRA_SUBSYSTEM_ID = 0x24;
	
	/**
	 * The name of this device.
	 */
	private final String adapterName;
	
	/**
	 * The adapter name reported by the most recent driver event for this device.
	 */
	protected String hwAdapterName;
	
	/**
	 * Creates a new memory controller device.
	 * 
	 * @param		parent
	 *				The parent of this device.
	 * @param		handle
	 *				The handle of this device.
	 * @param		adapterName
	 *				The name for this adapter, or <code>null</code> to use a default name.
	 * @param		properties
	 *				The properties of this device.
	 */
	protected AttoMemoryController(Device parent, SystemObject.Handle handle, String adapterName, PciDevice.Properties properties)
	{
		super(parent, handle, properties);
		// When no name is given, only a plain AttoMemoryController gets the generic name built
		// from the PCI name; subclasses take the default name tied to their own class.
		if (adapterName == null)
		{
			if (getClass().equals(AttoMemoryController.class))
			{
				this.adapterName = "ATTO Memory Controller (" + super.getName() + ")";
			}
			else
			{
				// This runs inside the constructor, so getClass() already reports the concrete
				// subclass being built.
				this.adapterName = AttoCommonHBA.getDefaultName(getClass());
			}
		}
		else
		{
			this.adapterName = adapterName;
		}
	}
	
	/* Javadoc is inherited. */
	public AddressList getDomainAddresses() throws IOException
	{
		return AttoCommonHBA.getDomainAddresses(this);
	}
	
	/* Javadoc is inherited. */
	public Flash getFlash() throws FlashException
	{
		return AttoCommonHBA.getFlash(this);
	}
	
	/* Javadoc is inherited. */
	@Override
	public final String getName()
	{
		return adapterName;
	}
	
	/* Javadoc is inherited. */
	public int getChannelNumber()
	{
		return AttoCommonHBA.getChannelNumber(properties);
	}
	
	/* Javadoc is inherited. */
	public boolean isSibling(PciDevice device)
	{
		return AttoCommonHBA.areSiblings(this, device);
	}
	
	/* Javadoc is inherited. */
	@Override
	public final List<String> getClassCompatibleIDs()
	{
		return Collections.emptyList();
	}
	
	/* Javadoc is inherited. */
	@Override
	public final String getCompatibleID()
	{
		return AttoCommonHBA.getCompatibleID(properties);
	}
	
	/**
	 * {@inheritDoc} This method returns {@link AttoHBAFamily#UNKNOWN}.
	 */
	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.UNKNOWN;
	}
	
	/* Javadoc is inherited. */
	public boolean isThunderlink()
	{
		return AttoCommonHBA.isThunderlink(this);
	}
	
	/**
	 * Performs NVRAM creation for this device. This method is invoked
	 * by a driver for this device.
	 * 
	 * @param		driver
	 *				The driver that is being used to control this device.
	 * @return		The newly-created <code>NvRam</code> object.
	 * @throws		NvRamException
	 *				If an error occurs.
	 * @throws		NvRamNotSupportedException
	 *				If the operation is not supported on the target.
	 */
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException
	{
		throw new NvRamNotSupportedException("Access to the NVRAM on this device is not supported");
	}
	
	/**
	 * Performs flash creation for this device. This method is invoked
	 * by a driver for this device.
	 * 
	 * @param		driver
	 *				The driver that is being used to control this device.
	 * @return		The newly-created <code>Flash</code> object.
	 * @throws		FlashException
	 *				If an error occurs.
	 * @throws		FlashNotSupportedException
	 *				If the operation is not supported on the target.
	 */
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		throw new FlashNotSupportedException("Access to the flash on this device is not supported");
	}
	
	/**
	 * A convenience method for use by subclasses that need to override
	 * {@link #createFlash(AttoHBADriver)} but still specify the length for the <code>Flash</code>
	 * object.
	 * 
	 * @param		driver
	 *				The driver that is being used to control this device.
	 * @param		length
	 *				The length of the <code>Flash</code> device, in number of bytes.
	 * @return		The newly-created <code>Flash</code> object.
	 * @throws		FlashException
	 *				If an error occurs.
	 * @throws		FlashNotSupportedException
	 *				If the operation is not supported on the target.
	 */
	protected final Flash createFlash(AttoHBADriver driver, int length) throws FlashException
	{
		return driver.createFlash(getCompatibleID(), length);
	}
	
	/**
	 * Gets the PCI Express properties of this device by querying the hardware.
	 */
	protected PcieProperties getPcieProperties() throws IOException
	{
		return AttoCommonHBA.getPcieProperties(this);
	}
	
	/**
	 * Updates the {@link #hwAdapterName} field from the specified event
	 * and fires flash accessibility events when an ATTO driver is unloaded or loaded.
	 */
	@Override
	protected final void processDriverEvent(DeviceDriverEvent dde)
	{
		// Only a driver that is an AttoHBADriver triggers flash events, but the hardware adapter
		// name is refreshed for every driver event.
		boolean flashEvent = dde.getDriver() instanceof AttoHBADriver;
		hwAdapterName = AttoCommonHBA.getHwAdapterName(dde.getDriver());
		// The inaccessible event fires before the superclass handles the unload, so listeners hear
		// of it while the old driver is still attached.
		if (flashEvent && dde.getType() == DeviceDriverEvent.Type.UNLOADED)
		{
			flashEvents.fireFlashInaccessible();
		}
		super.processDriverEvent(dde);
		// The accessible event fires only after the superclass has handled the load, so listeners
		// see the new driver in place.
		if (flashEvent && dde.getType() == DeviceDriverEvent.Type.LOADED)
		{
			flashEvents.fireFlashAccessible();
		}
	}
	
	/**
	 * The support class for dealing with flash events.
	 */
	private final FlashEventSupport flashEvents = new FlashEventSupport(this);
	
	/*
	 * Loads and initializes the extension classes, then registers the factories.
	 */
	static
	{
		// Loading with initialization set to true runs each extension class's static initializer,
		// which is where such classes register their own factories.
		String[] cl =
		{
			"com.pelravex.hba.NVMeController.NVMeController"
		};
		for (int i = 0; i < cl.length; ++i)
		{
			try
			{
				Class.forName(cl[i], true, AttoMemoryController.class.getClassLoader());
			}
			catch (ClassNotFoundException cnfe)
			{
				// A missing extension class is printed and skipped; it does not stop the factories
				// below from being registered.
				System.err.println(cnfe);
			}
		}
		PciDevice.Factory.register(AttoMemoryController.Factory.INSTANCE, PciDevice.Properties.CLASS_MEMORY_CONTROLLER);
		// This makes NvmeSc a driver candidate for any PciMemoryController, not only for instances
		// of this class.
		NvmeSc.Factory.register(NvmeSc.Factory.getInstance(), PciMemoryController.class);
	}
	
	/**
	 * Adds a listener to the list of listeners for when flash events are generated
	 * for this device.
	 * 
	 * @param		l
	 *				The listener.
	 */
	public void addFlashListener(FlashListener l)
	{
		flashEvents.addFlashListener(l);
	}
	
	/**
	 * Removes a listener from the list of listeners.
	 * 
	 * @param		l
	 *				The listener.
	 */
	public void removeFlashListener(FlashListener l)
	{
		flashEvents.removeFlashListener(l);
	}
	
	/**
	 * Notifies this device's listeners that the flash has become inaccessible.
	 * The given event is not used.
	 * 
	 * @param		fe
	 *				The flash event.
	 */
	protected void fireFlashInaccessible(FlashEvent fe)
	{
		flashEvents.fireFlashInaccessible();
	}
	
	/**
	 * The factory for profiling instances of this class.
	 */
	protected static class Factory extends PciDevice.Factory
	{
		/**
		 * The singleton instance.
		 */
		static final Factory INSTANCE = new Factory();
		
		/* Javadoc is inherited. */
		protected Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			// Whenever an OEM configuration is present, this factory never claims a device.
			if (OemConfig.getInstance() != null)
			{
				return null;
			}
			
			// The shift keeps the bits above the low 16, which hold the base class in a PCI class
			// code; for example, 0x010802 >> 16 is 0x01.
			if (pciProps.getClassCode() >> 16 == PciDevice.Properties.CLASS_MEMORY_CONTROLLER)
			{
				if (pciProps.getSubSystemVendorID() == PciDevice.Properties.VENDOR_ATTO)
				{
					// This score is below the DefaultFactory scores (15700, or 17700 when the
					// subsystem ID is listed), so a registered vendor and device pair always
					// outranks this generic match.
					int score = 15000;
					PciDevice d = new AttoMemoryController(parent, handle, null, pciProps);
					return new Probe(d, score);
				}
			}
			return null;
		}
	}
	
	/**
	 * The default factory for creating (profiling) instances of this class for
	 * registered vendor and device ID pairs.
	 */
	protected static class DefaultFactory extends Factory
	{
		/*
		 * Register this class with the PciDevice Factory.
		 */
		static
		{
			PciDevice.Factory.register(new DefaultFactory(), PciDevice.Properties.CLASS_MEMORY_CONTROLLER);
		}
		
		/**
		 * For use with <code>getDeclaredConstructor</code>
		 * when acquiring a <code>Constructor</code>.
		 */
		private static final Class[] CTOR_SIG =
		{
			Device.class,
			SystemObject.Handle.class,
			PciDevice.Properties.class
		};
		
		/**
		 * The sets of additional subsystem identifiers, one entry per vendor and device ID pair.
		 */
		private static final Map<Object, int[]> SSIDS = new HashMap<Object, int[]>();
		
		/**
		 * The constructors to be invoked when creating instances of this
		 * class, one entry per vendor and device ID pair.
		 */
		private static final Map<Object, Constructor<? extends AttoMemoryController>> CTORS
				= new HashMap<Object, Constructor<? extends AttoMemoryController>>();
		
		/**
		 * Associates a vendor and device ID pair with subsystem IDs and an implementation class.
		 * Does nothing when an OEM configuration is present.
		 * 
		 * @param		vid
		 *				The vendor ID of the device.
		 * @param		did
		 *				The device ID of the device.
		 * @param		ssids
		 *				The subsystem IDs that are valid for the device.
		 * @param		cls
		 *				The concrete implementation of this class that is to be
		 *				instantiated for the specified vendor and device IDs, or <code>null</code>.
		 * @throws		IllegalArgumentException
		 *				If the array is <code>null</code> or empty, or if the pair has already been registered.
		 */
		public static void register(int vid, int did, int[] ssids, Class<? extends AttoMemoryController> cls)
		{
			// Bad subsystem arrays are rejected before the OEM check, so they throw even when
			// registration would otherwise be skipped.
			if (ssids == null || ssids.length == 0)
			{
				throw new IllegalArgumentException();
			}
			if (OemConfig.getInstance() != null)
			{
				return;
			}
			Object token = makeToken(vid, did);
			try
			{
				Constructor<? extends AttoMemoryController> ctor = null;
				if (cls != null)
				{
					// The implementation class must declare a constructor taking exactly (Device,
					// SystemObject.Handle, PciDevice.Properties); it may be non-public because
					// access is forced below.
					ctor = cls.getDeclaredConstructor(CTOR_SIG);
					ctor.setAccessible(true);
				}
				if (CTORS.containsKey(token))
				{
					// Masking prints the IDs as unsigned hex, so -1 appears as ffffffff rather
					// than as a negative number.
					throw new IllegalArgumentException("The vendor ID of " + Long.toHexString(vid & 0xFFFFFFFFL) + " and device ID of " + Long.toHexString(did & 0xFFFFFFFFL) + " has already been registered");
				}
				CTORS.put(token, ctor);
			}
			catch (NoSuchMethodException nsme)
			{
				// A missing constructor is a setup error in the subclass, so it becomes an Error
				// that keeps the original exception as its cause.
				throw (Error)new NoSuchMethodError(nsme.getMessage()).initCause(nsme);
			}
			// Subsystem IDs are stored only after the constructor entry has been added without
			// conflict.
			SSIDS.put(token, ssids);
		}
		
		/**
		 * Instantiate this class. Always private.
		 */
		private DefaultFactory()
		{
		}
		
		/* Javadoc is inherited. */
		protected Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			Object token = makeToken(pciProps.getVendorID(), pciProps.getDeviceID());
			int[] ssids = SSIDS.get(token);
			if (pciProps.getClassCode() >> 16 == PciDevice.Properties.CLASS_MEMORY_CONTROLLER
					&& ssids != null
					&& pciProps.getSubSystemVendorID() == PciDevice.Properties.VENDOR_ATTO)
			{
				int score = 15700;
				int ssid = pciProps.getSubSystemID();
				// This subsystem ID wins with the largest possible score and no device, whatever
				// the registered list holds; the check comes before the list is searched.
				if (ssid == AttoMemoryController.EXTRA_SUBSYSTEM_ID)
				{
					return new Probe(null, Integer.MAX_VALUE);
				}
				for (int i = 0; i < ssids.length; ++i)
				{
					if (ssids[i] == ssid)
					{
						// A subsystem ID that appears in the registered list raises the score from
						// 15700 to 17700.
						score += 2000;
						break;
					}
				}
				Constructor<? extends AttoMemoryController> ctor = CTORS.get(token);
				// A pair registered with a null class is still claimed, but no device is created
				// for it.
				if (ctor == null)
				{
					return new Probe(null, score);
				}
				else
				{
					Object[] args =
					{
						parent, handle, pciProps
					};
					try
					{
						return new Probe(ctor.newInstance(args), score);
					}
					catch (IllegalAccessException iae)
					{
						throw (Error)new IllegalAccessError(iae.getMessage()).initCause(iae);
					}
					catch (InstantiationException ie)
					{
						throw (Error)new InstantiationError(ie.getMessage()).initCause(ie);
					}
					catch (InvocationTargetException ite)
					{
						// The constructor's own exception is rethrown as is when unchecked; a
						// checked one is wrapped, since probe declares none.
						Throwable t = ite.getCause();
						
						if (t instanceof RuntimeException)
						{
							throw (RuntimeException) t;
						}
						if (t instanceof Error)
						{
							throw (Error) t;
						}
						throw new UndeclaredThrowableException(t);
					}
				}
			}
			return null;
		}
		
		/**
		 * Used to create tokens for use by the static <code>Map</code>s of this factory.
		 * 
		 * @param		vid
		 *				The vendor ID of the device.
		 * @param		did
		 *				The device ID of the device.
		 * @return		Object
		 *				The token for the vendor/device pair.
		 */
		private static Object makeToken(int vid, int did)
		{
			// The vendor ID fills the high 32 bits and the device ID the low 32. For example, vid
			// 0x1 and did 0x2 give 0x0000000100000002. The result is boxed as a Long, which
			// compares by value, so equal pairs find the same map entry.
			return ((long)vid << 32) | (long)did;
		}
	}
}
