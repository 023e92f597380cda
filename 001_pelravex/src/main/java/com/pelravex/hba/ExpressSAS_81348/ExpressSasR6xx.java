/*
 * Models a family of six RAID adapters that share one PCI device ID and differ by subsystem ID,
 * and adds access to the buzzer and cache-protection sensors. The static block builds the
 * identifier list and registers the class with DefaultFactory for all six subsystem IDs, and the
 * constructor names the adapter from the subsystem ID. The sensor getters do not touch the
 * hardware themselves; they forward to whatever driver the superclass reports. createNvRam picks
 * the NVRAM features for each model.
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
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressSasR6xx extends AttoMassStorageController
							implements BuzzerSupport, CacheAssureSupport, PciePropertySupport
{
	public static final int VENDOR_ID = 0x117C;
	public static final int DEVICE_ID = 0x00000049;
	
	private static final int R680_SUBSYSTEM_ID = 0x00000049;
	private static final int R608_SUBSYSTEM_ID = 0x0000004A;
	private static final int R60F_SUBSYSTEM_ID = 0x0000004B;
	private static final int R6F0_SUBSYSTEM_ID = 0x0000004C;
	private static final int R644_SUBSYSTEM_ID = 0x0000004D;
	private static final int R648_SUBSYSTEM_ID = 0x0000004E;
	
	private static final List<String>	CLASS_IDENTIFIERS;
	
	static
	{
		// Entries are "pci117c," plus lowercase hex, so 0x4E gives "pci117c,4e"; the R680
		// subsystem ID equals the device ID, so the second entry stands for R680.
		CLASS_IDENTIFIERS = Arrays.asList(new String[]{
			"ATTO,ExpressSasR6xx",
			"pci117c,"+Integer.toHexString(DEVICE_ID),
			"pci117c,"+Integer.toHexString(R608_SUBSYSTEM_ID),
			"pci117c,"+Integer.toHexString(R60F_SUBSYSTEM_ID),
			"pci117c,"+Integer.toHexString(R6F0_SUBSYSTEM_ID),
			"pci117c,"+Integer.toHexString(R644_SUBSYSTEM_ID),
			"pci117c,"+Integer.toHexString(R648_SUBSYSTEM_ID)
		});
		
		DefaultFactory.register(
			VENDOR_ID,
			DEVICE_ID,
			new int[]{
				R680_SUBSYSTEM_ID,
				R608_SUBSYSTEM_ID,
				R60F_SUBSYSTEM_ID,
				R6F0_SUBSYSTEM_ID,
				R644_SUBSYSTEM_ID,
				R648_SUBSYSTEM_ID
			},
			ExpressSasR6xx.class
		);
	}
	
	protected ExpressSasR6xx(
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
		return AttoHBAFamily.ESASRAID2;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Buzzer getBuzzer() throws SensorUnavailableException
	{
		// Delegates only when the loaded driver implements BuzzerSupport. A non-null driver
		// without that support and a null driver, meaning none is loaded, throw with different
		// messages, so callers can tell the two cases apart.
		final Object d = super.getDriver();
		
		if(d instanceof BuzzerSupport)
			return ((BuzzerSupport)d).getBuzzer();
		
		if(d != null)
			throw new SensorUnavailableException("The driver loaded does not support the hardware buzzer");
		
		throw new SensorUnavailableException("An ATTO driver must be loaded to access the hardware buzzer");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CacheAssure getCacheAssureSensor() throws SensorUnavailableException
	{
		// Makes the same three-way choice as getBuzzer: it delegates to a CacheAssureSupport
		// driver, or else reports either an unsupported driver or no driver at all.
		final Object d = super.getDriver();
		
		if(d instanceof CacheAssureSupport)
			return ((CacheAssureSupport)d).getCacheAssureSensor();
		
		if(d != null)
			throw new SensorUnavailableException("The driver loaded does not support CacheAssure");
		
		throw new SensorUnavailableException("An ATTO driver must be loaded to access CacheAssure data");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException
	{
		// Every model offers the same two PHY muxing choices and no port configuration, because
		// the muxing constructors of RaidNvRam leave the port options null.
		final SasNvRam.PhyMuxing[] muxing =
			new SasNvRam.PhyMuxing[]{
				SasNvRam.PhyMuxing.DISABLED,
				SasNvRam.PhyMuxing._3_0GB
			};
		
		// R608 gets both spinup delay and LED control, and R60F gets LED control without spinup
		// delay. Every other model gets spinup delay without LED control, through the
		// three-argument constructor.
		switch(properties.getSubSystemID())
		{
			case R608_SUBSYSTEM_ID:
				return new RaidNvRam(spi, muxing, true, true);
			case R60F_SUBSYSTEM_ID:
				return new RaidNvRam(spi, muxing, false, true);
			default:
				return new RaidNvRam(spi, muxing, false);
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
	 * Unknown subsystem IDs yield a null name.
	 */
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		switch(properties.getSubSystemID())
		{
			case R680_SUBSYSTEM_ID:
				return "ExpressSAS R680";
			case R608_SUBSYSTEM_ID:
				return "ExpressSAS R608";
			case R60F_SUBSYSTEM_ID:
				return "ExpressSAS R60F";
			case R6F0_SUBSYSTEM_ID:
				return "ExpressSAS R6F0";
			case R644_SUBSYSTEM_ID:
				return "ExpressSAS R644";
			case R648_SUBSYSTEM_ID:
				return "ExpressSAS R648";
			default:
				return null;
		}
	}
}
