package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.flash.FmapiFlash;
import com.pelravex.hba.flash.ScriptedFlash;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.hba.vda.HwVdaIoctl;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.jni.NativeLibrary;
import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.service.host.HbaNvramChannel;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PciTransferRate;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.system.remote.AsyncIoctlChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a managed device interface for a given controller. The driver of a remote host
 * reaches the adapter through the host's ioctl service; that of the local host through sysfs or
 * the native library.
 */
public abstract class AttoHBADriver extends AttoDriver {
	static final OperatingSystem OS = OperatingSystem.getInstance();

	/**
	 * True if using SysFs for communication to the kernel.
	 */
	protected static final boolean USING_SYSFS = OS.isLinux() && OS.getValue() >= 67;


	static {
		// The library is loaded only for the server and only when sysfs is not used. A load
		// failure is printed and the class still initializes, so native calls fail later with
		// UnsatisfiedLinkError.
		if (!USING_SYSFS && Boolean.getBoolean("com.pelravex.system.server"))
			try {
				// The native library is optional
				new NativeLibrary("AttoHBA") {
					@Override
					protected String Native_GetVersion() {
						return GetModuleVersion();
					}

					@Override
					protected String Native_GetTime() {
						return GetModuleTime();
					}

					@Override
					protected String Native_GetDate() {
						return GetModuleDate();
					}
				};
			} catch (UnsatisfiedLinkError ule) {
				System.err.println("Unable to load AttoHBA library.");
				ule.printStackTrace();
			}
	}

	/****************************************************
	 * Error Constants
	 ***************************************************/

	protected final static String ERROR_FOREIGN_ADAPTER = "The adapter does not appear to be an ATTO device";
	protected static final String ERROR_NO_OS_SUPPORT = "This functionality is not supported on ";
	protected static final String ERROR_MIN_DRIVER_VERSION = "The minimum supported driver version is ";

	/**
	 * True when the adapter is reached through the ioctl service of a remote host.
	 */
	protected final boolean remote;
	protected final transient File sysfs;
	private final String location;
	private NvRam nvram;
	private Flash flash;
	private AddressList addresses;
	final IoctlProvider hw;
	private PcieProperties pcie;
	/**
	 * The optional features the adapter and driver report; empty when they report none.
	 */
	final EnumSet<HwiHbaGetAdapInfo.Feature> features;

	final boolean isDegraded;
	protected static final int MAC_FMAPI = 0;
	protected static final int MAC_FSAPI = 1;
	protected static final int WIN_FMAPI = 5;
	protected static final int WIN_FSAPI = 6;

	/**
	 * Constructs a new managed driver interface.
	 * @param properties Object containing the the compatible hardware driver.
	 */
	protected AttoHBADriver(final Properties properties, long driverID, String mgtAPIVersion, String driverVersion) {
		this((PciDevice) properties.getControlledDevice(),
			new SystemObject.Handle(driverID, mgtAPIVersion, driverVersion), properties);
	}

	/**
	 * Constructs a new managed driver interface under its controlled device.
	 * @param parent the controlled device.
	 * @param handle the handle of the driver.
	 * @param properties Object containing the the compatible hardware driver.
	 */
	protected AttoHBADriver(PciDevice parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);

		final PciDevice device = (PciDevice) properties.getControlledDevice();

		if (device instanceof AttoHBA) {
			final AttoHBA hba = (AttoHBA) device;

			this.location = device.getName() + ", " + device.properties.getSlot() + ", Channel " + hba.getChannelNumber();
		} else {
			this.location = device.getName() + ", " + device.properties.getSlot() + ", Device " + device.getLocation();
		}

		// A remote host offers the ioctl service; the local host has none.
		remote = getHost().getService(BasicIoctlService.class) != null;

		// Spin up the appropriate ioctl provider
		sysfs = USING_SYSFS && !remote ? getFile() : null;
		// sysfs is assigned first because createHwIoctlProvider reads it when sysfs is used. The
		// degraded check gets this local provider even if this.hw ends up null.
		final IoctlProvider hw = remote
			? new RemoteIoctlProvider(createAsyncHwIoctlChannel(), getClass().getName() + ".HwIoctlProvider")
			: createHwIoctlProvider();

