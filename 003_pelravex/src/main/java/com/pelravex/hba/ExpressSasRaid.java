/*
 * Drives a family of PCI SAS RAID adapters by tying NVRAM, flash, host event channels and an ioctl
 * channel into a lazily built VDA stack. The nested Factory probes a device by its driver name on
 * each supported OS, picks this class or ExpressSasRaid2 and scores the match. Once chosen, getCli
 * builds the VDA provider adapter over a VdaIoctlProvider and then a binary CLI, and
 * getRaidManager layers a RAID manager on that CLI. The EventDispatcher feeds raw adapter events
 * from WMI, IOKit or Linux notifications into the vda field, which only getCli assigns, so events
 * are handled once getCli has run.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.DefaultFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.InvalidDataException;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.BinaryCLIImpl;
import com.pelravex.hba.vda.CLI;
import com.pelravex.hba.vda.RaidSupport;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.hba.vda.VdaRaidManager;
import com.pelravex.hba.vda.VdaTaskExecutor;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.BinaryEventDispatcher;
import com.pelravex.system.IONotificationDispatcher;
import com.pelravex.system.OemConfig;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.WmiEventDispatcher;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciMassStorageController;
import com.pelravex.system.remote.AsyncIoctlChannel;
import com.pelravex.vda.RaidManager;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

public class ExpressSasRaid extends AttoHBADriver {
	/**
	 * Single EventDispatcher created in the constructor and returned by getEventDispatcher; the
	 * one object implements all three host dispatcher interfaces.
	 */
	private final Object eventDispatcher;

	/**
	 * Null until the first getCli call, which assigns it under this object's lock; read by
	 * EventDispatcher and by ExpressSasRaid2's CacheAssure sensor.
	 */
	VdaProviderAdapter vda = null;
	/**
	 * Built once by getCli; stays null while the controlled device lacks RaidSupport.
	 */
	private CLI cli = null;
	/**
	 * Cached by getRaidManager after the first successful createRaidManager call.
	 */
	private RaidManager manager = null;

	protected ExpressSasRaid(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties) {
		super(parent, handle, properties);

		this.eventDispatcher = new EventDispatcher();
	}

	/**
	 * NVRAM creation is delegated to the controlled device, but only for an
	 * AttoMassStorageController on Windows, macOS or Linux; any other OS or device type gets
	 * NvRamNotSupportedException.
	 */
	protected NvRam createNvRam() throws NvRamException {
		if (controlledDevice instanceof AttoMassStorageController) {
			OperatingSystem os = getOperatingSystem();

			if (!os.isWindows() && !os.isMacOSX() && !os.isLinux())
				throw new NvRamNotSupportedException("This functionality is not supported on " + os.getName());

			return ((AttoMassStorageController) controlledDevice).createNvRam(this);
		}

		throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
	}

	@Override
	protected Flash createFlash(String id, int length) throws FlashException {
		if (controlledDevice instanceof AttoMassStorageController)
			return new DefaultFlash(this, FlashData.Type.SCRIPT, id);

		throw new FlashNotSupportedException("The adapter does not appear to be an ATTO device");
	}

	/**
	 * Returns a one-entry address list holding the SAS address read from NVRAM, with getNvRam's
	 * result cast to SasNvRam.
	 */
	AddressList createDomainAddresses() throws IOException {
		try {
			SasNvRam nvram = (SasNvRam) getNvRam();
			EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
			addrs.put(AddressType.SAS_ADDRESS, nvram.getSasAddress());
			return new AddressList(addrs);
		} catch (NvRamException ne) {
			IOException ioe = new IOException("The SAS address cannot be accessed");
			// initCause keeps the NVRAM failure reachable through getCause, because this
			// IOException constructor takes only a message.
			ioe.initCause(ne);
			throw ioe;
		}
	}

	@Override
	protected Object getEventDispatcher() {
		return this.eventDispatcher;
	}

	/**
	 * Routes adapter events from three host notification paths into vda.processEvent; each
	 * dispatch method returns false for anything that is not a VDA event for this adapter and true
	 * once the event is handed on.
	 */
	protected class EventDispatcher implements IONotificationDispatcher, WmiEventDispatcher, BinaryEventDispatcher {

		/**
		 * Marker values: the IOKit one is matched against the notification number, the Linux one
		 * against the first int of the event buffer.
		 */
		private final int IOKIT_VDA_MESSAGE = 0xE3FF8000;
		private final int LINUX_VDA_MESSAGE = 0x4154544F;

		@Override
		public boolean dispatch(WbemProxy proxy) {
			try {
				if (!"WMI_HWVDAAE_V1".equals(proxy.getClassName()))
					return false;

				Object event = proxy.getArray("Data");
				if (!(event instanceof byte[]))
					return false;

				vda.processEvent((byte[]) event);

				return true;
			} catch (IntrospectionException ie) {
				ie.printStackTrace();
				return false;
			}
		}

		@Override
		public boolean dispatch(Number event, Object arg) {
			switch (event.intValue()) {
			case IOKIT_VDA_MESSAGE:
				if (arg instanceof Number) {
					byte[] data = new byte[4];
					ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
					b.putInt(((Number) arg).intValue());

					arg = data;
				}

				// Reached with a byte array passed directly or built above; any other argument
				// type, like any other event code, leaves the switch and returns false.
				if (arg instanceof byte[]) {
					vda.processEvent((byte[]) arg);
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean dispatch(int type, ByteBuffer event) {
			if (type != 0 || event.getInt(0) != LINUX_VDA_MESSAGE)
				return false;

			PciDevice.Properties prop = ((PciDevice) controlledDevice).properties;
			// Device goes in the upper five bits and function in the lower three, as in the header
			// byte, e.g. device 3 function 1 gives (3 << 3) | 1 = 25.
			int devfn = (prop.getDeviceNumber() << 3) | prop.getFunctionNumber();
			// The 0xFF masks read the header bytes as unsigned, so bus or devfn values above 127
			// still compare equal.
			if (prop.getBusNumber() != (event.get(4) & 0xFF) || devfn != (event.get(5) & 0xFF))
				return false;

			byte[] data = event.array();
			// Copies from offset 8 up to the buffer limit, e.g. a limit of 20 yields a 12-byte VDA
			// event.
			byte[] vdaEvent = new byte[event.limit() - 8];
			System.arraycopy(data, 8, vdaEvent, 0, vdaEvent.length);

			vda.processEvent(vdaEvent);

			return true;
		}
	}

	/**
	 * Sends VDA requests through the BasicIoctlService channel opened for this adapter's handle;
	 * locking does nothing, so lockImpl returns a dummy token and isLocked is always false.
	 */
	private final class VdaIoctlProvider extends ExpressSasRaid.AbstractIoctlProvider {
		private BasicIoctlService service = ExpressSasRaid.this.getHost().getService(BasicIoctlService.class);
		/**
		 * Field initializers run in declaration order, so service must stay above this line, which
		 * opens the channel from it.
		 */
		private final AsyncIoctlChannel channel = service.openVdaChannel((int) ExpressSasRaid.this.getHandle());
		private final int sysobj;

		VdaIoctlProvider() {
			this.sysobj = (int) ExpressSasRaid.this.getHandle();
		}

		@Override
		public boolean isAccessible() {
			return !ExpressSasRaid.this.isDead();
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		@Override
		protected Object lockImpl(int length) {
			return 0L;
		}

		@Override
		protected void unlockImpl(Object lock) {
		}

		@Override
		protected void executeImpl(Object lock, IoctlProvider.HwIoctl ioctl) throws IOException {
			// The limit is widened from getBytes' input limit to the full struct length, e.g. 66
			// to 324 bytes for an HwHbaIoctl GET_ADAP_ADDR; asyncIoctl's result goes straight to
			// asyncComplete within this call.
			ByteBuffer data = ioctl.getBytes();
			data.limit(ioctl.getStructLength());
			channel.asyncComplete(channel.asyncIoctl(data));
		}
	}

	/**
	 * Builds vda and cli at most once per driver; getProviderType is overridable, so a subclass
	 * chooses the provider type. Being synchronized, concurrent first calls share one vda and one
	 * cli.
	 */
	public synchronized CLI getCli() throws IOException {
		if (this.cli == null) {
			if (this.vda == null) {
				AbstractIoctlProvider provider = new VdaIoctlProvider();
				String unique = getControlledDevice().getName();
				// For a device named esas0 the loggers become
				// com.pelravex.hba.ExpressSasRaid.esas0 and
				// com.pelravex.hba.ExpressSasRaid.esas0.vda.
				Logger parent = Logger.getLogger("com.pelravex.hba.ExpressSasRaid." + unique);
				this.vda = new AttoHBADriver.VdaProviderAdapter(provider, getProviderType(),
						Logger.getLogger(parent.getName() + ".vda"));
			}

			// vda is already assigned when this check fails, and cli stays null, so each later
			// call reuses vda and throws again.
			if (!(controlledDevice instanceof RaidSupport))
				throw new IOException("RAID functionality is not supported on this adapter");
			this.cli = new BinaryCLIImpl(vda, (RaidSupport) controlledDevice);
		}

		return this.cli;
	}

	/**
	 * Shared by every instance: a task runs inline when the caller is already on the system
	 * dispatch thread and is enqueued to the system EventDispatcher otherwise.
	 */
	static final VdaTaskExecutor EXECUTOR = new VdaTaskExecutor() {
		public final void execute(Runnable task) {
			if (com.pelravex.system.EventDispatcher.isDispatchThread())
				task.run();
			else
				com.pelravex.system.EventDispatcher.enqueue(task);
		}

		public final boolean isExecutorThread() {
			return com.pelravex.system.EventDispatcher.isDispatchThread();
		}
	};

	/**
	 * Creates the manager once through the overridable createRaidManager; if that throws, manager
	 * stays null and the next call tries again.
	 */
	public synchronized RaidManager getRaidManager() throws IOException {
		if (this.manager == null)
			this.manager = createRaidManager();
		return manager;
	}

	RaidManager createRaidManager() throws IOException {
		// The cast holds because getCli here only ever stores a BinaryCLIImpl; ExpressSasRaid2
		// overrides this to use the _6GB adapter type.
		return VdaRaidManager.newInstance((BinaryCLIImpl) getCli(), VdaRaidManager.AdapterType._3GB, EXECUTOR);
	}

	VdaProvider.Type getProviderType() {
		return VdaProvider.Type._3GB;
	}

	/**
	 * SAS NVRAM variant that passes 256 to SasNvRam and reports support for boot driver, per-LUN
	 * throttle, heartbeat, NCQ, device wait and spin-up settings, but no per-phy speed setting.
	 */
	public static class CommonNvRam extends SasNvRam {
		protected CommonNvRam(AttoHBADriver driver) throws NvRamException {
			super(driver, 256);
		}

		@Override
		public boolean supportsBootDriver() {
			return true;
		}

		@Override
		public boolean supportsCommandThrottlePerLunEnabled() {
			return true;
		}

		@Override
		public boolean supportsHeartbeatEnabled() {
			return true;
		}

		@Override
		public boolean supportsNcqEnabled() {
			return true;
		}

		@Override
		public boolean supportsDevWaitTime() {
			return true;
		}

		@Override
		public boolean supportsDevWaitCount() {
			return true;
		}

		@Override
		public boolean supportsSpinupDelay() {
			return true;
		}

		@Override
		public boolean supportsPhySpeed(int phy) {
			return false;
		}

		@Override
		public BootDriver[] getBootDriverOptions() {
			return new BootDriver[] { BootDriver.DISABLED, BootDriver.ENABLED, BootDriver.SCAN_ONLY };
		}

		@Override
		public InterruptCoalesce[] getInterruptCoalesceOptions() {
			return new InterruptCoalesce[] { InterruptCoalesce.NONE, InterruptCoalesce.MIN, InterruptCoalesce.MID,
					InterruptCoalesce.MAX };
		}

		@Override
		public int getCommandThrottleMin() {
			return 0;
		}

		@Override
		public int getCommandThrottleMax() {
			// Together with getCommandThrottleMin, the allowed throttle runs from 0 to 255
			// inclusive.
			return 255;
		}

		@Override
		public Set<VirtualSesMode> getVirtualSesModeOptions() {
			return EnumSet.of(VirtualSesMode.I2C, VirtualSesMode.SGPIO);
		}

		@Override
		protected final byte getVirtualSesMode(VirtualSesMode mode) throws InvalidDataException {
			switch (mode) {
			case SGPIO:
				return 0;
			case I2C:
				return 1;
			default:
				throw new InvalidDataException("Unrecognized virtual SES mode setting: " + mode);
			}
		}

		@Override
		protected final VirtualSesMode getVirtualSesMode(byte mode) {
			switch (mode) {
			case 0:
				return VirtualSesMode.SGPIO;
			case 1:
				return VirtualSesMode.I2C;
			default:
				return VirtualSesMode.SGPIO;
			}
		}
	}

	protected static final class Factory extends DeviceDriver.Factory {
		/**
		 * Single shared factory, returned by getInstance.
		 */
		private static final Factory INSTANCE = new Factory();

		public static Factory getInstance() {
			return INSTANCE;
		}

		/**
		 * Scores the fit: 4000 for a PCI mass storage controller, then either 2300 with an
		 * ExpressSasRaid2 when the OEM config names that class for this driver name, or 1000 for a
		 * known driver name on macOS, Windows or Linux plus 2300 when the vendor name matches. For
		 * example, a Windows esas2rad device with a matching vendor scores 4000 + 1000 + 2300 =
		 * 7300, while an OEM match scores 6300. Unknown names and other OSes get null.
		 */
		protected Probe probe(final Device parent, SystemObject.Handle handle, final DeviceDriver.Properties driverProps) {
			final String name = driverProps.getName();
			int score = 0;

			if (!(driverProps.getControlledDevice() instanceof PciMassStorageController))
				return null;
			score += 4000;

			OemConfig oem = OemConfig.getInstance();
			if (oem != null) {
				OemConfig.DriverInfo info = oem.getDriverInfo(name);

				// An OEM match returns straight away, skipping the driver name check and the
				// vendor bonus.
				if (info != null && info.getDriverClass().equals(ExpressSasRaid2.class)) {
					ExpressSasRaid driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
					score += 2300;
					return new Probe(driver, score);
				}
			}

			final OperatingSystem os = parent.getOperatingSystem();
			final ExpressSasRaid driver;
			if (os.isMacOSX()) {
				score += 1000;
				// macOS names must match exactly, while the Windows and Linux branches ignore
				// case.
				if ("com.ATTO.driver.ATTOExpressSASRAID".equals(name))
					driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
				else if ("com.ATTO.driver.ATTOExpressSASRAID2".equals(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else if ("com.ATTO.driver.ATTOThunderStreamSASRAID2".equals(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else if ("com.ATTO.driver.ATTOThunderLinkSASHBA".equals(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else
					return null;
			} else if (os.isWindows()) {
				score += 1000;
				if ("ESasRaid".equalsIgnoreCase(name))
					driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
				else if ("esas2rad".equalsIgnoreCase(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else if ("tssas2r".equalsIgnoreCase(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else if ("tlsash".equalsIgnoreCase(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else
					return null;
			} else if (os.isLinux()) {
				score += 1000;
				if ("ESasRaid".equalsIgnoreCase(name))
					driver = new ExpressSasRaid((PciDevice) parent, handle, driverProps);
				else if ("ESas2Raid".equalsIgnoreCase(name))
					driver = new ExpressSasRaid2((PciDevice) parent, handle, driverProps);
				else
					return null;
			} else {
				return null;
			}

			String vendor = driverProps.getVendorName();
			if (vendor != null && vendor.indexOf("ATTO Technology") != -1)
				score += 2300;

			return new Probe(driver, score);
		}
	}
}
