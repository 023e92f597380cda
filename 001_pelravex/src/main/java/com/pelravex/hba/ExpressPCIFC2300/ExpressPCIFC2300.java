package com.pelravex.hba.ExpressPCIFC2300;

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
 * The Express PCI FC 2300 series fibre channel adapters.
 *
 */
public class ExpressPCIFC2300 extends AttoSerialBusController {
	/** The PCI Vendor ID of the controller chip. */
	public static final int VENDOR_ID = 0x1077;
	
	/** The device ID of the FC2300; PCI Device ID. */
	public static final int DEVICE_ID = 0x2300;

	/** The FC 3300 subsystem ID. */
	public static final int FC3300_SUBSYSTEM_ID = 0x0011;
	
	/** The FC 3305 subsystem ID. */
	public static final int FC3305_SUBSYSTEM_ID = 0x0012;
		
	/** Device identifiers for this class of serial bus. */
	private static final List<String> CLASS_IDENTIFIERS =
		Arrays.asList("ATTO,ExpressPCIFC2300",
		              "pci117c," + Integer.toHexString(FC3300_SUBSYSTEM_ID),
		              "pci117c," + Integer.toHexString(FC3305_SUBSYSTEM_ID));
		
	
	/**
	 * Constructor.
	 * 
	 * @param parent the parent device, or null when the monitor links it later.
	 * @param properties the PCI properties for the device.
	 * @param handle the handle of the object on its host.
	 * 
	 */
	protected ExpressPCIFC2300(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// Integer.toHexString gives lowercase hex without leading zeros, so the identifiers are
		// "pci117c,11" and "pci117c,12". Any subsystem ID other than 0x0011 or 0x0012 gives a null
		// adapter name.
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
		return new FC2300_NvRam(spi);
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
		// This adapter passes 0x080000 as the third argument, twice the FC 2200's 0x040000.
		return super.createFlash(driver, createCompatibleIDs(), 0x080000);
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
		case FC3300_SUBSYSTEM_ID:
			return "ExpressPCI FC 3300";
			
		case FC3305_SUBSYSTEM_ID:
			return "ExpressPCI FC 3305";
					
		default:
			return null;
		}
	}

	
	/**
	 * ExpressPCIFC2300 PCI device factory.
	 */
	private static final class Factory extends AttoSerialBusController.Factory {
		static {
			// PCI base class 0x0C: serial bus controller.
			register(new Factory(), 12);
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
	        // Shifting the class code by 16 keeps the base class byte, e.g. 0x0C0400 >> 16 == 12,
	        // a serial bus controller. This must agree with the base class 12 the factory
	        // registers under.
	        if (((pciProps.getClassCode() >> 16) == 12) &&
	        	(pciProps.getVendorID() == VENDOR_ID) &&
	        	(pciProps.getDeviceID() == DEVICE_ID)) {
	        	// This is an ExpressPCIFC2300
	        	
	        	int score = 10700;
		
	        	// 0x117C is ATTO's subsystem vendor ID.
		        if (pciProps.getSubSystemVendorID() == 0x117C) {
		        	// ATTO's properties are well-known.
		        	
		        	score += 5000;
		        	
					// Final scores are 17700 for ATTO with subsystem ID 0x0011 or 0x0012 and 15700
					// for ATTO with another ID. Another vendor whose "name" matches scores 10700.
					switch (pciProps.getSubSystemID()) {
					case FC3300_SUBSYSTEM_ID:
					case FC3305_SUBSYSTEM_ID:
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
					// Starting empty means a missing "name", or one that is neither a String nor a
					// byte array, fails the check below.
					String of_name = "";
					
					if (name instanceof byte[]) {
						// trim drops trailing NUL bytes and whitespace. The String branch is
						// compared untrimmed.
						of_name = new String((byte[])name).trim();
					} else if (name instanceof String) {
						of_name = (String)name;
					}
					
					// Exact, case-sensitive comparison. Anything else rejects the device.
					if (!of_name.equals("ATTO,ExpressPCIFC2300"))
						return null;
				}
				
				// This is a ExpressPCIFC2300.
				
				PciDevice p = new ExpressPCIFC2300(parent, handle, pciProps);
	            return new Probe(p, score);
	        }

	        // Returned when the base class, vendor ID or device ID differs.
	        return null;
	    }
	}
}
