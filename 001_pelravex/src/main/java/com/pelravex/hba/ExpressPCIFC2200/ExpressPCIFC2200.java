package com.pelravex.hba.ExpressPCIFC2200;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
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
 * The Express PCI FC 2200 series fibre channel adapters.
 *
 */
public class ExpressPCIFC2200 extends AttoMassStorageController {
	/** The PCI Vendor ID of the controller chip. */
	public static final int VENDOR_ID = 0x1077;
	
	/** The device ID of the FC2200; PCI Device ID. */
	public static final int DEVICE_ID = 0x2200;

	/** The ExpressPCI FCSW subsystem ID. */
	public static final int FCSW_SUBSYSTEM_ID = 0x000A;
	
	/** The ExpressPCI FC CPCI subsystem ID. */
	public static final int FCCPCI_SUBSYSTEM_ID = 0x000B;
	
	/** The ExpressPCI FC 2600 subsystem ID. */
	public static final int FC2600_SUBSYSTEM_ID = 0x000F;
	
	/** Device identifiers for this class of storage controllers. */
	private static final List<String> CLASS_IDENTIFIERS =
		Arrays.asList("ATTO,ExpressPCIFC2200",
		              "pci117c," + Integer.toHexString(FCSW_SUBSYSTEM_ID),
		              "pci117c," + Integer.toHexString(FCCPCI_SUBSYSTEM_ID),
		              "pci117c," + Integer.toHexString(FC2600_SUBSYSTEM_ID));
		
	
	/**
	 * Constructor.
	 * 
	 * @param parent the parent device, or null when the monitor links it later.
	 * @param properties the PCI properties for the device.
	 * @param handle the handle of the object on its host.
	 * 
	 */
	protected ExpressPCIFC2200(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// Integer.toHexString in CLASS_IDENTIFIERS gives lowercase hex with no leading zeros, so
		// 0x000A yields "pci117c,a". The adapter name is null for any subsystem ID other than the
		// three listed.
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}
	
	/**
	 * Get the adapter family.
	 * 
	 * @return the adapter family.
	 */
	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.EXPRESS_FC;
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
		return new FC2200_NvRam(spi);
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
		// This adapter passes 0x040000 as the third argument, half the 0x080000 the FC 2300 class
		// passes.
		return super.createFlash(driver, createCompatibleIDs(), 0x040000);
	}
	
	/**
	 * Produces the attached adapter name string.
	 * 
	 * @param properties the PCI device properties.
	 * 
	 * @return the adapter name string.
	 */
	private static final String getAdapterName(PciDevice.Properties properties) {
		// Only the subsystem ID is checked here, not the subsystem vendor. A card accepted by its
		// "name" property still gets a name when its ID matches one of these.
		switch (properties.getSubSystemID()) {
		case FCSW_SUBSYSTEM_ID:
			return "ExpressPCI FCSW";
			
		case FCCPCI_SUBSYSTEM_ID:
			return "ExpressPCI FC CPCI";
			
		case FC2600_SUBSYSTEM_ID:
			return "ExpressPCI FC 2600";
					
		default:
			return null;
		}
	}

	
	/**
	 * ExpressPCIFC2200 PCI device factory.
	 */
	private static final class Factory extends AttoMassStorageController.Factory {
		static {
			// PCI base class 0x01: mass storage controller.
			register(new Factory(), 1);
		}
		
		/**
		 * Probes the PCI properties to determine whether this driver
		 * can drive the device.
		 * 
		 * @param parent the parent device, or null when the monitor links it later.
		 * @param pciProps the PCI properties for the device.
		 * @param handle the handle of the object on its host.
		 * 
		 * @return the probe result, or {@code null} if the device
		 *         is not supported.
		 */
		@Override
		protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
	        // The class code holds the base class, subclass and interface bytes. Shifting by 16
	        // keeps the base class, e.g. 0x018000 >> 16 == 1, a mass storage controller.
	        if (((pciProps.getClassCode() >> 16) == 1) &&
	        	(pciProps.getVendorID() == VENDOR_ID) &&
	        	(pciProps.getDeviceID() == DEVICE_ID)) {
	        	// This is an ExpressPCIFC2200
	        	
	        	int score = 10700;
		
	        	// 0x117C is ATTO's subsystem vendor ID.
		        if (pciProps.getSubSystemVendorID() == 0x117C) {
		        	// ATTO's properties are well-known.
		        	
		        	score += 5000;
		        	
					// Final scores are 17700 for ATTO with a listed subsystem ID and 15700 for
					// ATTO with any other ID. Another vendor whose "name" matches scores 10700.
					switch (pciProps.getSubSystemID()) {
					case FCSW_SUBSYSTEM_ID:
					case FCCPCI_SUBSYSTEM_ID:
					case FC2600_SUBSYSTEM_ID:
						// Most likely, although ATTO.
						score += 2000;
						break;
				
					default:
						// Probably, although ATTO.
						break;
					}
				} else {
					// We'll have to look at the raw PCI properties.
					
					Object name = pciProps.getRawProperties().get("name");
					// Starts empty, so a missing "name", or one of another type, fails the check
					// below and the device is rejected.
					String of_name = "";
					
					if (name instanceof byte[]) {
						// Decoded with the platform default charset. trim strips trailing NUL
						// bytes and whitespace. String values are not trimmed and must match
						// exactly.
						of_name = new String((byte[])name).trim();
					} else if (name instanceof String) {
						of_name = (String)name;
					}
					
					// Exact, case-sensitive match.
					if (!of_name.equals("ATTO,ExpressPCIFC2200"))
						return null;
				}
				
				// This is a ExpressPCIFC2200.
				
				PciDevice p = new ExpressPCIFC2200(parent, handle, pciProps);
	            return new Probe(p, score);
	        }

	        // Returned when the base class, vendor ID or device ID does not match.
	        return null;
	    }
	}
}
