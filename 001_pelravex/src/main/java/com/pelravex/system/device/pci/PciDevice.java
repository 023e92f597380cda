/*
 * Models a PCI-attached device and picks, per device, which PciDevice subclass represents it.
 * Factory.probe is the entry point. It gathers the factories registered for the device's base
 * class plus those registered for all classes, and keeps the highest-scoring Probe. If no factory
 * reaches the class-code score, it falls back to the default probe, which switches on the base
 * class byte. The chosen Probe is started and its object returned. ClassCode splits the 24-bit
 * code into class, subclass and interface bytes, and subclasses replace it to name their device
 * types.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The PciDevice class represents the generic properties of any device with a
 * PCI connection. PCI class specific information can be gained from a specific PCI
 * sub-class if the information is known about that type of PCI manufacturer.
 * The class also including class type information derived from the class code.
 */
public class PciDevice extends Device {

	/**
	 * These are the values a device's properties supply; a getClassCode result of -1 means the
	 * code could not be read, which the factory handles as a special case.
	 */
	public static interface Properties extends SystemObject.Properties, Serializable {

		public int getVendorID();

		public int getDeviceID();

		public int getRevision();

		public int getClassCode();

		public int getSubSystemID();

		public int getSubSystemVendorID();

		public int getBusNumber();

		public int getDeviceNumber();

		public int getFunctionNumber();

		public String getSlot();
	}

	protected static class Factory extends SystemObject.Factory {

		/**
		 * Shared static registry keyed by base class code, with -1 as the key for factories that
		 * want every device; a factory registered twice under one key is kept twice and probed
		 * twice.
		 */
		private static final Map<Integer, Collection<PciDevice.Factory>> PCI_FACTORIES = new HashMap<Integer, Collection<PciDevice.Factory>>();

		/**
		 * Probe tracing turns on when the system property com.pelravex.system.device.pci.verbose
		 * is true.
		 */
		private static final boolean DEBUG = Boolean.getBoolean("com.pelravex.system.device.pci.verbose");

		/**
		 * Registers the factory under key -1, so it is offered every PCI device whatever its
		 * class.
		 */
		public static final void register(PciDevice.Factory factory) {
			register(factory, -1);
		}

		/**
		 * Creates the list for a base class on first use; factories keep their registration order,
		 * and a later probe replaces an earlier one only when compareTo reports it greater.
		 */
		public static final void register(PciDevice.Factory factory, int baseClassCode) {
			Collection<PciDevice.Factory> c = PCI_FACTORIES.get(baseClassCode);
			if (c == null) {
				c = new LinkedList<PciDevice.Factory>();
				PCI_FACTORIES.put(baseClassCode, c);
			}
			c.add(factory);
		}

		@Override
		protected final SystemObject probe(final SystemObject.Properties pciProps, final long handle, final String auxiliaryID, final String identifier) {
			// The cast assumes the caller passes PciDevice.Properties; any other property type
			// fails with ClassCastException.
			final PciDevice.Properties properties = (PciDevice.Properties) pciProps;
			final int classCode = properties.getClassCode();
			if (classCode == -1) {
				System.err.println("Error: The class code is unavailable for the PCI device: \n" + 
				                   "  handle:      0x" + Long.toHexString(handle) + "\n" +
				                   "  auxiliaryID: " + auxiliaryID + "\n" +
				                   "  identifier:  " + identifier);
				// An unreadable class code is built as 0xffffff, whose base class 0xff marks the
				// device as an undefined class, and no registered factory is consulted.
				return new PciDevice(properties, new ClassCode(0xffffff), handle, auxiliaryID, identifier);
			}
			// Shifting out the subclass and interface bytes leaves the base class; for example
			// 0x020000 gives 0x02.
			final int baseCode = classCode >> 16;
			final Collection<PciDevice.Factory> c = merge(PCI_FACTORIES.get(baseCode), PCI_FACTORIES.get(-1));
			// With no usable factories the default probe decides alone, and its result is started
			// even when its score is below the class-code score.
			if (c == null) {
				final Factory.Probe probe = probe(properties, handle, auxiliaryID, identifier);
				probe.start();
				return probe.getSystemObject();
			}
			// Starting from the empty probe, whose score is Integer.MIN_VALUE, gives every real
			// probe a baseline to beat.
			PciDevice.Factory.Probe highest = PciDevice.Factory.Probe.PROBE_EMPTY;
			PciDevice.Factory.Probe p1 = null;
			for (final PciDevice.Factory f : c) {
				try {
					// This calls the overridable probe that takes PciDevice.Properties, so each
					// registered factory scores the device through its own override; a null result
					// is passed over.
					p1 = f.probe(properties, handle, auxiliaryID, identifier);
					if (p1 != null && p1.compareTo(highest) > 0) {
						if (DEBUG) {
							probeMessage(p1, highest, true);
						}
						highest = p1;
					} else {
						if (DEBUG) {
							probeMessage(highest, p1, false);
						}
					}
				} catch (final Throwable th) {
					// A throwing factory is reported and skipped, so the remaining factories still
					// get their turn.
					th.printStackTrace();
				}
			}
			// A winner scoring below 10000 is replaced by the default probe: a probe scored 700
			// (the value of MATCH_VENDOR_ID plus MATCH_DEVICE_ID) loses, while one scored exactly
			// 10000 is kept.
			if (highest.getScore() < PciDevice.Factory.Probe.DEFAULT) {
				highest = probe(properties, handle, auxiliaryID, identifier);
			}
			// Only the chosen probe is started; losing probes are dropped without start being
			// called.
			highest.start();
			return highest.getSystemObject();
		}

