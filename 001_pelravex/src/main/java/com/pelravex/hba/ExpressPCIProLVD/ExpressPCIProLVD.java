/*
 * Models a PCI mass-storage adapter matched by vendor 0x1000 and device 0x000C, with a single UL2S
 * model under two subsystem IDs. It offers no class identifiers and overrides neither NVRAM nor
 * flash creation, so both come from the superclass. The nested factory registers itself on
 * initialization and uses the same class-code, vendor, device and scoring checks as the other
 * Express PCI probes. When the subsystem vendor does not match, it accepts four ProLVD name
 * strings instead.
 */
package com.pelravex.hba.ExpressPCIProLVD;

import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Collections;

public class ExpressPCIProLVD extends AttoMassStorageController {
	public static final int 	VENDOR_ID	 	  = 0x1000,
								DEVICE_ID 		  = 0x000C,
								UL2S_SUBSYSTEM_ID = 0x0003,
								UL2S_SUBSYSTEM_ID2= 0x8003;

	protected ExpressPCIProLVD(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// Passing an empty list means no class identifiers are offered for this model.
		super(parent, handle, getAdapterName(properties), properties, Collections.emptyList());
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.EXPRESS;
	}
	
	private static final String getAdapterName(Properties properties) {
		// Both UL2S subsystem IDs share one name; every other ID, including -1, yields null.
		switch (properties.getSubSystemID()) {
		case UL2S_SUBSYSTEM_ID: 
		case UL2S_SUBSYSTEM_ID2: 	return "ExpressPCI UL2S";
		default:                    return null;
		}
	}

	private static final class Factory extends AttoMassStorageController.Factory {
		static {
			register(new Factory(), 1);
		}
		
		@Override
		protected final Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
			// Shifting the class code right by 16 keeps only the PCI base class, which must be
			// 0x01 (mass storage).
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
			
			// With vendor 0x117C and subsystem 0x8003 the score is 17700; with that vendor and any
			// other ID it is 15700; with an accepted name instead it stays 10700.
			if (pciProps.getSubSystemVendorID() == 0x117C) {
				score += 5000;
				switch (pciProps.getSubSystemID()) {
				case UL2S_SUBSYSTEM_ID:
				case UL2S_SUBSYSTEM_ID2: 	score += 2000; break;
				default:                    /* Do nothing */
				}
			} else { /* Look for OF Name "ATTO,..." */
				Object name = pciProps.getRawProperties().get("name");
				String of_name = "";
				
				// A byte-array name is trimmed after decoding, a String name is compared as is,
				// and a missing name leaves the empty string, which rejects the device.
				if (name instanceof byte[])
					of_name = new String((byte[])name).trim();
				else if (name instanceof String)
					of_name = (String)name;
				
				if ( (of_name.equals("ATTO,ExpressPCIProLVD"))   ||
					 (of_name.equals("ATTO,ExpressPCI ProLVD"))  ||
					 (of_name.equals("ATTO,ExpressPCIProLVDSE")) ||
					 (of_name.equals("ATTO,ExpressPCI ProLVDSE")) ) {
					/* Label which loses vendor/sub-vendor IDs in migration. */
					
				} else {
					return null;
				}
			}
			
			// This is reached for unlisted subsystem IDs too, in which case the adapter name is
			// null.
			PciDevice p = new ExpressPCIProLVD(parent, handle, pciProps);
			
			return new Factory.Probe(p, score);
		}
	
	}
}
