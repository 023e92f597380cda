package com.pelravex.hba.ExpressPCIFC929;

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

import java.util.Arrays;
import java.util.List;

/**
 * The ExpressPCI FC 929 series fibre channel adapters.
 *
 */
public class ExpressPCIFC929 extends AttoSerialBusController {
	/** The PCI Vendor ID of the controller chip. */
	public static final int VENDOR_ID = 0x1000;
	
	/** The PCI Device ID. */
	public static final int DEVICE_ID = 0x0622;
	
	/** The second PCI Device ID. */
	public static final int DEVICE_ID2 = 0x0623;
	
	/** The FC 3321 subsystem ID. */
	public static final int FC3321_SUBSYSTEM_ID = 0x0018;

	/** The FC 3341 subsystem ID. */
	public static final int FC3341_SUBSYSTEM_ID = 0x001A;
	
	/** Device identifiers for this class of serial bus. */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(
			"ATTO,ExpressPCIFC929",
			"pci117c," + Integer.toHexString(FC3321_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(FC3341_SUBSYSTEM_ID));

	/**
	 * Statically register this class with {@link AttoSerialBusController}.
	 */
	static {
		int[] ssids = new int[] {
			FC3321_SUBSYSTEM_ID, FC3341_SUBSYSTEM_ID
		};

    	// Registers vendor 0x1000 and device 0x0622 with subsystem IDs 0x0018 and 0x001A.
    	// Registration runs when the class is initialized.
    	AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressPCIFC929.class);
	}
		
	
	/**
	 * Constructor.
	 * 
	 * @param parent the parent device, or null when the monitor links it later.
	 * @param properties the PCI properties for the device.
	 * @param handle the handle of the object on its host.
	 * 
	 */
	protected ExpressPCIFC929(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// CLASS_IDENTIFIERS carries "pci117c,18" and "pci117c,1a", in lowercase hex without
		// leading zeros. Any other subsystem ID gives a null name.
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}
	

	/**
	 * Get the adapter family.
	 * 
	 * @return the adapter family.
	 */
	@Override
	public AttoHBAFamily getAdapterFamily() {
		// EXPRESS_FC2, unlike the 2200, 2300 and 2312 classes, which report EXPRESS_FC. This
		// matches the ExpressFC2 NVRAM created below.
		return AttoHBAFamily.EXPRESS_FC2;
	}

	/**
	 * Creates a new instance of the NVRAM the interface for this type of
	 * adapter.
	 * 
	 * @param spi the SPI bus instance, may be {@code null}.
	 * 
	 * @return the NVRAM interface instance.
	 * 
	 * @throws NvRamException if the NVRAM instance cannot be created.
	 */
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
		// Built on ExpressFC2.CommonNvRam rather than the ExpressFC.CommonNvRam the other FC
		// adapters use.
		return new FC929_NvRam(spi);
	}
	
	/**
	 * Creates a new instance of the FLASH interface appropriate for this
	 * storage controller adapter.
	 * 
	 * @param driver the ATTO HBA driver to use, or {@code null} to use any
	 *               available.
	 *               
	 * @return a newly created FLASH interface.
	 * 
	 * @throws FlashException if a driver cannot be found for the adapter.
	 */
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		// Passes -1 as the third argument, where the other adapters pass 0x040000 or 0x080000.
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}

	/**
	 * Produces the attached adapter name string.
	 * 
	 * @param properties the PCI device properties.
	 * 
	 * @return the adapter name string.
	 */
	private static final String getAdapterName(PciDevice.Properties properties) {
		switch (properties.getSubSystemID()) {
		case FC3321_SUBSYSTEM_ID:
			return "ExpressPCI FC 3321";

		case FC3341_SUBSYSTEM_ID:
			return "ExpressPCI FC 3341";

		default:
			return null;
		}
	}
}
