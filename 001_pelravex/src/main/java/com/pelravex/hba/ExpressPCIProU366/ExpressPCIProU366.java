/*
 * Models a PCI mass-storage adapter matched by vendor 0x1000 and device 0x0021, sold as UL3S-66 or
 * UL3D-66 under two subsystem IDs each. The nested factory registers itself on initialization,
 * checks base class, vendor and device, and then scores subsystem matches or falls back to the
 * Open Firmware name. Accepted devices read NVRAM through U366_NvRam. Flash creation on Mac OS X
 * passes the compatible ID list with 0x80000 instead of the superclass default.
 */
package com.pelravex.hba.ExpressPCIProU366;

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

public final class ExpressPCIProU366 extends AttoMassStorageController {
	public static final	int	VENDOR_ID		 = 0x1000,
            				DEVICE_ID		 = 0x0021,
            				UL3S_SUBSYSTEM_ID= 0x0010,
            				UL3S_SUBSYSTEM_ID2=0x8010,
            				UL3D_SUBSYSTEM_ID= 0x000C,
            				UL3D_SUBSYSTEM_ID2=0x800C;
	/**
	 * Unpadded hex gives "pci117c,10", "pci117c,8010", "pci117c,c" and "pci117c,800c" for the four
	 * subsystem IDs.
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIProU366", "pci117c,"+Integer.toHexString(UL3S_SUBSYSTEM_ID), "pci117c,"+Integer.toHexString(UL3S_SUBSYSTEM_ID2), "pci117c,"+Integer.toHexString(UL3D_SUBSYSTEM_ID), "pci117c,"+Integer.toHexString(UL3D_SUBSYSTEM_ID2));
	
	protected ExpressPCIProU366(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.EXPRESS;
	}
	
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
		return new U366_NvRam(spi);
	}
	
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		// Only Mac OS X takes the three-argument flash form; every other system uses the
		// superclass's one-argument form.
		if (os.isMacOSX())
			return super.createFlash(driver, createCompatibleIDs(), 0x80000);
		
		return super.createFlash(driver);
	}
	
	private static final String getAdapterName(Properties properties) {
		// Unlike ExpressPCIPro, there is no -1 case here, so an adapter reporting -1 gets a null
		// name.
		switch (properties.getSubSystemID()) {
		case UL3D_SUBSYSTEM_ID:  
		case UL3D_SUBSYSTEM_ID2: 	return "ExpressPCI UL3D-66";
		case UL3S_SUBSYSTEM_ID:  
		case UL3S_SUBSYSTEM_ID2: 	return "ExpressPCI UL3S-66";
		default:                    return null;
		}
	}
	
	private static final class Factory extends AttoMassStorageController.Factory {
		static {
			register(new Factory(), 1);
		}
		
		@Override
		protected final Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
			// The top byte of the class code is the PCI base class, and only 0x01 (mass storage)
			// passes.
			if ((pciProps.getClassCode() >> 16) != 0x01)
				return null;
			
			if (pciProps.getVendorID() != VENDOR_ID)
				return null;
			
			if (pciProps.getDeviceID() != DEVICE_ID)
				return null;

			/* #####################################################
			 * We still need to identify adapters that have not
			 * been flashed/upgraded to the appropriate levels 
			 * and/or lack NVRAM data.
			 */
			
			int score = 10700;	/* Base score */
			
			// Example: vendor 0x117C with subsystem 0x800C scores 10700+5000+2000 = 17700, and the
			// same vendor with subsystem 0x0001 scores 15700.
			if (pciProps.getSubSystemVendorID() == 0x117C) {
				score += 5000;
				switch (pciProps.getSubSystemID()) {
				case UL3S_SUBSYSTEM_ID:
				case UL3S_SUBSYSTEM_ID2: 	
				case UL3D_SUBSYSTEM_ID:
				case UL3D_SUBSYSTEM_ID2:	score += 2000; break;
				default:                    /* Do nothing */
				}
			} else { /* Look for OF Name "ATTO,..." */
				// A byte-array name is decoded and trimmed, so trailing NULs do not block a match;
				// a String name must match exactly.
				Object name = pciProps.getRawProperties().get("name");
				String of_name = "";
				
				if (name instanceof byte[])
					of_name = new String((byte[])name).trim();
				else if (name instanceof String)
					of_name = (String)name;
				
				if ( (of_name.equals("ATTO,ExpressPCIProU366"))   ||
					 (of_name.equals("ATTO,ExpressPCI ProU366"))  ||
					 (of_name.equals("ATTO,ExpressPCIProU366SE")) ||
					 (of_name.equals("ATTO,ExpressPCI ProU366SE")) ) {
					/* Label which loses vendor/sub-vendor IDs in migration. */
					
				} else {
					// A foreign subsystem vendor with any other name, or with no name, is rejected
					// here.
					return null;
				}
			}
			
			// Built for every device that reaches this point, so an unlisted subsystem ID yields
			// an adapter with a null name.
			PciDevice p = new ExpressPCIProU366(parent, handle, pciProps);
			
			return new Factory.Probe(p, score);
		}
	
	}
}
