/*
 * Models a PCI mass-storage adapter matched by vendor 0x1000 and device 0x000F, in four subsystem
 * variants named PSC or DC. Its nested factory registers itself when that class is initialized,
 * filters candidates by class code, vendor and device, and then scores them. A matching subsystem
 * vendor raises the score; without that match, the Open Firmware "name" property must equal one of
 * four accepted strings. Accepted devices get their NVRAM from PscDc_NvRam, and flash creation
 * differs on Mac OS X.
 */
package com.pelravex.hba.ExpressPCIPro;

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

public class ExpressPCIPro extends AttoMassStorageController {
	public static final int 	VENDOR_ID		  = 0x1000,
								DEVICE_ID 		  = 0x000F,
								PSC_SUBSYSTEM_ID  = 0x0001,
								PSC_SUBSYSTEM_ID2 = 0x8001,
								DC_SUBSYSTEM_ID	  = 0x0002,
								DC_SUBSYSTEM_ID2  = 0x8002;
	
	/**
	 * Because toHexString adds no padding, 0x0001 yields "pci117c,1" while 0x8001 yields
	 * "pci117c,8001".
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIPro", "pci117c,"+Integer.toHexString(PSC_SUBSYSTEM_ID), "pci117c,"+Integer.toHexString(PSC_SUBSYSTEM_ID2), "pci117c,"+Integer.toHexString(DC_SUBSYSTEM_ID), "pci117c,"+Integer.toHexString(DC_SUBSYSTEM_ID2));

	protected ExpressPCIPro(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.EXPRESS;
	}
	
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
		return new PscDc_NvRam(spi);
	}
	
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		// On Mac OS X the flash is built with the compatible ID list and 0x40000; other systems
		// use the superclass's one-argument form.
		if (os.isMacOSX())
			return super.createFlash(driver, createCompatibleIDs(), 0x40000);
		
		return super.createFlash(driver);
	}

	private static final String getAdapterName(Properties properties) {
		switch (properties.getSubSystemID()) {
		// A subsystem ID of -1 is also named as the PSC model, and any unlisted ID yields a null
		// name.
		case -1:
		case PSC_SUBSYSTEM_ID:  
		case PSC_SUBSYSTEM_ID2: 	return "ExpressPCI PSC";
		case DC_SUBSYSTEM_ID:  
		case DC_SUBSYSTEM_ID2: 	return "ExpressPCI DC";
		default:                    return null;
		}
	}
	
	private static final class Factory extends AttoMassStorageController.Factory {
		static {
			register(new Factory(), 1);
		}
		
		@Override
		protected final Factory.Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps) {
			// Shifting the 24-bit class code right by 16 leaves the PCI base class, which must be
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
			
			// Example scores: subsystem vendor 0x117C with a listed subsystem ID gives 17700, that
			// vendor with another ID gives 15700, and another vendor with an accepted name keeps
			// 10700.
			if (pciProps.getSubSystemVendorID() == 0x117C) {
				score += 5000;
				switch (pciProps.getSubSystemID()) {
				case PSC_SUBSYSTEM_ID:
				case PSC_SUBSYSTEM_ID2:
				case DC_SUBSYSTEM_ID:
				case DC_SUBSYSTEM_ID2: 	score += 2000; break;
				default:                /* Do nothing */
				}
			} else { /* Look for OF Name "ATTO,..." */
				// A byte-array name is decoded with the default charset and trimmed, which drops
				// trailing NULs. A String name is compared untrimmed, and a missing or other-typed
				// value leaves the empty string, which matches nothing.
				Object name = pciProps.getRawProperties().get("name");
				String of_name = "";
				
				if (name instanceof byte[])
					of_name = new String((byte[])name).trim();
				else if (name instanceof String)
					of_name = (String)name;
				
				if ( (of_name.equals("ATTO,ExpressPCIPro"))   ||
					 (of_name.equals("ATTO,ExpressPCI Pro"))  ||
					 (of_name.equals("ATTO,ExpressPCIProSE")) ||
					 (of_name.equals("ATTO,ExpressPCI ProSE")) ) {
					/* Label which loses vendor/sub-vendor IDs in migration. */
					
				} else {
					// Any other name rejects the device even though class, vendor and device IDs
					// matched.
					return null;
				}
			}
			
			// The device is constructed before the probe is returned, including for unlisted
			// subsystem IDs that receive a null name.
			PciDevice p = new ExpressPCIPro(parent, handle, pciProps);
			
			return new Factory.Probe(p, score);
		}
	
	}
	
}
