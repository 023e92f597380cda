/*
 * Represents a PCI controller with two device IDs, each registered under one subsystem ID, that
 * reports the THUNDERSTREAM family and Thunderlink. getAdapterName derives its name and needs the
 * subsystem vendor to match. createNvRam picks the NVRAM flags from the subsystem ID, and
 * SasRaid2eCapabilities supplies the RAID capabilities. Buzzer access is delegated to the loaded
 * driver and fails with SensorUnavailableException when there is no driver or the driver lacks a
 * buzzer.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.RaidSupport;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Collections;

public class ExpressSas3808 extends AttoMassStorageController
	implements BuzzerSupport, PciePropertySupport, RaidSupport
{
	public static final int VENDOR_ID					 = 0x117c;
	public static final int DEVICE_ID					 = 0x0066;

	private static final int DEVICE_ID_3808E			 = 0x0067;

	private static final int SC3808_SUBSYSTEM_ID		 = 0x4066;
	private static final int SC3808E_SUBSYSTEM_ID		 = 0x4067;
	
	
	/* static initialization */
	static
	{
		// Runs when the class is initialized. The two device IDs are registered separately, each
		// with its single subsystem ID, and both are handed to DefaultFactory with this class and
		// the shared vendor ID.
		final int[] SC3808_SSID =
		{
			SC3808_SUBSYSTEM_ID, 
		};
		
		DefaultFactory.register(VENDOR_ID, DEVICE_ID, SC3808_SSID, ExpressSas3808.class);
		
		final int[] SC3808E_SSID =
		{
			SC3808E_SUBSYSTEM_ID, 
		};
		
		DefaultFactory.register(VENDOR_ID, DEVICE_ID_3808E, SC3808E_SSID, ExpressSas3808.class);
	}
	

	
	protected ExpressSas3808(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		// An unrecognised subsystem leaves the name null here. No class identifiers are supplied,
		// unlike the R6xx list.
		super(parent, handle, getAdapterName(properties), properties, Collections.<String>emptyList());
	}

	/**
	 * Lets a caller give the name directly instead of deriving it from the subsystem ID.
	 */
	protected ExpressSas3808(Device parent, SystemObject.Handle handle, 
		String oemName, PciDevice.Properties properties)
	{
		super(parent, handle, oemName, properties, Collections.<String>emptyList());
	}

	
	
	/* (non-Javadoc)
	 * @see com.pelravex.system.device.pci.PciePropertySupport#getPcieProperties()
	 */
	@Override
	public PcieProperties getPcieProperties()
		throws IOException
	{
		return super.getPcieProperties();
	}


	
	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.THUNDERSTREAM;
	}



	@Override
	public boolean isThunderlink()
	{
		return true;
	}



	/* (non-Javadoc)
	 * @see com.pelravex.vda.sensor.BuzzerSupport#getBuzzer()
	 */
	public Buzzer getBuzzer()
		throws SensorUnavailableException
	{
		// There are three outcomes. A driver that implements BuzzerSupport supplies the buzzer. A
		// loaded driver without that support, and no driver at all, each throw with their own
		// message.
		final Object driver = super.getDriver();
		
		if (driver instanceof BuzzerSupport)
		{
			final BuzzerSupport buzzerSupport = (BuzzerSupport)driver;
			
			return buzzerSupport.getBuzzer();
		}
		else if (driver != null)
		{
			throw new SensorUnavailableException(
				"The controller driver loaded does not support the hardware buzzer");
		}
		else
		{
			throw new SensorUnavailableException(
				"The controller driver must be loaded to access the hardware buzzer");
		}
	}



	/* (non-Javadoc)
	 * @see com.pelravex.hba.vda.RaidSupport#newCapabilities()
	 */
	@Override
	public Capabilities newCapabilities(VdaProvider vda)
	{
		return new SasRaid2eCapabilities(vda);
	}



	/* (non-Javadoc)
	 * @see com.pelravex.hba.AttoMassStorageController#createNvRam()
	 */
	@Override
	protected NvRam createNvRam(AttoHBADriver driver) 
		throws NvRamException
	{
		// Every path shares these two phy-muxing options; only the spin-up delay and LED-control
		// flags vary.
		final SasNvRam.PhyMuxing[] MUXING =
		{
			SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB
		};
		
		// Trace for vendor 0x117c: subsystem 0x4067 breaks out of the switch and gets spin-up
		// delay plus LED control. Subsystem 0x4066, or any other value, takes the three-argument
		// form, which keeps spin-up delay on but turns LED control off. A different vendor ID
		// skips the switch entirely and gets both flags on.
		if (properties.getVendorID() == VENDOR_ID)
		{
			final int ssid = properties.getSubSystemID();
			
			switch (ssid)
			{
			case SC3808E_SUBSYSTEM_ID:
				break;
			case SC3808_SUBSYSTEM_ID:
			default:
				return new RaidNvRam(driver, MUXING, false);
			}

			return new RaidNvRam(driver, MUXING, true, true);
		}
		return new RaidNvRam(driver, MUXING, true, true);
	}



	@Override
	protected Flash createFlash(AttoHBADriver driver)
		throws FlashException
	{
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}

	
	
	/**
	 * Retrieves the name of this ThunderStream adapter based on the supplied PCI 
	 * properties.
	 * 
	 * @param properties
	 * 			The properties.
	 * 
	 * @return The adapter name or <code>null</code> if the adapter name cannot 
	 * 			be resolved.
	 */
	private static final String getAdapterName(PciDevice.Properties properties)
	{
		// Tests the subsystem vendor ID, not the vendor ID that createNvRam checks, so a board
		// with a different subsystem vendor gets no name.
		if (properties.getSubSystemVendorID() != VENDOR_ID)
		{
			return null;
		}
		
		final int ssid = properties.getSubSystemID();

		switch (ssid)
		{
		case SC3808_SUBSYSTEM_ID:
			return "ThunderStream SC 3808D";
			
		case SC3808E_SUBSYSTEM_ID:
			return "ThunderStream SC 3808E";
		}
		return null;
	}

}
