package com.pelravex.hba.ExpressPCIFC2312;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.FlashNotSupportedException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

/**
 * The ExpressPCI FC 3320 series fibre channel adapters.
 *
 */
public class ExpressPCIFC2312 extends AttoSerialBusController {
	/** The PCI Vendor ID of the controller chip. */
	public static final int VENDOR_ID = 0x1077;
	
	/** The device ID of the FC 3320; PCI Device ID. */
	public static final int DEVICE_ID = 0x2312;
	
	/** The subsystem ID for the FC 3320. */
	public static final int FC2312_SUBSYSTEM_ID = 0x0017;
	
	/** Device identifiers for this class of serial bus. */
	private static final List<String> CLASS_IDENTIFIERS =
		Arrays.asList("ATTO,ExpressPCIFC2312", "pci117c," + Integer.toHexString(FC2312_SUBSYSTEM_ID));
		
	/**
	 * Statically register this class with {@link AttoSerialBusController}.
	 */
    static {
    	// The list holds a single subsystem ID, 0x0017. The registration below pairs it with
    	// vendor 0x1077 and device 0x2312.
    	int[] ssids = new int [] {
    		FC2312_SUBSYSTEM_ID
    	};
    	
    	// This class has no Factory of its own. Registration runs when the class is initialized.
    	AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressPCIFC2312.class);
    }

	/**
	 * Constructor.
	 * 
	 * @param parent the parent device, or null when the monitor links it later.
	 * @param properties the PCI properties for the device.
	 * @param handle the handle of the object on its host.
	 * 
	 */
	protected ExpressPCIFC2312(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// CLASS_IDENTIFIERS carries "pci117c,17", the subsystem ID in lowercase hex without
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
  		// NVRAM access is offered only when os reports Windows. On every other system this throws
  		// NvRamNotSupportedException naming that system.
  		if (os.isWindows())
  			return new FC2312_NvRam(spi);
  		
		throw new NvRamNotSupportedException("NVRAM access is not supported on " + os.getName());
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
  		// Flash is reachable only through PCI function 0. Other functions of the same device throw
  		// FlashNotSupportedException.
  		if (properties.getFunctionNumber() == 0)
  			return super.createFlash(driver, createCompatibleIDs(), 0x080000);

		throw new FlashNotSupportedException("The flash cannot be accessed through this channel");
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
		case FC2312_SUBSYSTEM_ID:
			return "ExpressPCI FC 3320";
			
		default:
			return null;
		}
	}
}