		/**
		 * The default probe method of the PCI factory. This method will
		 * populate the universal values of the PCI device.
		 * 
		 * @param pciProps The current set of properties of the PciDevice.
		 * @param handle The handle of the representation of the PciDevice.
		 * @param auxiliaryID The value of the auxiliary ID of the PciDevice.
		 * @param identifier The identifer of the PciDevice.
		 * @return The instantiation of the Factory.Probe object.
		 */
		protected PciDevice.Factory.Probe probe(final PciDevice.Properties pciProps, final long handle, final String auxiliaryID, final String identifier) {
			// Builds the default candidate and its score; a registered factory may override this
			// method to offer its own.
			final int cc = pciProps.getClassCode();
			PciDevice device = null;
			// Known base classes get the class-code score of 10000, so the default pick is kept
			// over any factory scoring less.
			int score = Factory.Probe.DEFAULT;
			// For example cc 0x030000 selects PciDisplayController and 0x0c0330 selects
			// PciSerialBusController.
			switch (cc >> 16) {
			case 0x00:
				device = new PciPreStandardDevice(pciProps, new ClassCode(cc), handle, auxiliaryID, identifier);
				break;
			case 0x01:
				device = new PciMassStorageController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x02:
				device = new PciNetworkController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x03:
				device = new PciDisplayController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x04:
				device = new PciMultimediaDevice(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x05:
				device = new PciMemoryController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x06:
				device = new PciBridgeDevice(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x07:
				device = new PciSimpleComController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x08:
				device = new PciSystemPeripheralDevice(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x09:
				device = new PciInputDevice(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x0a:
				device = new PciDockingStation(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x0b:
				device = new PciProcessorDevice(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x0c:
				device = new PciSerialBusController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x0d:
				device = new PciWirelessController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x0e:
				device = new PciIntelligentIOController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x0f:
				device = new PciSatelliteComController(pciProps, handle, auxiliaryID, identifier);
			    break;
			case 0x10:
				device = new PciCryptoController(pciProps, handle, auxiliaryID, identifier);
				break;
			case 0x11:
				device = new PciSignalProcessingController(pciProps, handle, auxiliaryID, identifier);
			    break;
			case 0xff:
				device = new PciUndefinedClass(pciProps, new ClassCode(cc), handle, auxiliaryID, identifier);
				break;
			default:
				// A base class not listed, such as 0x12, falls back to a plain PciDevice with
				// score 0, below every known-class result.
				score = 0;
				device = new PciDevice(pciProps, new ClassCode(cc), handle, auxiliaryID, identifier);
				break;
			}
			return new PciDevice.Factory.Probe(device, score);
		}

		/**
		 * The default PciDevice.Factory.Probe class implementation..
		 */
		protected static class Probe extends SystemObject.Factory.Probe {

			/**
			 * These are score weights for what a probe matched; the top-level probe compares
			 * scores to pick one device object.
			 */
			public static final int MATCH_CLASS_CODE = 10000;
			public static final int MATCH_SUBSYS_VID = 5000;
			public static final int MATCH_SUBSYS_ID  = 2000;
			public static final int MATCH_VENDOR_ID  = 500;
			public static final int MATCH_DEVICE_ID  = 200;
			public static final int MATCH_REVISION   = 100;

			/**
			 * The class-code weight is the bar the top-level probe uses: a best probe below it is
			 * replaced by the default one.
			 */
			static final int DEFAULT = MATCH_CLASS_CODE;

			static final PciDevice.Factory.Probe PROBE_EMPTY = new PciDevice.Factory.Probe(null, Integer.MIN_VALUE);

			public Probe(PciDevice device, int score) {
				super(device, score);
			}
		}
	}

	/**
	 * Splits a 24-bit class code into bytes; for 0x010601, clazz is 0x01, subClass 0x06 and iface
	 * 0x01. Bits above 24 stay in cc but are masked out of the three fields.
	 */
	public static class ClassCode implements Serializable {

		protected final int cc, clazz, subClass, iface;

		protected ClassCode(int cc) {
			this.cc = cc;
			this.clazz = (cc & 0xff0000) >> 16;
			this.subClass = (cc & 0xff00) >> 8;
			this.iface = cc & 0xff;
		}

		public final int getCode() {
			return cc;
		}

		public String getClassDefinition() {
			switch (clazz) {
			case 0x00:
				return "Pre-standard PCI device";
			case 0xff:
				return "Undefined class of PCI device";
			default:
				return "Reserved class of PCI device";
			}
		}

		public String getDeviceType() {
			switch (clazz) {
			case 0x00:
				switch (subClass) {
				case 0x00:
					return "Pre-standard, non-VGA compatible PCI device";
				case 0x01:
					return "Pre-standard, VGA compatible PCI device";
				default:
					return "Unknown, Pre-standard PCI device";
				}
			case 0xff:
				return "Undefined type of PCI device";
			default:
				return "Unknown PCI device (Class Code: 0x" + Integer.toHexString(cc) + ")";
			}
		}

		/**
		 * Compares only the top byte, so 0x010601 and 0x018000 have equal base classes.
		 */
		public final boolean baseClassIsEqual(ClassCode c) {
			return (cc & 0xff0000) == (c.cc & 0xff0000);
		}

		/**
		 * Compares base class and subclass together, ignoring the interface byte.
		 */
		public final boolean subClassIsEqual(ClassCode c) {
			return (cc & 0xffff00) == (c.cc & 0xffff00);
		}

		/**
		 * Only bits set in mask are compared; mask 0xff0000 gives the same test as
		 * baseClassIsEqual.
		 */
		public final boolean matches(int code, int mask) {
			return (cc & mask) == (code & mask);
		}

		/**
		 * Equality and hash use the whole code, so nested subclass ClassCodes with the same code
		 * equal each other whatever their type.
		 */
		@Override
		public final boolean equals(Object o) {
			if (o instanceof ClassCode) {
				return ((ClassCode) o).cc == cc;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return cc;
		}
	}

	/**
	 * Vendor IDs used as case labels in getVendorName; the trailing numbers are their decimal
	 * forms.
	 */
	public static final int ATTO_VID  = 0x117c; // 4476
	public static final int INTEL_VID = 0x8086; // 32902
	public static final int QLOGIC_VID = 0x1077; // 4215
	public static final int HP_VID = 0x103c; // 4156
	public static final int PMC_VID = 0x11f8; // 4600
	public static final int AGILENT_VID = 0x15bc; // 5564
	public static final int LSI_VID = 0x1000; // 0x1000 4096

	private static final String INTERFACE_TYPE = "PCI";

	static {
		// Runs when PciDevice is initialized and installs Factory as the base-class factory for
		// PciDevice objects.
		SystemObject.registerBaseClassFactory(PciDevice.class, new Factory());
	}

	public final PciDevice.Properties properties;

	final ClassCode classCode;
	private final String location;

	PciDevice(PciDevice.Properties properties, ClassCode classCode, long handle, String auxiliaryID, String identifier) {
		// The identifier joins vendor and device ID in lowercase hex, so vendor 0x8086 with device
		// 0x100e gives "pci8086,100e".
		super(properties, handle, "pci" + Integer.toHexString(properties.getVendorID()) + "," +
				Integer.toHexString(properties.getDeviceID()), auxiliaryID, identifier);
		this.classCode = classCode;
		// getBaseClassCode is overridable, so subclasses return their fixed class here and a
		// mismatched code throws; for a plain PciDevice it returns the decoded class, so the check
		// passes.
		if (classCode.clazz != getBaseClassCode()) {
			throw new IllegalStateException(getClass().getName() + " instantiation attempt " +
					"for the wrong class code type (" + classCode.clazz + ").");
		}
		this.properties = properties;
		// The location text is built once, for example "Bus 0 Device 31 Function 2".
		location = "Bus " + properties.getBusNumber() +
				" Device " + properties.getDeviceNumber() +
				" Function " + properties.getFunctionNumber();
	}

	// @formatter:off
	@Override
	public String getVendorName() {
		int id = properties.getSubSystemVendorID();
		// The subsystem vendor ID wins when present; -1 or 0 counts as absent, and the chip vendor
		// ID is used instead.
		if(id == -1 || id == 0) {
			id = properties.getVendorID();
		}
		switch (id) {
		case 0x0e11:
			return "Compaq Computer Corp.";
		case LSI_VID:
			return "LSI Logic";
		case 0x1002:
			return "ATI Technology, Inc.";
		case 0x1011:
			return "Digital Equipment Corp.";
		case 0x1013:
			return "Cirrus Logic";
		case 0x1014:
			return "IBM Corp.";
		case 0x101e:
			return "American Megatrends Inc.";
		case 0x1022:
			return "Advanced Micro Devices";
		case 0x1028:
			return "Dell Computer Corporation";
		case 0x1032:
			return "Compaq";
		case HP_VID:
			return "Hewlett-Packard";
		case 0x1043:
			return "Asustek Computer Inc.";
		case 0x104C:
			return "Texas Instruments";
		case 0x104D:
			return "Sony Corporation";
		case 0x1057:
			return "Motorola";
		case 0x105a:
			return "Promise Technology";
		case 0x1069:
			return "IBM Corporation";
		case 0x106b:
			return "Apple Computer, Inc.";
		case QLOGIC_VID:
			return "QLogic Corp.";
		case 0x10de:
			return "NVIDIA Corporation";
		case 0x10df:
			return "Emulex Corporation";
		case 0x10fd:
			return "Soyo Technology Corp. Ltd.";
		case 0x1102:
			return "Creative Labs";
		case 0x1106:
			return "VIA Technologies Inc";
		case 0x113a:
			return "FWB Inc.";
		case 0x114f:
			return "Digi International";
		case 0x1166:
			return "Reliance Computer Corp.";
		case ATTO_VID:
			return "ATTO Technology, Inc.";
		case 0x1186:
			return "D-Link System Inc.";
		case 0x11af:
			return "Avid Technology, Inc.";
		case 0x11b7:
			return "Motorola";
		case 0x11f1:
			return "Symbios Logic Inc.";
		case 0x1242:
			return "JNI Corporation";
		case 0x12d2:
			return "NVidia / SGS Thomson";
		case 0x1462:
			return "MicroStar International Co Ltd.";
		case 0x147b:
			return "Abit Computer Corp.";
		case AGILENT_VID:
			return "Agilent Technologies";
		case INTEL_VID:
			return "Intel Corporation";
		case 0x9004:
		case 0x9005:
			return "Adaptec";
		case 0xa304:
			return "Sony";
		case 0xc0de:
			return "Motorola";
		case 0xec80:
			return "Belkin Components";
		default:
			// Unlisted IDs are shown in hex, for example "Unknown (VendorID: 0xabcd)".
			return "Unknown (VendorID: 0x" + Integer.toHexString(id) + ")";
		}
	}
	// @formatter:on

	@Override
	public final String getRevision() {
		return "0x" + Integer.toHexString(properties.getRevision());
	}

	@Override
	public String getDeviceType() {
		// Delegates to the class code object, so the type text comes from whichever ClassCode
		// override the subclass installed.
		return getClassCode().getDeviceType();
	}

	@Override
	public final String getInterfaceType() {
		return INTERFACE_TYPE;
	}

	public final ClassCode getClassCode() {
		return classCode;
	}

	@Override
	public final String getLocation() {
		return location;
	}

	@Override
	public String toString() {
		return super.toString() + " " +
				"{PCI device= device ID: 0x" + Integer.toHexString(properties.getDeviceID()) +
						", vendor ID: 0x" + Integer.toHexString(properties.getVendorID()) +
						", subsystem ID: 0x" + Integer.toHexString(properties.getSubSystemID()) +
						", subsystem vendor ID: 0x" + Integer.toHexString(properties.getSubSystemVendorID()) +
						", revision: 0x" + Integer.toHexString(properties.getRevision()) +
						", class code: 0x" + Integer.toHexString(properties.getClassCode()) +
						", bus number: " + properties.getBusNumber() +
						", device number: " + properties.getDeviceNumber() +
						", function number: " + properties.getFunctionNumber() + "}";
	}
	
	/**
	 * The default returns the decoded class of this instance's own code. The subclasses here
	 * override it with constants that need no instance fields, because the constructor calls it
	 * before their fields are set.
	 */
	int getBaseClassCode() {
		return classCode.clazz;
	}
}