		// Determine if we have adapter health
		isDegraded = checkDegradedMode(hw);

		// Prevent ioctl access when the adapter is in degraded mode on Mac
		this.hw = isDegraded && !remote && OS.isMacOSX() && this instanceof ExpressSasRaid ? null : hw;

		EnumSet<HwiHbaGetAdapInfo.Feature> features = EnumSet.noneOf(HwiHbaGetAdapInfo.Feature.class);

		// With no provider, as for a degraded ExpressSasRaid on macOS or a missing sysfs node, no
		// PCIe data is fetched and pcie stays null.
		if (device instanceof PciePropertySupport && this.hw != null)
			try {
				final HwHbaIoctl ioctl = new HwHbaIoctl(HwHbaIoctl.Function.GET_ADAP_INFO);
				final HwiHbaGetAdapInfo adapter = ioctl.getAdapterInfo();

				// The adapter info fields are read only after the ioctl has run.
				this.hw.execute(ioctl);

				pcie = new PcieProperties(
					adapter.getLinkWidthCur(),
					adapter.getLinkWidthMax(),
					adapter.getLinkSpeedCur(),
					adapter.getLinkSpeedMax()
				);

				features = adapter.getSupportedFeatures();
			} catch (IOException ioe) {
				// A failure only leaves pcie null. Construction still completes and
				// getPcieProperties reports the gap later.
				Logger.global.log(Level.SEVERE, "HW ioctl failure: " + ioe.getMessage(), ioe);
			}

