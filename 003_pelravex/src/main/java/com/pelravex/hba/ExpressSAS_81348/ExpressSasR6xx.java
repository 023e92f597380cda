/*
 * Represents a PCI controller whose single device ID covers six subsystem IDs, each a named model,
 * all reporting the ESASRAID2 family. The constructor derives the display name from the subsystem
 * ID and passes a compatible-ID list. createNvRam chooses the spin-up delay and LED-control flags
 * per model, while all models share the same phy-muxing options. Buzzer and CacheAssure sensors
 * come from the loaded driver when it implements the matching interface. SasRaid2Capabilities
 * supplies the RAID capabilities.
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
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressSasR6xx extends AttoMassStorageController
	implements BuzzerSupport, CacheAssureSupport, PciePropertySupport, RaidSupport
{
	public static final int VENDOR_ID					 = 0x117c;
	public static final int DEVICE_ID					 = 0x0049;
	
	private static final int R680_SUBSYSTEM_ID  		 = 0x0049;
	private static final int R608_SUBSYSTEM_ID		 	 = 0x004a;
	private static final int R60F_SUBSYSTEM_ID  		 = 0x004b;
	private static final int R6F0_SUBSYSTEM_ID  		 = 0x004c;
	private static final int R644_SUBSYSTEM_ID  		 = 0x004d;
	private static final int R648_SUBSYSTEM_ID  		 = 0x004e;
	
	/**
	 * Holds a generic identifier followed by the vendor prefix joined to lowercase hex IDs; for
	 * example, 0x004a gives "pci117c,4a". R680 needs no separate entry because its subsystem ID
	 * equals DEVICE_ID, so the device entry already yields "pci117c,49".
	 */
	private static final List<String> ADAPTER_ID_LIST
    	= Arrays.asList(
    		new String[] { "ATTO,ExpressSasR6xx",
    			"pci117c," + Integer.toHexString(DEVICE_ID),
    			"pci117c," + Integer.toHexString(R608_SUBSYSTEM_ID),
    			"pci117c," + Integer.toHexString(R60F_SUBSYSTEM_ID),
    			"pci117c," + Integer.toHexString(R6F0_SUBSYSTEM_ID),
    			"pci117c," + Integer.toHexString(R644_SUBSYSTEM_ID),
    			"pci117c," + Integer.toHexString(R648_SUBSYSTEM_ID) }
		);

	static
	{
		// All six subsystem IDs go under the single device ID in one registration.
		final int[] INSTANCES =
		{
			R680_SUBSYSTEM_ID, R608_SUBSYSTEM_ID, R60F_SUBSYSTEM_ID, R6F0_SUBSYSTEM_ID,
			R644_SUBSYSTEM_ID, R648_SUBSYSTEM_ID,
		};
		
		DefaultFactory.register(VENDOR_ID, DEVICE_ID, INSTANCES, ExpressSasR6xx.class);	
	}
	

	
	protected ExpressSasR6xx(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		// A subsystem ID outside getAdapterName's switch leaves the name null.
		super(parent, handle, getAdapterName(properties), properties, ADAPTER_ID_LIST);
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
		return AttoHBAFamily.ESASRAID2;
	}

	

	/* (non-Javadoc)
	 * @see com.pelravex.vda.sensor.BuzzerSupport#getBuzzer()
	 */
	public Buzzer getBuzzer()
		throws SensorUnavailableException
	{
		// Delegates when the driver implements BuzzerSupport and otherwise throws. The message
		// tells a loaded driver that lacks the feature apart from no driver at all.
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
	 * @see com.pelravex.vda.sensor.CacheAssureSupport#getCacheAssureSensor()
	 */
	public CacheAssure getCacheAssureSensor()
		throws SensorUnavailableException
	{
		// Follows the same three cases as getBuzzer, testing CacheAssureSupport instead.
		final Object driver = super.getDriver();
		
		if (driver instanceof CacheAssureSupport)
		{
			final CacheAssureSupport cacheAssureSupport = (CacheAssureSupport)driver;
			
			return cacheAssureSupport.getCacheAssureSensor();
		}
		else if (driver != null)
		{
			throw new SensorUnavailableException(
				"The controller driver loaded does not support CacheAssure");
		}
		else
		{
			throw new SensorUnavailableException(
				"The controller driver must be loaded to access CacheAssure data");
		}
	}



	/* (non-Javadoc)
	 * @see com.pelravex.hba.vda.RaidSupport#newCapabilities()
	 */
	@Override
	public Capabilities newCapabilities(VdaProvider vda)
	{
		return new SasRaid2Capabilities(vda);
	}



	/* (non-Javadoc)
	 * @see com.pelravex.hba.AttoMassStorageController#createNvRam()
	 */
	@Override
	protected NvRam createNvRam(AttoHBADriver driver)
		throws NvRamException
	{
		final SasNvRam.PhyMuxing[] MUXING =
		{
			SasNvRam.PhyMuxing.DISABLED, SasNvRam.PhyMuxing._3_0GB
		};
		
		final int ssid = properties.getSubSystemID();
		
		// R680 and every unlisted model, including R6F0, R644 and R648, take the three-argument
		// form: spin-up delay on, LED control off. R60F turns spin-up delay off and LED control
		// on, and R608 turns both on. Because default shares R680's branch, a newly registered
		// subsystem ID silently gets R680's settings.
		switch (ssid)
		{
		case R680_SUBSYSTEM_ID:
		default:
			return new RaidNvRam(driver, MUXING, false);
		
		case R60F_SUBSYSTEM_ID:
			return new RaidNvRam(driver, MUXING, false, true);

		case R608_SUBSYSTEM_ID:
			return new RaidNvRam(driver, MUXING, true, true);
		}
	}



	@Override
	protected Flash createFlash(AttoHBADriver driver)
		throws FlashException
	{
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}

	
	
	/**
	 * Retrieves the name of this ExpressSas adapter based on the supplied PCI 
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
		// Keep this switch in step with INSTANCES so that no registered model is left with a null
		// name.
		final int ssid = properties.getSubSystemID();

		switch (ssid)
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
		}
		return null;
	}

}
