/*
 * Drives an ATTO Fibre Channel adapter by choosing, in the constructor, the service-provider
 * objects that NVRAM and flash access go through. The choice depends on the controlled device
 * type, the OS and whether sysfs is used, with error providers carrying a message as the fallback.
 * createNvRam and createFlash hand those providers to NVRAM and flash objects, and
 * createDomainAddresses reads the port and node names from that NVRAM. The nested provider classes
 * forward to this instance's native methods, and CommonNvRam supplies fixed option lists and
 * ranges. Factory scores driver properties to pick CelerityFC or CelerityFcMp.
 */
package com.pelravex.hba;

import com.pelravex.hba.flash.AbstractFlash;
import com.pelravex.hba.flash.FlashData;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciSerialBusController;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 *  This class represents the driver of an ATTO Celerity Fibre Channel host adapter
 */
public class CelerityFC extends AttoHBADriver {

	/**
	 * Typed view of the superclass device, or null when that device is not an
	 * AttoSerialBusController; createNvRam relies on this null to refuse NVRAM access.
	 */
	final AttoSerialBusController controlledDevice;
	
	/**
	 * Both providers are assigned on every constructor path, either to an error provider holding a
	 * message or to the result of replaceSPI.
	 */
	private final com.pelravex.hba.nvram.NvRam.SPI nvramSPI;
	private final com.pelravex.hba.flash.AbstractFlash.SPI flashSPI;

	protected CelerityFC(DeviceDriver.Properties properties, long handle, String auxiliaryID, String identifier) {
		
		super(properties, handle, auxiliaryID, identifier);
		
		// A non-ATTO device gets error providers for both NVRAM and flash, each with the same
		// message, and a null controlledDevice.
		if (super.controlledDevice instanceof AttoSerialBusController) {
			controlledDevice = (AttoSerialBusController)super.controlledDevice;
			
			// Only Windows, Mac OS X and Linux get working providers; any other OS gets error
			// providers that name it.
			if (OS.isWindows() || OS.isMacOSX() || OS.isLinux()) {
				if (USING_SYSFS) {
					// With sysfs in use but no sysfs location, both providers report that the
					// driver cannot be reached instead of being built over a null path.
					if (sysfs == null) {
						flashSPI = new FlashErrorSPI("Unable to communicate with the driver");
						nvramSPI = new NvRamErrorSPI("Unable to communicate with the driver");
					}
					else {
						flashSPI = replaceSPI(new Flash_Sysfs_SPI(sysfs));
						nvramSPI = replaceSPI(new Nvram_Sysfs_SPI(sysfs));
					}
				}
				else {
					// Without sysfs, the providers call straight into the synchronized native
					// methods of this driver.
					flashSPI = replaceSPI(new Flash_SPI());
					nvramSPI = replaceSPI(new NvRam_SPI());
				}
			}
			else {
				flashSPI = new FlashErrorSPI("This functionality is not supported on " + OS.getName());
				nvramSPI = new NvRamErrorSPI("This functionality is not supported on " + OS.getName());
			}
		}
		else {
			controlledDevice = null;
			nvramSPI = new NvRamErrorSPI("The adapter does not appear to be an ATTO device");
			flashSPI = new FlashErrorSPI("The adapter does not appear to be an ATTO device");
		}
	}
	
	/**
	 * Hands the NVRAM provider chosen in the constructor to the controlled device, which builds
	 * the NvRam; with no ATTO device it throws NvRamNotSupportedException instead.
	 */
	protected NvRam createNvRam() throws NvRamException {
		if (controlledDevice != null) {
			return controlledDevice.createNvRam(nvramSPI);
		}
		throw new NvRamNotSupportedException("The adapter does not appear to be an ATTO device");
	}
	
	/**
	 * Every flash object shares the single flashSPI chosen in the constructor, keyed only by id.
	 */
	protected com.pelravex.system.device.Flash createFlash(String id, int length) throws com.pelravex.system.device.FlashException {
		return new com.pelravex.hba.flash.FmapiFlash(flashSPI, id);
	}
	
