/*
 * Identifies one PCI device ID that is shared by three RAID adapter models, and picks per-model
 * behaviour from the PCI subsystem ID. The static block builds the identifier list and registers
 * the class with DefaultFactory for the vendor ID, the device ID and the three subsystem IDs. The
 * constructor names the adapter from its subsystem ID. The createNvRam and createFlash overrides,
 * reached through the superclass, choose the NVRAM options and the flash setup.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
	Supports R(30F|348|380)
*/
public class ExpressSAS_81348 extends AttoMassStorageController
							  implements PciePropertySupport
{
	public static final int VENDOR_ID = 0x117C;
	public static final int DEVICE_ID = 0x0000002C;
	
	private static final int	R380_SUBSYSTEM_ID = 0x0000002C;
	private static final int	R348_SUBSYSTEM_ID = 0x0000002D;
	private static final int	R30F_SUBSYSTEM_ID = 0x00000041;
	
	private static final List<String>	CLASS_IDENTIFIERS;
	
	static
	{
		// Each entry after the first is "pci117c," plus the lowercase hex of an ID, so 0x2D gives
		// "pci117c,2d"; the device ID 0x2C equals the R380 subsystem ID, so that entry also stands
		// for R380.
		CLASS_IDENTIFIERS = Arrays.asList(new String[]{
			"ATTO,ExpressSAS_81348",
			"pci117c,"+Integer.toHexString(DEVICE_ID),
			"pci117c,"+Integer.toHexString(R348_SUBSYSTEM_ID),
			"pci117c,"+Integer.toHexString(R30F_SUBSYSTEM_ID)
		});
		
		DefaultFactory.register(
			VENDOR_ID,
			DEVICE_ID,
			new int[]{R380_SUBSYSTEM_ID, R348_SUBSYSTEM_ID, R30F_SUBSYSTEM_ID},
			ExpressSAS_81348.class
		);
	}
	
	protected ExpressSAS_81348(
		PciDevice.Properties	properties,
		long					handle,
		String					auxiliaryID,
		String					identifier
	)
	{
		super(properties, getAdapterName(properties), CLASS_IDENTIFIERS, handle, auxiliaryID, identifier);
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
		return AttoHBAFamily.ESASRAID;
	}
	
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException
	{
		// R30F gets no port options and no spinup delay. R348 offers two port layouts, with spinup
		// delay through the two-argument constructor. Every other subsystem, R380 included, gets
		// spinup delay without port configuration.
		switch(properties.getSubSystemID())
		{
			case R30F_SUBSYSTEM_ID:
				return new RaidNvRam(spi, (SasNvRam.Ports[])null, false);
			case R348_SUBSYSTEM_ID:
				final SasNvRam.Ports[] ports =
					new SasNvRam.Ports[]{
						SasNvRam.Ports._4_INTERN_4_EXTERN,
						SasNvRam.Ports._8_INTERNAL
					};
				
				return new RaidNvRam(spi, ports);
			default:
				return new RaidNvRam(spi, (SasNvRam.Ports[])null);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException
	{
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}
	
	/**
	 * Returns null for a subsystem ID outside the three registered ones.
	 */
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		switch(properties.getSubSystemID())
		{
			case R380_SUBSYSTEM_ID:
				return "ExpressSAS R380";
			case R348_SUBSYSTEM_ID:
				return "ExpressSAS R348";
			case R30F_SUBSYSTEM_ID:
				return "ExpressSAS R30F";
			default:
				return null;
		}
	}
}
