/*
 * Binds a PCI network controller to this driver and gives access to its NVRAM, flash and hardware
 * addresses. A factory probes by host OS and driver name, scores the match, and builds the driver.
 * The constructor picks the NVRAM and flash channels once: sysfs, native calls, or an error
 * channel carrying a message. The create methods then route through those channels, or through the
 * host's ones when the adapter is remote. CommonNvRam declares which NVRAM settings and option
 * values are offered, and NvRam_SPI forwards raw NVRAM access to synchronized native methods.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FmapiFlash;
import com.pelravex.hba.nvram.BootDriver;
import com.pelravex.hba.nvram.CnaNvRam;
import com.pelravex.hba.nvram.DeviceDiscovery;
import com.pelravex.hba.nvram.InterruptCoalesce;
import com.pelravex.hba.nvram.LliModeration;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciNetworkController;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

public class FastFrm extends AttoHBADriver
{
	/**
	 * Null when the base driver's device is not an AttoNetworkController; createNvRam checks for
	 * this before using it.
	 */
	final AttoNetworkController controlledDevice;
	private final NvRam.SPI nvramSPI;
	private final IoctlProvider flashSPI;

	protected FastFrm(final Properties properties, final long handle, final String auxiliaryID,
			final String identifier)
	{
		super(properties, handle, auxiliaryID, identifier);

		// Checks run in order: device type, then host OS, then sysfs versus native access. Every
		// branch assigns both final channel fields.
		if (super.controlledDevice instanceof AttoNetworkController)
		{
			controlledDevice = (AttoNetworkController)super.controlledDevice;

			if (OS.isWindows() || OS.isLinux() || OS.isMacOSX())
			{
				if (USING_SYSFS)
				{
					// With no sysfs directory, both channels become error channels carrying this
					// message instead of being left unassigned.
					if (sysfs == null)
					{
						flashSPI = new FlashErrorSPI("Unable to communicate with the driver");
						nvramSPI = new NvRamErrorSPI("Unable to communicate with the driver");
					}
					else
					{
						flashSPI = super.createSysfsFmapiProvider(sysfs);
						nvramSPI = replaceSPI(new Nvram_Sysfs_SPI(sysfs));
					}
				}
				else
				{
					flashSPI = new FlashIoctlProvider();
					nvramSPI = replaceSPI(new NvRam_SPI());
				}
			}
			else
			{
				flashSPI = new FlashErrorSPI("This functionality is not supported on " + OS.getName());
				nvramSPI = new NvRamErrorSPI("This functionality is not supported on " + OS.getName());
			}
		}
		else
		{
			controlledDevice = null;
			nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
			flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
		}
	}

	@Override
	protected IoctlProvider createHwIoctlProvider()
	{
		// With sysfs, hardware ioctls go through the "hw" entry under the driver's sysfs
		// directory; otherwise they use the native provider.
		return USING_SYSFS ? new SysfsIoctlProvider(new File(sysfs, "hw")) : new HwIoctlProvider();
	}

	@Override
	protected NvRam createNvRam() throws NvRamException
	{
		// Without a matching adapter, NVRAM is reported as not supported rather than built.
		final AttoNetworkController adapter = controlledDevice;
		if (adapter != null)
		{
			return adapter.createNvRam(this);
		}
		else
		{
			throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
		}
	}

	/**
	 * The SPI built for this adapter's NVRAM, or the host's NVRAM channel for a remote adapter.
	 */
	public NvRam.SPI getNvRamSPI()
	{
		return remote ? super.getNvRamSPI() : nvramSPI;
	}

	@Override
	protected Flash createFlash(String id, int length) throws FlashException
	{
		// The length argument is not used; every flash goes through the channel chosen in the
		// constructor, or the host's flash channel for a remote adapter.
		if (remote)
		{
			return new DefaultFlash(this, FlashData.Type.FMAPI, id);
		}
		return new FmapiFlash(flashSPI, id);
	}

	@Override
	AddressList createDomainAddresses() throws IOException
	{
		// Reuses one ioctl buffer for every query: each execute overwrites the payload, so each
		// address is stored in the map before the type is changed for the next query. For
		// subsystem ID 81 the map ends up holding only the permanent MAC address.
		final EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);

		final HwHbaIoctl ioctl = new HwHbaIoctl(HwHbaIoctl.Function.GET_ADAP_ADDR);
		final HwiHbaGetAdapAddr addr = ioctl.getAdapterAddr();

		// The lock is sized to the whole structure, 64 + 260 = 324 bytes, before any execute. The
		// finally block releases it even when an execute throws.
		hw.lock(ioctl.getStructLength());
		try
		{
			final int id = controlledDevice.properties.getSubSystemID();
			/* node and port names are not queried for subsystem IDs 80-82 */
			if (!(id == 80 || id == 81 || id == 82))
			{
				addr.setAddressType(AddressType.NODE_NAME);
				hw.execute(ioctl);
				// The map key is the type code read back from the buffer after execute, not the
				// type that was requested.
				addrs.put(addr.getAddressType(), addr.getAddress());

				addr.setAddressType(AddressType.PORT_NAME);
				hw.execute(ioctl);
				addrs.put(addr.getAddressType(), addr.getAddress());
			}

			// The permanent MAC address is queried for every subsystem ID.
			addr.setAddressType(AddressType.PERM_MAC_ADDR);
			hw.execute(ioctl);
			addrs.put(addr.getAddressType(), addr.getAddress());
		}
		finally
		{
			hw.unlock();
		}

		return new AddressList(addrs);
	}

	/**
	 * NVRAM view that reports every optional setting listed here as supported, each with a fixed
	 * set of choices. The driver constructor takes the driver's NVRAM channel, so for a remote
	 * adapter it reads the host's channel.
	 */
	@SuppressWarnings("serial")
	public static class CommonNvRam extends CnaNvRam
	{
		public CommonNvRam(final NvRam.SPI spi) throws NvRamException
		{
			super(spi);
		}

		public CommonNvRam(final AttoHBADriver driver) throws NvRamException
		{
			this(driver.getNvRamSPI());
		}

		@Override
		public boolean supportsBootDriver()
		{
			return true;
		}

		@Override
		public boolean supportsDeviceDiscovery()
		{
			return true;
		}

		@Override
		public boolean supportsInterruptCoalesce()
		{
			return true;
		}

		@Override
		public boolean supportsLowLatencyInterrupts()
		{
			return true;
		}

		@Override
		public boolean supportsLliModeration()
		{
			return true;
		}

		@Override
		public boolean supportsMaxFrameSize()
		{
			return true;
		}

		@Override
		public boolean supportsVLanDiscovery()
		{
			return true;
		}

		@Override
		public Set<BootDriver> getBootDriverOptions()
		{
			return EnumSet.of(BootDriver.DISABLED, BootDriver.ENABLED, BootDriver.SCAN_ONLY);
		}

		@Override
		public Set<DeviceDiscovery> getDeviceDiscoveryOptions()
		{
			return EnumSet.of(DeviceDiscovery.NODE, DeviceDiscovery.PORT);
		}

		@Override
		public Set<InterruptCoalesce> getInterruptCoalesceOptions()
		{
			return EnumSet.of(InterruptCoalesce.HIGH, InterruptCoalesce.MEDIUM, InterruptCoalesce.LOW,
					InterruptCoalesce.DISABLED);
		}

		@Override
		public Set<LliModeration> getLliModerationOptions()
		{
			return EnumSet.of(LliModeration.HIGH, LliModeration.MEDIUM, LliModeration.LOW, LliModeration.DISABLED);
		}

		@Override
		public Integer[] getMaxFrameSizeOptions()
		{
			// Only these three frame sizes are offered as choices.
			return new Integer[] { 512, 1024, 2048 };
		}

		@Override
		public boolean[] getVLanDiscoveryOptions()
		{
			// Both values are offered, so the setting can be turned on or off.
			return new boolean[] { true, false };
		}

		@Override
		public boolean[] getLowLatencyInterruptsOptions()
		{
			return new boolean[] { true, false };
		}
	}

	/**
	 * Each call is forwarded to the enclosing driver's native methods, and getDriver returns that
	 * same driver.
	 */
	protected class NvRam_SPI extends NvRam.SPI
	{
		@Override
		public final DeviceDriver getDriver()
		{
			return FastFrm.this;
		}

		@Override
		protected int ReadNvRam(final byte[] nvram) throws IOException
		{
			return FastFrm.this.ReadNvRam(nvram);
		}

		@Override
		protected boolean WriteNvRam(final byte[] nvram) throws IOException
		{
			return FastFrm.this.WriteNvRam(nvram);
		}

		@Override
		protected boolean DefaultNvRam(final byte[] nvram) throws IOException
		{
			return FastFrm.this.DefaultNvRam(nvram);
		}
	}

	/**
	 * These are synchronized on the driver instance, so reads, writes and resets from separate
	 * channel objects for the same driver run one at a time.
	 */
	private synchronized native int ReadNvRam(byte[] nvram) throws IOException;

	private synchronized native boolean WriteNvRam(byte[] nvram) throws IOException;

	private synchronized native boolean DefaultNvRam(byte[] nvram) throws IOException;

	static final class Factory extends DeviceDriver.Factory
	{
		/**
		 * Single shared factory returned by getInstance.
		 */
		private static final Factory INSTANCE = new Factory();

		public static Factory getInstance()
		{
			return INSTANCE;
		}
		
		protected Factory()
		{
		}
		
		/**
		 * Returns null when the device is not a PCI network controller, the host OS is not
		 * Windows, Linux or Mac OS X, or the driver identity does not match. A match scores 4000 +
		 * 1000 = 5000, and a matching vendor raises it to 7300.
		 */
		@Override
		protected Probe probe(final Properties driverProps, final long handle, final String auxiliaryID,
				final String identifier)
		{
			// The operating system of the host of the device, which may be another than this one.
			final OperatingSystem OS = driverProps.getControlledDevice().getOperatingSystem();
			final String name = driverProps.getName();
			int score = 0;

			if (driverProps.getControlledDevice() instanceof PciNetworkController)
			{
				score += 4000;

				final FastFrm driver;
				// Windows and Linux compare the driver name ignoring case. Mac OS X compares the
				// bundle identifier property exactly, which also fails when that property is
				// absent.
				if (OS.isWindows())
				{
					if (!"FastFrm".equalsIgnoreCase(name))
					{
						return null;
					}

					score += 1000;
					// The driver is built before the vendor check, so the vendor changes only the
					// score, never whether a probe is returned.
					driver = new FastFrm(driverProps, handle, auxiliaryID, identifier);
				}
				else if (OS.isLinux())
				{
					if (!"fastframe".equalsIgnoreCase(name))
					{
						return null;
					}
					else
					{
						score += 1000;
						driver = new FastFrm(driverProps, handle, auxiliaryID, identifier);
					}
				}
				else if (OS.isMacOSX())
				{
					final Object id = driverProps.getRawProperties().get("CFBundleIdentifier");
					if (!"com.ATTO.driver.ATTOFastFrame".equals(id))
					{
						return null;
					}
					else
					{
						score += 1000;
						driver = new FastFrm(driverProps, handle, auxiliaryID, identifier);
					}
				}
				else
				{
					return null;
				}

				final String vendor = driverProps.getVendorName();
				// The vendor name may be null and only needs to contain this text.
				if (vendor != null && vendor.indexOf("ATTO Technology") != -1)
				{
					score += 2300;
				}

				return new Probe(driver, score);
			}
			
			return null;
		}
	}
}