	/**
	 * The cast assumes getNvRam yields a FibreNvRam. Port and node names are added only when the
	 * NVRAM reports support, so the list can hold zero, one or both. Any NvRamException surfaces
	 * as an IOException with the original as its cause.
	 */
	AddressList createDomainAddresses() throws IOException {
		
		try {
			com.pelravex.hba.nvram.FibreNvRam nvram = (com.pelravex.hba.nvram.FibreNvRam)getNvRam();
			EnumMap<AddressType, Object> addrs = new EnumMap<AddressType, Object>(AddressType.class);
			
			if (nvram.supportsPortName()) {
				addrs.put(AddressType.PORT_NAME, nvram.getPortName());
			}
			if (nvram.supportsNodeName()) {
				addrs.put(AddressType.NODE_NAME, nvram.getNodeName());
			}

			return new AddressList(addrs);
		}
		catch (NvRamException ne) {
			IOException ioe = new IOException("The WWNs cannot be accessed");
			ioe.initCause(ne);
			throw ioe;
		}
	}
	
	/**
	 * Open returns a handle that Close and ExecuteMpCmd take back; MpIoctlProvider treats a handle
	 * of 0 as failure.
	 */
	private synchronized native long Open(int hwVer) throws IOException;
	private native void Close(long lock);
	private native int ExecuteMpCmd(long lock, byte[] mpCmd) throws IOException;

	/**
	 * Synchronized native methods lock on this driver instance, so flash and NVRAM transfers
	 * through one driver run one at a time.
	 */
	private synchronized native boolean ReadFlash(byte[] flashImage) throws IOException;
	private synchronized native boolean WriteFlash(byte[] flashImage) throws IOException;
	
	private synchronized native int ReadNvRam(byte[] nvramData) throws IOException;
	private synchronized native boolean WriteNvRam(byte[] nvramData) throws IOException;
	private synchronized native boolean DefaultNvRam(byte[] nvramData) throws IOException;
	
	///////////////////////////////////////
	///// Nested Classes
	
	protected class NvRam_SPI extends NvRam.SPI {

		/**
		 * Links the provider back to the enclosing driver, whose native NVRAM methods the other
		 * overrides call.
		 */
		@Override
		public final DeviceDriver getDriver() {
			return CelerityFC.this;
		}
		@Override
		protected int ReadNvRam(byte[] nvramData) throws IOException {
			return CelerityFC.this.ReadNvRam(nvramData);
		}
		@Override
		protected boolean WriteNvRam(byte[] nvramData) throws IOException {
			return CelerityFC.this.WriteNvRam(nvramData);
		}
		@Override
		protected boolean DefaultNvRam(byte[] nvramData) throws IOException {
			return CelerityFC.this.DefaultNvRam(nvramData);
		}
	}
	
	/**
	 * Reports itself accessible only while the driver is not dead, and passes the raw byte array
	 * held by FlashData to the native read and write.
	 */
	protected class Flash_SPI extends AbstractFlash.SPI {

		@Override
		public final DeviceDriver getDriver() {
			return CelerityFC.this;
		}
		@Override
		protected boolean isAccessible() {
			return !CelerityFC.this.isDead();
		}
		@Override
		protected boolean ReadFlash(FlashData flash) throws IOException {
			return CelerityFC.this.ReadFlash(flash.getFlash());
		}
		@Override
		protected boolean WriteFlash(FlashData flash) throws IOException {
			return CelerityFC.this.WriteFlash(flash.getFlash());
		}
		/**
		 * On Mac OS X it reads the raw "rom-revision" property and decodes a byte array with the
		 * platform default charset, trimming it; any other value type yields null. Elsewhere it
		 * throws InternalError, so callers on those platforms must take the version from the BIOS
		 * instead.
		 */
		protected String GetVersion() {
			if (OS.isMacOSX()) {
				 Map m = controlledDevice.properties.getRawProperties();
				 Object o = m.get("rom-revision");
				 return (o instanceof byte[]) ? new String((byte[])(byte[])o).trim() : null;
			}
			throw new InternalError("This platform uses the BIOS version");
		}
	}
	
	/**
	 * Boxes the native handle from Open as a Long in lockImpl, and unlockImpl and executeImpl
	 * unbox it, so only lock objects produced by lockImpl may be passed back.
	 */
	class MpIoctlProvider extends AbstractIoctlProvider {

		protected Object lockImpl(int hwVer) throws IOException {
			long lock = Open(hwVer);
			// A zero handle means the native open failed, so no lock object is created.
			if (lock == 0) {
				throw new IOException("The device driver could not be opened");
			}
			return new Long(lock);
		}
		
		protected void unlockImpl(Object lock) {
			Close(((Long)lock).longValue());
		}
		
		/**
		 * Sends the whole backing array of the command's ByteBuffer, whatever its position or
		 * limit; a buffer with no accessible array makes array() throw.
		 */
		protected void executeImpl(Object lock, HwIoctl cmd) throws IOException {
			executeImpl(((Long)lock).longValue(), cmd.getBytes().array());
		}

