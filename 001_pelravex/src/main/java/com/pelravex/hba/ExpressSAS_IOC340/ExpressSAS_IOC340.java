/*
 * Models SAS host bus adapters that appear under two PCI device IDs, with H3RO having a device ID
 * of its own. The static block registers the class with DefaultFactory for each device ID together
 * with its subsystem IDs. It also forces SashaEnclosure to initialise, so that the enclosure
 * factory is registered as well. The constructor names the adapter from the subsystem ID.
 * createNvRam and createFlash give H3RO the superclass defaults, while the other models get a
 * SashaNvRam and a flash built from the compatible IDs.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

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
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class ExpressSAS_IOC340 extends AttoMassStorageController
							  implements PciePropertySupport
{
	public static final int VENDOR_ID = 0x117C;
	public static final int DEVICE_ID = 0x00000033;
	public static final int DEVICE_ID_RO = 0x000000039;
	
	private static final int H308_SUBSYSTEM_ID = 0x00000034;
	private static final int H380_SUBSYSTEM_ID = 0x00000033;
	private static final int H30F_SUBSYSTEM_ID = 0x00000040;
	private static final int H3RO_SUBSYSTEM_ID = 0x00000039;
	
	private static final List<String>	CLASS_IDENTIFIERS;
	
	static
	{
		// The list names the H308, H380 and H30F subsystems but not H3RO; Integer.toHexString
		// turns 0x34 into "pci117c,34".
		CLASS_IDENTIFIERS =
			Arrays.asList(new String[]{
				"ATTO,ExpressSAS_IOC340",
				"pci117c,"+Integer.toHexString(H308_SUBSYSTEM_ID),
				"pci117c,"+Integer.toHexString(H380_SUBSYSTEM_ID),
				"pci117c,"+Integer.toHexString(H30F_SUBSYSTEM_ID)
			});
		
		DefaultFactory.register(
			VENDOR_ID,
			DEVICE_ID,
			new int[]{H308_SUBSYSTEM_ID, H380_SUBSYSTEM_ID, H30F_SUBSYSTEM_ID},
			ExpressSAS_IOC340.class
		);
		
		DefaultFactory.register(
			VENDOR_ID,
			DEVICE_ID_RO,
			new int[]{H3RO_SUBSYSTEM_ID},
			ExpressSAS_IOC340.class
		);
		
		try
		{
			// Initialising SashaEnclosure runs its static block, which registers its SCSI factory.
			// If the class cannot be found, the error is only printed, and the adapter
			// registrations above still stand.
			Class.forName(
				SashaEnclosure.class.getName(),
				true,
				ExpressSAS_IOC340.class.getClassLoader()
			);
		}
		catch(ClassNotFoundException cnfe)
		{
			cnfe.printStackTrace();
		}
	}
	
	protected ExpressSAS_IOC340(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public PcieProperties getPcieProperties() throws IOException
	{
		return super.getPcieProperties();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.ESASHBA;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException
	{
		final int ssid = properties.getSubSystemID();
		
		if(ssid == H3RO_SUBSYSTEM_ID)
			return super.createNvRam(spi);
		
		// Every model except H30F shows the spinup delay option.
		final boolean showSpinupDelay = ssid != H30F_SUBSYSTEM_ID;
		
		return new SashaNvRam(spi, showSpinupDelay);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		final int ssid = properties.getSubSystemID();
		
		if(ssid == H3RO_SUBSYSTEM_ID)
			return super.createFlash(driver);
		
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}
	
	/**
	 * Returns null for any subsystem ID not listed here.
	 */
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		switch(properties.getSubSystemID())
		{
			case H308_SUBSYSTEM_ID:
				return "ExpressSAS H308";
			case H380_SUBSYSTEM_ID:
				return "ExpressSAS H380";
			case H30F_SUBSYSTEM_ID:
				return "ExpressSAS H30F";
			case H3RO_SUBSYSTEM_ID:
				return "ExpressSAS H3RO";
			default:
				return null;
		}
	}
}