		// Assigned once from the local, so the field is never null, only possibly empty.
		this.features = features;
	}

	/**
	 * Opens the channel of the host's ioctl service to the adapter's hardware interface.
	 */
	protected AsyncIoctlChannel createAsyncHwIoctlChannel() {
		BasicIoctlService is = getHost().getService(BasicIoctlService.class);
		long handle = controlledDevice.getHandle();

		// The 64-bit device handle is narrowed to int, dropping its upper 32 bits.
		return is.openHwChannel((int) handle);
	}

	protected IoctlProvider createHwIoctlProvider() {
		// Returns null when sysfs is in use but no sysfs node was found.
		if (USING_SYSFS)
			return sysfs != null ? new SysfsIoctlProvider(new File(sysfs, "hw")) : null;
		else
			return new HwIoctlProvider();
	}

	/**
	 * Checks the HW status so that it can enter into a "degraded" or lower-performance mode of operation.
	 * @param hw the HW ioctl provider for this driver.
	 * @return true if the driver is in a degraded mode of operation.
	 */
	protected boolean checkDegradedMode(IoctlProvider hw) {
		// By default a driver is never degraded; subclasses override this.
		return false;
	}

	/**
	 * Returns a usable string containing Slot location of this device.
	 * This device must be available.
	 * @return the slot.
	 */
	public final String getLocation() {
		return location;
	}

	/**
	 * Returns the NvRam handle for this driver.
	 * @return An interface for retrieving persistent information about this driver.
	 * @throws NvRamNotSupportedException if the server does not provide NvRAM access.
	 */
	public final synchronized NvRam getNvRam() throws NvRamException {
		if (nvram == null) {
			// An unsupported device is not cached, so each call throws again.
			if (!(controlledDevice instanceof AttoHBA))
				throw new NvRamNotSupportedException(ERROR_FOREIGN_ADAPTER);

			nvram = createNvRam();
		}

		return nvram;
	}

	/**
	 * Returns a handle for flashing a given controller.
	 * @return An interface to the HBA flash.
	 * @throws FlashNotSupportedException if the controller does not support flashing.
	 */
	final synchronized Flash getFlash() throws FlashException {
		// Only a successfully created flash is cached; an unsupported device throws on every call.
		if (flash == null)
			if (controlledDevice instanceof AttoSerialBusController)
				flash = ((AttoSerialBusController)controlledDevice).createFlash(this);
			else if (controlledDevice instanceof AttoMassStorageController)
				flash = ((AttoMassStorageController)controlledDevice).createFlash(this);
			else if (controlledDevice instanceof AttoNetworkController)
				flash = ((AttoNetworkController)controlledDevice).createFlash(this);
			else
				throw new FlashNotSupportedException(ERROR_FOREIGN_ADAPTER);

		return flash;
	}

	/**
	 * Returns the PCIe properties for the slot associated with this adapter.
	 * @return the settings for the associated adapter.
	 * @throws IOException if the properties are not available.
	 */
	PcieProperties getPcieProperties() throws IOException {
		// Degraded macOS adapters have no ioctl access, so zeroed placeholder values are returned
		// instead of an error.
		if (isDegraded && OS.isMacOSX())
			return new PcieProperties(0, 0, PciTransferRate.UNKNOWN, PciTransferRate.UNKNOWN);
		else if (pcie == null)
			throw new IOException("This version of the driver does not report PCIe properties");
		else
			return pcie;
	}

	AddressList getDomainAddresses() throws IOException {
		AddressList addrs = addresses;
		
		// A failed creation leaves nothing cached, so the next call retries. This method is not
		// synchronized, so concurrent first calls may each create a list.
		if (addrs == null) {
			addrs = createDomainAddresses();
			addresses = addrs;
		}
		
		return addrs;
	}
	
	AddressList createDomainAddresses() throws IOException {
		throw new IOException("No domain addresses exist for this adapter");
	}

	protected AbstractFlash.SPI replaceSPI(final AbstractFlash.SPI spi) {
		// Only serial bus controllers substitute their flash provider's implementation; other
		// devices keep the given SPI.
		return
		controlledDevice instanceof AttoSerialBusController ?
			((AttoSerialBusController)controlledDevice)
				.getFlashProvider()
				.getImpl(spi, this)
			: spi;
	}
	
	protected NvRam.SPI replaceSPI(final NvRam.SPI spi) {
		return spi;
	}

	/**
	 * Returns the SPI through which the NVRAM classes reach this adapter's NVRAM: the host's NVRAM
	 * channel for a remote adapter, else the sysfs nodes of the local one. Drivers that build an
	 * SPI of their own return it.
	 * @return the SPI of this adapter's NVRAM.
	 */
	public NvRam.SPI getNvRamSPI() {
		if (remote) {
			final BasicIoctlService service = getHost().getService(BasicIoctlService.class);
			final HbaNvramChannel.Type type = getFamily().getNvramType();

			if (type == null)
				return new NvRamErrorSPI("NVRAM access is not supported on this adapter");

			return new Nvram_Host_SPI(service.newNvramChannel((int) getHandle(), type));
		} else if (sysfs != null)
			return replaceSPI(new Nvram_Sysfs_SPI(sysfs));
		else
			return new NvRamErrorSPI(ERROR_NO_OS_SUPPORT + OS.getName());
	}

	public AttoHBAFamily getFamily() {
		if (controlledDevice instanceof AttoHBA)
			return ((AttoHBA) controlledDevice).getAdapterFamily();
		return AttoHBAFamily.UNKNOWN;
	}
	
	/**
	 * Creates the NvRam interface for a given adapter.
	 * @return an NvRAM interface.
	 */
	protected abstract NvRam createNvRam() throws NvRamException;

	/**
	 * Creates the flash interface for a given adapter.
	 * @param module the module that is associated with the flash image.
	 * @param comp the image identifier (bit mask) to be flashed.
	 * @return a flash interface.
	 */
	protected abstract Flash createFlash(String module, int comp) throws FlashException;

	/**
	 * Flash and NVRAM handles are created first so they are part of the serialized state. Failures
	 * are printed and serialization continues; sysfs is transient and not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Create the flash and NVRAM handles before serializing
		try {
			this.getFlash();
		} catch (FlashNotSupportedException fnse) {
			System.err.println(fnse);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		try {
			this.getNvRam();
		} catch (NvRamNotSupportedException nse) {
			System.err.println(nse);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		out.defaultWriteObject();
	}

	/**
	 * Returns the BDF location of the device.
	 * @return a BDF location String.
	 */
	protected String getShortLocation() {
		final PciDevice.Properties p = ((PciDevice) controlledDevice).properties;

		// Bus and device are hex and the function is decimal: bus 26, device 3, function 1 gives
		// "1a:3.1".
		return
			Integer.toHexString(p.getBusNumber()) + ":" + Integer.toHexString(p.getDeviceNumber()) + "." + p.getFunctionNumber();

	}

	/**
	 * Provides a simple means for obtaining information from the kernel driver and provide that information
	 * to NvRam.<p>
	 * Two sysfs interfaces must exist:
	 * <ul>
	 * <li>The "live_nvram" interface provides the most current nvram settings.</li>
	 * <li>The "default_nvram" specifies the factory defaults and is used to grab various properties.</li>
	 * </ul>
	 */
	protected class Nvram_Sysfs_SPI extends NvRam.SPI {
		protected final File liveNvram;
		protected final File defaultNvram;

		/**
		 * Constructs this object and specifies the root of the sysfs recipients.
		 * @param node The root of the desired nodes
		 */
		public Nvram_Sysfs_SPI(File node) {
			liveNvram = new File(node, "live_nvram");
			defaultNvram = new File(node, "default_nvram");
		}

		public DeviceDriver getDriver() {
			return AttoHBADriver.this;
		}

		protected int ReadNvRam(byte[] nvram) throws IOException {
			final ByteBuffer data = ByteBuffer.wrap(nvram);

			// Returns 1 when the live NVRAM filled the array and 0 when factory defaults were used
			// instead. If neither fills it, NVRAM is treated as unsupported.
			try {
				if (nvram.length == read(liveNvram, data))
					return 1;
			} catch (IOException ioe) {
				// A missing or short live node falls back to the factory defaults
			}

			data.clear();

			if (nvram.length != read(defaultNvram, data))
				throw new NvRamException("NVRAM access is not supported by the current driver");
			
			return 0;
		}

		protected boolean WriteNvRam(byte[] nvram) throws IOException {
			final FileChannel target = new RandomAccessFile(liveNvram, "rw").getChannel();

			try {
				// The lock is released when the channel is closed in the finally block.
				target.lock();

				AttoHBADriver.write(target, ByteBuffer.wrap(nvram));
			} finally {
				target.close();
			}

			return true;
		}

		protected boolean DefaultNvRam(byte[] nvram) throws IOException {
			return nvram.length == read(defaultNvram, ByteBuffer.wrap(nvram));
		}

		private int read(final File target, final ByteBuffer nvram) throws IOException {
			final FileChannel channel = new RandomAccessFile(target, "r").getChannel();

			try {
				return AttoHBADriver.read(channel, nvram);
			} finally {
				channel.close();
			}
		}
	}

	/**
	 * Reaches the NVRAM of a remote adapter through the host's NVRAM channel.
	 */
	protected class Nvram_Host_SPI extends NvRam.SPI {
		private final HbaNvramChannel channel;

		public Nvram_Host_SPI(HbaNvramChannel channel) {
			this.channel = channel;
		}

		public DeviceDriver getDriver() {
			return AttoHBADriver.this;
		}

		protected int ReadNvRam(byte[] nvram) throws IOException {
			// 1 for the active image, 0 when the host fell back to the defaults
			return call(Op.READ, nvram).contains(HbaNvramChannel.Flags.DEFAULT) ? 0 : 1;
		}

		protected boolean WriteNvRam(byte[] nvram) throws IOException {
			call(Op.WRITE, nvram);
			return true;
		}

		protected boolean DefaultNvRam(byte[] nvram) throws IOException {
			call(Op.DEFAULT, nvram);
			return true;
		}

		private EnumSet<HbaNvramChannel.Flags> call(Op op, byte[] nvram) throws IOException {
			final ByteBuffer buffer = ByteBuffer.wrap(nvram);

			try {
				switch (op) {
				case READ:
					return channel.readNvram(buffer);
				case WRITE:
					return channel.writeNvram(buffer);
				default:
					return channel.defaultNvram(buffer);
				}
			} catch (IOException ioe) {
				throw ioe;
			} catch (Exception e) {
				throw new NvRamException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
			}
		}
	}

	private enum Op {
		READ, WRITE, DEFAULT
	}

	/**
	 * Provides a dummy implementation to prevent any access to NvRAM.
	 *
	 * @see Nvram_Sysfs_SPI
	 */
	protected final class NvRamErrorSPI extends NvRam.SPI {
		/**
		 * Every NVRAM operation fails with this message.
		 */
		private final String message;

		protected NvRamErrorSPI(String message) {
			this.message = message;
		}

		public DeviceDriver getDriver() {
			return AttoHBADriver.this;
		}

		protected int ReadNvRam(byte[] nvram) throws IOException {
			throw new NvRamException(message);
		}

		protected boolean WriteNvRam(byte[] nvram) throws IOException {
			throw new NvRamException(message);
		}

		protected boolean DefaultNvRam(byte[] nvram) throws IOException {
			throw new NvRamException(message);
		}
	}

	/**
	 * Communicates with the "fw" interface provided in sysfs.
	 * This interface only provides the FMAPI interface.
	 */
	protected final class Flash_Sysfs_SPI extends AbstractFlash.SPI {
		private final File fw_dump;

		Flash_Sysfs_SPI(final File root) {
			fw_dump = new File(root, "fw");
		}

		public final DeviceDriver getDriver() {
			return AttoHBADriver.this;
		}

		@Override
		protected boolean isAccessible() {
			return !AttoHBADriver.this.isDead();
		}

		@Override
		protected boolean ReadFlash(FlashData flash) throws IOException {
			return sendCommand(flash);
		}

		@Override
		protected boolean WriteFlash(FlashData flash) throws IOException {
			return sendCommand(flash);
		}

		/**
		 * The version comes from the BIOS on this platform, so calling this always throws.
		 */
		@Override
		protected String GetVersion() {
			throw new InternalError("This platform uses the BIOS version");
		}

		private boolean sendCommand(final FlashData flash) throws IOException {
			final FileChannel target = new RandomAccessFile(fw_dump, "rw").getChannel();

			try {
				final ByteBuffer data = ByteBuffer.wrap(flash.getFlash());

				target.lock();

				AttoHBADriver.write(target, data);

				// flip bounds the buffer to the bytes just written, so the response read back has
				// the same length as the command.
				data.flip();
				// The command and its response share one node, so reading restarts at offset 0.
				target.position(0);

				AttoHBADriver.read(target, data);
			} finally {
				target.close();
			}

			return true;
		}
	}

	private static int read(final FileChannel target, final ByteBuffer data) throws IOException {
		int total = 0;

		// Loops because a single read may return fewer bytes. Reaching end of stream before the
		// buffer is full is an underrun. The returned total equals the buffer's remaining space on
		// entry.
		while (data.hasRemaining()) {
			final int read = target.read(data);

			if (read == -1)
				throw new IOException("Error: Command response underrun");
			else
				total += read;
		}

		return total;
	}

	private static void write(final FileChannel target, final ByteBuffer data) throws IOException {
		// A single write may be partial, so it repeats until all bytes are written.
		while (data.hasRemaining())
			target.write(data);
	}

	/**
	 * Handles any requests made when the device cannot initialize properly.
	 */
	protected final class FlashErrorSPI extends AbstractFlash.SPI implements IoctlProvider {
		private final String message;

		protected FlashErrorSPI(String message) {
			this.message = message;
		}

		public void lock(int capacity) throws IOException {
			throw new FlashException(message);
		}

		public void execute(final IoctlProvider.HwIoctl ioctl) throws IOException {
			throw new FlashException(message);
		}

		/**
		 * lock always throws, so nothing is ever held: unlock does nothing and isLocked is false.
		 */
		public void unlock() {
			return;
		}

		public boolean isLocked() {
			return false;
		}

		public boolean isAccessible() {
			return !AttoHBADriver.this.isDead();
		}

		public DeviceDriver getDriver() {
			return AttoHBADriver.this;
		}

		protected boolean ReadFlash(FlashData flash) throws IOException {
			throw new FlashException(message);
		}

		protected boolean WriteFlash(FlashData flash) throws IOException {
			throw new FlashException(message);
		}

		protected String GetVersion() throws IOException {
			throw new FlashException(message);
		}
	}

	/**
	 * Creates an adapter for the FMAPI interface for the given sysfs root directory.
	 * @param driver The root of the driver-based sysfs recipients.
	 */
	protected IoctlProvider createSysfsFmapiProvider(File driver) {
		// FMAPI only: with no FSAPI node, ScriptedFlash commands fail.
		final SysfsIoctlProvider fmapi = new SysfsIoctlProvider(new File(driver, "fw"));

		return new SysfsFlashProvider(fmapi, null);
	}

	/**
	 * Creates an adapter for the FMAPI and FSAPI interfaces for the given sysfs root directory.
	 * @param driver The root of the driver-based sysfs recipients.
	 */
	protected IoctlProvider createSysfsFsapiProvider(final File driver) {
		final SysfsIoctlProvider fmapi =  new SysfsIoctlProvider(new File(driver, "fw"));
		final SysfsIoctlProvider fsapi =  new SysfsIoctlProvider(new File(driver, "fs"));

		return new SysfsFlashProvider(fmapi, fsapi);
	}

	private static class SysfsFlashProvider extends AbstractIoctlProvider {
		private final SysfsIoctlProvider fmapi, fsapi;

		SysfsFlashProvider(SysfsIoctlProvider fmapi, SysfsIoctlProvider fsapi) {
			this.fmapi = fmapi;
			this.fsapi = fsapi;

			// fsapi may be null when only FMAPI is provided; fmapi is required.
			if (this.fmapi == null)
				throw new NullPointerException("missing fmapi provider");
		}

		public boolean isAccessible() {
			// An absent FSAPI node does not count against accessibility.
			return fmapi.isAccessible() && (fsapi == null || fsapi.isAccessible());
		}

		/**
		 * No resource is taken here. The matching sub-provider is locked lazily in executeImpl
		 * once the command type is known.
		 */
		protected Object lockImpl(final int capacity) {
			return this;
		}

		public synchronized void execute(final IoctlProvider.HwIoctl cmd) throws IOException {
			// If the caller already holds the lock, it is reused and left held afterwards.
			// Otherwise it is taken and released around this single command.
			final boolean localLock = !isLocked();

			if (localLock)
				lock = lockImpl(cmd.getCapacity());

			try {
				executeImpl(lock, cmd);
			} finally {
				if (localLock) {
					unlockImpl(lock);

					lock = null;
				}
			}
		}

		protected void executeImpl(final Object lock, final IoctlProvider.HwIoctl ioctl) throws IOException {
			assert isLocked();

			final Class type = AttoHBADriver.getFlashType(ioctl);
			final IoctlProvider provider = getProvider(type);

			if (provider == null)
				throw new IOException("No provider is available for " + type.getName());

			// While a command runs, lock holds either this provider as a placeholder from lockImpl
			// or the sub-provider currently locked. On a type switch the field is repointed before
			// the old provider is unlocked, so isLocked stays true throughout. The new provider is
			// then locked with this command's capacity.
			final IoctlProvider original = (IoctlProvider) this.lock;

			if (original != provider) {
				assert isLocked();

				this.lock = provider;

				assert isLocked(); // the flash lock and command lock must be synchronized

				// The placeholder holds no resource, so only a real sub-provider is unlocked.
				if (original != this)
					original.unlock();

				assert isLocked();

				provider.lock(ioctl.getCapacity());
			}

			assert isLocked();

			provider.execute(ioctl);

			assert isLocked();
		}

		protected void unlockImpl(Object lock) {
			// Only a real sub-provider needs releasing; the placeholder returned by lockImpl holds
			// nothing.
			if (lock != this)
				((AbstractIoctlProvider) lock).unlock();
		}

		/**
		 * Returns null for ScriptedFlash when no FSAPI node was given, which executeImpl reports
		 * as an IOException.
		 */
		private IoctlProvider getProvider(Class type) {
			if (type == FmapiFlash.class)
				return fmapi;
			else if (type == ScriptedFlash.class)
				return fsapi;
			else
				return null;
		}
	}

	/**
	 * Returns the type of flash command being used.
	 * @param ioctl The ioctl to be examined.
	 * @return the class for the ioctl.
	 */
	protected static Class getFlashType(final IoctlProvider.HwIoctl ioctl) {
		// Flash ioctl classes are nested inside FmapiFlash or ScriptedFlash, so the enclosing
		// class identifies the command set.
		return ioctl.getClass().getDeclaringClass();
	}

	/**
	 * Returns the correct command code for the given type.
	 * @param type The class of the flash instruction as returned by <code>getFlashType()</code>.
	 * @return the command code associated with the type.
	 */
	protected static int getFlashCode(final Class type) throws FlashException {
		// Windows uses codes 5 and 6; every other system uses 0 and 1.
		if (type == FmapiFlash.class)
			return OS.isWindows() ? WIN_FMAPI : MAC_FMAPI;
		else if (type == ScriptedFlash.class)
			return OS.isWindows() ? WIN_FSAPI : MAC_FSAPI;
		else
			throw new FlashException("Unknown flash command: " + type.getName());
	}

	/**
	 * Used when flashing the adapter.
	 */
	final class FlashIoctlProvider extends DefaultIoctlProvider {
		private Class type;

		protected void executeImpl(final Object lock, final IoctlProvider.HwIoctl ioctl) throws IOException {
			// The type is recorded before delegating because executeImpl(long, byte[]) receives
			// only raw bytes and needs it to pick the command code.
			type = AttoHBADriver.getFlashType(ioctl);

			super.executeImpl(lock, ioctl);
		}

		void executeImpl(long lock, final byte[] data) throws IOException {
			AttoHBADriver.this.ExecuteFlashCmd(lock, data, AttoHBADriver.getFlashCode(type));
		}

		protected void exceptionThrown(final Throwable thrown) throws IOException {
			// A missing native entry point is reported as unsupported flash, distinct from other
			// failures.
			if (thrown instanceof UnsatisfiedLinkError)
				throw new FlashNotSupportedException("Flash access is not supported", thrown);
			else
				throw new FlashException(thrown.toString(), thrown);
		}
	}

	/**
	 * Used for all Hardware Ioctl requests.
	 *
	 */
	final class HwIoctlProvider extends DefaultIoctlProvider {
		void executeImpl(final long lock, final byte[] data) throws IOException {
			AttoHBADriver.this.ExecuteHwCmd(lock, data);
		}
	}

	/**
	 * Opens the device and returns a unique identifier that is used for subsequent I/O executions.
	 */
	abstract class DefaultIoctlProvider extends AbstractIoctlProvider {
		protected Object lockImpl(final int capacity) throws IOException {
			final long lock = AttoHBADriver.this.Open(capacity);

			// The native open returns 0 on failure.
			if (lock == 0)
				throw new IOException("The device driver could not be opened");

			return new Long(lock);
		}

		protected void unlockImpl(final Object lock) {
			AttoHBADriver.this.Close(((Long)lock).longValue());
		}

		protected void executeImpl(final Object lock, final IoctlProvider.HwIoctl ioctl) throws IOException {
			executeImpl(((Long) lock).longValue(), ioctl.getBytes().array());
		}

		public boolean isAccessible() {
			return !AttoHBADriver.this.isDead();
		}

		abstract void executeImpl(final long lock, final byte[] data) throws IOException;
	}

	/**
	 * Provides a simple means for obtaining information from the kernel driver via <code>SysFs</code>.
	 *
	 * @see #USING_SYSFS
	 */
	protected final class SysfsIoctlProvider extends AbstractIoctlProvider {
		protected final File node;

		/**
		 * Constructs the process using <code>SysFs</code>.
		 * @param node The file node from which the data is read
		 */
		public SysfsIoctlProvider(File node) {
			super(null, AttoHBADriver.this.getShortLocation());

			this.node = node;
		}

		protected Object lockImpl(int capacity) throws IOException {
			// Checked first because opening with "rw" would create a missing node instead of
			// failing. The channel stays open while locked; unlockImpl closes it, which also
			// releases the lock.
			if (!node.exists())
				throw new FileNotFoundException("Missing driver interface: " + node.getAbsolutePath());

			// Take an exclusive lock on the node
			final FileChannel channel = new RandomAccessFile(node, "rw").getChannel();
			boolean locked = false;

			try {
				final FileLock lock = channel.lock();

				locked = true;
				return lock;
			} finally {
				if (!locked)
					channel.close();
			}
		}

		protected void unlockImpl(final Object lock) {
			try {
				((FileLock) lock).channel().close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		protected void executeImpl(final Object lock, final IoctlProvider.HwIoctl ioctl) throws IOException {
			final FileChannel channel = ((FileLock) lock).channel().position(0);
			// A duplicate is used so the limit and position changes below leave the ioctl's own
			// buffer state alone. The bytes are shared, so the response lands in the ioctl.
			final ByteBuffer buffer = (ByteBuffer) ioctl.getBytes().duplicate().limit(ioctl.getStructLength());

			AttoHBADriver.write(channel, buffer);

			// flip returns the position to 0. The limit is then widened to the capacity so a
			// response larger than the request structure fits. For example, a 64-byte structure
			// with capacity 512 writes 64 bytes and may read back up to 512.
			buffer.flip().limit(ioctl.getCapacity());

			// The write left the position at its end, so the node is rewound to read the response
			// from the start.
			channel.position(0);

			// The first read may fill up to the full capacity. After it, the limit drops to the
			// structure length, so later reads only complete the fixed structure. If the first
			// read already passed the structure length, lowering the limit moves the position to
			// it and the loop ends.
			while (buffer.hasRemaining())
				if (channel.read(buffer) == -1)
					throw new IOException("Error: Command response underrun");
				else
					// After the first read, only the structure length is awaited
					buffer.limit(ioctl.getStructLength());
		}

		public boolean isAccessible() {
			return !AttoHBADriver.this.isDead();
		}

		String getClassName() {
			return getClass().getName() + "(" + node.getName() + ")";
		}
	}

	protected static class VdaProviderAdapter extends VdaProvider {
		private final AbstractIoctlProvider provider;

		public VdaProviderAdapter(AbstractIoctlProvider provider, VdaProvider.Type type, Logger logger) {
			super(logger, type);
			this.provider = provider;
		}

		protected Object lockImpl(final int initialCapacity) throws IOException {
			return provider.lockImpl(initialCapacity);
		}

		protected void executeImpl(Object lock, final HwVdaIoctl ioctl) throws IOException {
			// The ioctl's array is wrapped, not copied, so the provider's response lands in the
			// VDA ioctl. Status and driver error are always 0 here, and verify is delegated.
			provider.executeImpl(lock, new IoctlProvider.HwIoctl() {
				public int getStructLength() {
					return ioctl.getLength();
				}
				public int getCapacity() {
					return ioctl.getCapacity();
				}
				public ByteBuffer getBytes() {
					return ByteBuffer.wrap(ioctl.array());
				}
				public int getCmdStatus() {
					return 0;
				}
				public int getDriverError() {
					return 0;
				}
				public void verify() throws IOException {
					ioctl.verify();
				}
			});
		}

		protected void unlockImpl(Object lock) {
			provider.unlockImpl(lock);
		}

		protected void processEvent(byte[] event) {
			super.processEvent(event);
		}
	}

	protected static abstract class CommandSPI {
		public int invoke(int vcode) throws DriverException, SysCallException {
			try {
				// Runtime exceptions and a missing native method are both reported as
				// DriverException.
				return Invoke(vcode);
			} catch (RuntimeException rte) {
				throw new DriverException(rte);
			} catch (UnsatisfiedLinkError ule) {
				throw new DriverException("This application does not support the operation", ule);
			}
		}

		protected abstract int Invoke(int vcode) throws DriverException, SysCallException;
	}

	protected static class CommandErrorSPI extends CommandSPI {
		private final String message;

		public CommandErrorSPI(String message) {
			this.message = message;
		}

		protected int Invoke(int vcode) throws DriverException {
			throw new DriverException(message);
		}
	}

	public int rescanBus(int timeout) throws DriverException, SysCallException {
		// The base driver has no bus rescan and always throws.
		throw new DriverException("This application does not support bus rescanning with this driver");
	}

	/**
	 * Returns the version of the native module.
	 * @return A String containing the module version.
	 */
	private static native String GetModuleVersion();

	/**
	 * Returns the build time of the product.
	 * @return A String containing the build time.
	 */
	private static native String GetModuleTime();

	/**
	 * Returns the build date of the product.
	 * @return A String containing the build date.
	 */
	private static native String GetModuleDate();

	private synchronized native long Open(int capacity) throws IOException;
	private native void Close(long lock);
	private native int ExecuteFlashCmd(long lock, byte[] data, int code) throws IOException;
	private native int ExecuteHwCmd(long lock, byte[] data) throws IOException;
}