		public boolean isAccessible() {
			return !CelerityFC.this.isDead();
		}
		
		void executeImpl(long lock, byte[] mpCmd) throws IOException {
			CelerityFC.this.ExecuteMpCmd(lock, mpCmd);
		}
	}
	
	/** A general NVRAM implementation that can be used for a few drivers.
	 * The sub-class needs to supply the constructor
	 */
	public abstract static class CommonNvRam extends FibreNvRam {

		/**
		 * These option arrays are static and returned by the getters as-is, so every instance
		 * shares the same array objects.
		 */
		private static final Bios[] BIOS_SUPPORT = { Bios.DISABLED, Bios.ENABLED, Bios.SCAN_ONLY };
		private static final ConnectionMode[] CONNECTION_SUPPORT = { ConnectionMode.ARBITRATED_LOOP, ConnectionMode.POINT_TO_POINT, 
																							  ConnectionMode.ARBITRATED_LOOP_PREFERRED, ConnectionMode.POINT_TO_POINT_PREFERRED };
		private static final DataRate[] DATA_RATE_SUPPORT = { DataRate.ONE_GIG, DataRate.TWO_GIG, DataRate.AUTO };
		private static final DeviceDiscovery[] DEV_DISCOVERY_SUPPORT = { DeviceDiscovery.NODE_WWN, DeviceDiscovery.PORT_WWN };
		private static final Number[] FRAME_SIZE_SUPPORT = { FrameSize._512, FrameSize._1024, FrameSize._2048 };
		private static final InterruptCoalesce[] INT_COALESCE_SUPPORT = { InterruptCoalesce.NONE, InterruptCoalesce.MIN, InterruptCoalesce.MID, InterruptCoalesce.MAX };
		private static final PciMemoryWrite[] PCI_MEM_WRITE_SUPPORT = { PciMemoryWrite.DEFAULT, PciMemoryWrite.DISABLED };

		protected CommonNvRam(NvRam.SPI spi) throws NvRamException {
			super(spi);
		}
		
		public boolean supportsBios() { return true; }
		public boolean supportsConnectionMode() { return true; }
		public boolean supportsDataRate() { return true; }
		public boolean supportsDeviceDiscovery() { return true; }
		public boolean supportsExecutionThrottle() { return true; }
		public boolean supportsHardAddress() { return true; }
		public boolean supportsInterruptCoalesce() { return true; }
		public boolean supportsMaxFrameSize() { return true; }
		public boolean supportsMaxLunsPerTarg() {
			// The check is on the raw value of os: only 35 or 36 enable the per-target LUN limit.
			int ver = os.getValue();
			return (ver == 35) || (ver == 36);
		}
		public boolean supportsNodeName() { return true; }
		/**
		 * PCI latency timer and memory-write settings are offered only on Windows and Linux,
		 * judged by the NVRAM's os value.
		 */
		public boolean supportsPciLatencyTimer() {
			return os.isWindows() || os.isLinux();
		}
		public boolean supportsPciMemoryWrite() {
			return os.isWindows() || os.isLinux();
		}
		public boolean supportsPortDownRetryCount() { return true; }
		public boolean supportsPortDownTimeout() { return true; }
		public boolean supportsPortName() { return true; }
		public boolean supportsSpinupDelay() { return true; }
		
		/**
		 * Fixed bounds for each numeric setting; for example, the execution throttle spans 1 to
		 * 255 and the hard address spans 0 to 125.
		 */
		public int getExecThrottleMin() { return 1; }
		public int getExecThrottleMax() { return 255; }
		public int getHardAddressMin() { return 0; }
		public int getHardAddressMax() { return 125; }
		public int getLoopRetryMin() { return 0; }
		public int getLoopRetryMax() { return 255; }
		public int getMaxLunsPerTargMin() { return 1; }
		public int getMaxLunsPerTargMax() { return 255; }
		public int getPciLatencyTimerMin() { return 8; }
		public int getPciLatencyTimerMax() { return 248; }
		public int getPortDownRetryMin() { return 0; }
		public int getPortDownRetryMax() { return 255; }
		public int getPortDownTimeoutMin() { return 0; }
		public int getPortDownTimeoutMax() { return 255; }
		public int getSpinupDelayMin() { return 0; }
		public int getSpinupDelayMax() { return 255; }

