package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMemoryController;

import java.io.IOException;
import java.util.EnumMap;

/**
 * ATTO NVMe device driver.
 */
public final class NvmeSc extends AttoHBADriver
{
	
	/**
	 * Instantiate this class. Only the factory instantiates the class.
	 * 
	 * @param		parent
	 *				The device that is the parent of this device driver.
	 * @param		handle
	 *				The handle of this device.
	 * @param		properties
	 *				The properties of this device.
	 */
	private NvmeSc(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties)
	{
		super(parent, handle, properties);
	}
	
	/* Javadoc is inherited. */
	protected NvRam createNvRam() throws NvRamException
	{
		// Only a device presented as AttoMemoryController can create NVRAM, and only on Windows,
		// macOS or Linux.
		if (controlledDevice instanceof AttoMemoryController)
		{
			OperatingSystem os = getOperatingSystem();
			if (os.isWindows() || os.isMacOSX() || os.isLinux())
			{
				// Whether NVRAM is really supported is left to the device; the base
				// AttoMemoryController always throws NvRamNotSupportedException.
				return ((AttoMemoryController)controlledDevice).createNvRam(this);
			}
			throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());
		}
		throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
	}
	
	/* Javadoc is inherited. */
	@Override
	protected Flash createFlash(String id, int length) throws FlashException
	{
		// The length argument is ignored, and the flash is always created with the SCRIPT data
		// type.
		if (controlledDevice instanceof AttoMemoryController)
		{
			FlashData.Type type = FlashData.Type.SCRIPT;
			return new DefaultFlash(this, type, id);
		}
		throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
	}
	
	/* Javadoc is inherited. */
	@Override
	AddressList createDomainAddresses() throws IOException
	{
		EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
		// The request asks for the node name only, so the returned list holds a single NODE_NAME
		// entry.
		HwHbaIoctl ioctl = new HwHbaIoctl(HwHbaIoctl.Function.GET_ADAP_ADDR);
		HwiHbaGetAdapAddr addr = ioctl.getAdapterAddr();
		addr.setAddressType(AddressType.NODE_NAME);
		// The address is read only after the ioctl has run.
		hw.execute(ioctl);
		addrs.put(addr.getAddressType(), addr.getAddress());
		return new AddressList(addrs);
	}
	
	/**
	 * The factory that creates this class for drivers controlling a
	 * <code>PciMemoryController</code> on Windows or Linux.
	 */
	protected static final class Factory extends DeviceDriver.Factory
	{
		/**
		 * The singleton instance.
		 */
		private static final NvmeSc.Factory INSTANCE = new NvmeSc.Factory();
		
		/**
		 * Gets the singleton instance of this class.
		 * 
		 * @return		Factory
		 *				The instance of this class.
		 */
		public static NvmeSc.Factory getInstance()
		{
			return INSTANCE;
		}

		/* Javadoc is inherited. */
		protected DeviceDriver.Factory.Probe probe(Device parent, SystemObject.Handle handle, DeviceDriver.Properties driverProps)
		{
			String name = driverProps.getName();
			int score = 0;
			// Any PciMemoryController qualifies, so this factory can claim devices that are not
			// ATTO memory controllers.
			if (driverProps.getControlledDevice() instanceof PciMemoryController)
			{
				score += 4000;
				OperatingSystem os = parent.getOperatingSystem();
				if (os.isMacOSX())
				{
					// macOS is never claimed here, even though createNvRam accepts macOS.
					return null;
				}
				else if (os.isWindows())
				{
					// The driver name must match exactly, ignoring case, and it differs between
					// Windows and Linux.
					if (!"envm1sc".equalsIgnoreCase(name))
					{
						return null;
					}
					score += 1000;
				}
				else if (os.isLinux())
				{
					if (!"envmsc1".equalsIgnoreCase(name))
					{
						return null;
					}
					score += 1000;
				}
				else
				{
					return null;
				}
				String vendor = driverProps.getVendorName();
				if (vendor != null && vendor.indexOf("ATTO Technology") != -1)
				{
					// A full match scores 4000 + 1000 + 2300 = 7300; without the vendor name it
					// scores 5000.
					score += 2300;
				}
				NvmeSc driver = new NvmeSc((PciDevice) parent, handle, driverProps);
				return new DeviceDriver.Factory.Probe(driver, score);
			}
			return null;
		}
	}
}
