/*
 * Maps one PCI vendor and device ID, with four sub-system IDs, to this controller class and
 * registers it with the default factory when the class loads. The constructor picks a model name
 * and a compatible-ID list from the sub-system ID before calling the base class, so both helpers
 * are static and read only the properties argument. Multipathing cards get their own identifier
 * list and lose the first entry of the compatible IDs built for flashing; all other models use the
 * shared list.
 */
package com.pelravex.hba.CelerityFC_DE4;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CelerityFC_DE4 extends AttoSerialBusController implements
		PciePropertySupport {
	public static final int VENDOR_ID = 0x15BC;

	public static final int DEVICE_ID = 0x1203;

	// sub-system ids
	public static final int FC42EN_SUBSYSTEM_ID = 0x0028;

	public static final int FC41EN_SUBSYSTEM_ID = 0x0029;

	public static final int EXTRA_SUBSYSTEM_ID = 0x0024;

	public static final int FC41EL_SUBSYSTEM_ID = 0x0031;

	/** multipathing card */
	public static final int FC42ENM_SUBSYSTEM_ID = 0x0038;

	// compatible IDs
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
			"ATTO," + CelerityFC_DE4.class.getSimpleName(), "pci117c,"
					+ Integer.toHexString(FC42EN_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41EN_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC41EL_SUBSYSTEM_ID));

	/**
	 * Integer.toHexString gives lowercase hex without leading zeros, so 0x0038 yields
	 * "pci117c,38"; this list replaces the general one rather than adding to it.
	 */
	private static final List<String> CLASS_IDENTIFIERS_MP = Arrays
			.asList("pci117c," + Integer.toHexString(FC42ENM_SUBSYSTEM_ID));

	static {
		// These four sub-system IDs are the ones registered for this vendor and device pair, and
		// each has a case in getAdapterName.
		int[] scr = { FC41EN_SUBSYSTEM_ID, FC42EN_SUBSYSTEM_ID,
				FC41EL_SUBSYSTEM_ID, FC42ENM_SUBSYSTEM_ID};
		AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, scr, CelerityFC_DE4.class);
	}

	protected CelerityFC_DE4(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, getIdentifierList(properties));
	}

	public PcieProperties getPcieProperties() throws IOException {
		return super.getPcieProperties();
	}

	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.CELERITY_FC;
	}

	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
		return new DE4_NvRam(spi);
	}

	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		// The compatible IDs come from the override below, so multipathing cards are flashed with
		// the shortened list; -1 is passed through unchanged.
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}

	protected List<String> createCompatibleIDs() {
		// The list from the base class is changed in place by the removal below and then returned.
		List<String> r = super.createCompatibleIDs();
		if (isMultipathing(properties))
			r.remove(0); // multipathing cards drop the first compatible ID
		return r;
	}

	private static final String getAdapterName(Properties properties) {
		switch (properties.getSubSystemID()) {
		case FC42EN_SUBSYSTEM_ID:
			return "Celerity FC-42EN";
		case FC41EN_SUBSYSTEM_ID:
			return "Celerity FC-41EN";
		case FC42ENM_SUBSYSTEM_ID:
			return "Celerity FC-42ENM";
		case FC41EL_SUBSYSTEM_ID:
			return "Celerity FC-41EL";
		}
		// Any sub-system ID without a case here, such as 0x0024, yields a null name that is passed
		// to the base constructor.
		return null;
	}

	private static List<String> getIdentifierList(Properties properties) {
		if (isMultipathing(properties)) {
			return CLASS_IDENTIFIERS_MP;
		}
		else
			return CLASS_IDENTIFIERS;
	}

	private static boolean isMultipathing(Properties properties) {
		switch (properties.getSubSystemID()) {
		case FC42ENM_SUBSYSTEM_ID:
			return true;
		}
		return false;
	}
}