		public Bios[] getBiosOptions() { return BIOS_SUPPORT; }
		public ConnectionMode[] getConnectionModeOptions() { return CONNECTION_SUPPORT; }
		public DataRate[] getDataRateOptions() { return DATA_RATE_SUPPORT; }
		public DeviceDiscovery[] getDeviceDiscoveryOptions() { return DEV_DISCOVERY_SUPPORT; }
		public InterruptCoalesce[] getInterruptCoalesceOptions() { return INT_COALESCE_SUPPORT; }
		public Number[] getMaxFrameSizeOptions() { return FRAME_SIZE_SUPPORT; }
		public PciMemoryWrite[] getPciMemoryWriteOptions() { return PCI_MEM_WRITE_SUPPORT; }

		protected void processData() {
			super.processData();

			// A stored exec throttle of 0 is replaced with 32
			if (execThrottle.intValue() == 0) {
				execThrottle = 32;
			}
		}
	}
	
	/** Factory used for creating {@link CelerityFC} devices
	 */
	final static class Factory extends com.pelravex.system.device.DeviceDriver.Factory {

		/**
		 * Single shared factory, handed out by getInstance.
		 */
		private final static Factory INSTANCE = new Factory();

		public static Factory getInstance() {
			return INSTANCE;
		}

		protected Factory() { }

		/**
		 * Returns null unless the controlled device is a PciSerialBusController, the OS is known
		 * and the name matches. The score starts at 4000, adds 1000 for a name match and 2300 for
		 * an ATTO vendor. For example, Linux "celerity8fcmp" with vendor "ATTO Technology, Inc."
		 * scores 4000+1000+2300 = 7300 and yields CelerityFcMp, while a null vendor gives 5000.
		 */
		protected Probe probe(DeviceDriver.Properties driverProps, long handle, String auxiliaryID, String identifier) {
			
			String name = driverProps.getName();
			int score = 0;
			
			if (driverProps.getControlledDevice() instanceof PciSerialBusController) {
				
				score += 4000;
				
				final CelerityFC driver;
				if (AttoHBADriver.OS.isMacOSX()) {
					// Mac OS X matches on the bundle identifier property rather than the driver
					// name, and every match creates the multipath CelerityFcMp.
					Object id = driverProps.getRawProperties().get("CFBundleIdentifier");
					if ("com.ATTO.driver.ATTOCelerityFC".equals(id)
							|| "com.ATTO.driver.ATTOCelerityFC2".equals(id)
							|| "com.ATTO.driver.ATTOCelerityFC8".equals(id)) {
						score += 1000;
						driver = new CelerityFcMp(driverProps, handle, auxiliaryID, identifier);
					}
					else {
						return null;
					}
				}
				else if (AttoHBADriver.OS.isWindows()) {
					// Windows names are compared ignoring case, and each match creates a plain
					// CelerityFC.
					if ("ClrtyFC".equalsIgnoreCase(name)
							|| "EpciFc3".equalsIgnoreCase(name)
							|| "ClrtyFCa".equalsIgnoreCase(name)
							|| "ClrtyFC2".equalsIgnoreCase(name)
							|| "Clrty8FC".equalsIgnoreCase(name)) {
						score += 1000;
						driver = new CelerityFC(driverProps, handle, auxiliaryID, identifier);
					}
					else {
						return null;
					}
				}
				else if (AttoHBADriver.OS.isLinux()) {
					// On Linux only "celerity8fcmp" selects the multipath driver; the other listed
					// names give a plain CelerityFC.
					if ("celerityfc".equalsIgnoreCase(name)
							|| "attofc".equalsIgnoreCase(name)
							|| "celerityfc2".equalsIgnoreCase(name)
							|| "celerity8fc".equalsIgnoreCase(name)) {
						score += 1000;
						driver = new CelerityFC(driverProps, handle, auxiliaryID, identifier);
					}
					else if ("celerity8fcmp".equalsIgnoreCase(name)) {
						score += 1000;
						driver = new CelerityFcMp(driverProps, handle, auxiliaryID, identifier);
					}
					else {
						return null;
					}
				}
				else {
					return null; // Not a known OS
				}
				
				// Check the vendor name, if specified
				String vendor = driverProps.getVendorName();
				// A substring match, so any vendor string containing "ATTO Technology" earns the
				// bonus, and a null vendor adds nothing.
				if (vendor != null && vendor.indexOf("ATTO Technology") != -1) {
					score += 2300;
				}
				
				return new Probe(driver, score);
			}
			else {
				return null;
			}
		}

	}

}
