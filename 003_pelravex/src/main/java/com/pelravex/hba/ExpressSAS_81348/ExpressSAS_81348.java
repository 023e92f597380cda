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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressSAS_81348 extends AttoMassStorageController
	implements PciePropertySupport, RaidSupport
{
	public static final int VENDOR_ID					 = 0x117c;
	public static final int DEVICE_ID					 = 0x002c;


	
	private static final int R380_SUBSYSTEM_ID  		 = 0x002c;
	private static final int R348_SUBSYSTEM_ID		 	 = 0x002d;
	private static final int R30F_SUBSYSTEM_ID  		 = 0x0041;
	
	/**
	 * Integer.toHexString drops leading zeros, so 0x002d becomes "pci117c,2d". DEVICE_ID equals
	 * R380_SUBSYSTEM_ID, so its entry also stands for R380 as "pci117c,2c".
	 */
	private static final List<String> CLASS_IDENTIFIERS		
		= Arrays.asList(
		new String[] { "ATTO,ExpressSAS_81348", 
			"pci117c," + Integer.toHexString(DEVICE_ID),
			"pci117c," + Integer.toHexString(R348_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(R30F_SUBSYSTEM_ID),
		});

	
	/* static initialization */
	static
	{
		// Runs once when the class is initialized, binding all three subsystem IDs under one
		// vendor and device ID to this class.
		int[] ssid =
		{
			R380_SUBSYSTEM_ID, R348_SUBSYSTEM_ID, R30F_SUBSYSTEM_ID,
		};
		
		DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssid, ExpressSAS_81348.class);
	}
	

	
	/**
	 * Constructs a new controller that extends the <code>{@link AttoMassStorageController}</code>
	 * device driver handle. NOTE: This constructor is for use by the
	 * <code>{@link DefaultFactory}</code> implementation and normally should 
	 * not be called directly.
	 * 
	 * @param parent
	 * 			The parent device of this device's driver. 
	 * 
	 * @param handle
	 * 			The driver instance handle (controller).
	 * 
	 * @param properties
	 * 			The properties of the PCI-Express device that this device 
	 * 			driver instance is attached to.
	 */
	protected ExpressSAS_81348(Device parent, SystemObject.Handle handle,
			PciDevice.Properties properties)
	{
		// getAdapterName must be static because it runs before the superclass constructor. It
		// yields null for an unlisted subsystem ID.
		super(parent, handle, getAdapterName(properties), properties, 
				CLASS_IDENTIFIERS);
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
		return AttoHBAFamily.ESASRAID;
	}



	/* (non-Javadoc)
	 * @see com.pelravex.hba.vda.RaidSupport#newCapabilities()
	 */
	@Override
	public Capabilities newCapabilities(VdaProvider vda)
	{
		return new SasRaidCapabilities(vda);
	}



	/* (non-Javadoc)
	 * @see com.pelravex.hba.AttoMassStorageController#createNvRam()
	 */
	@Override
	protected NvRam createNvRam(AttoHBADriver driver)
		throws NvRamException
	{
		final int ssid = properties.getSubSystemID();
		
		switch (ssid)
		{
		// R348 offers two port layouts and keeps spin-up delay, because the two-argument
		// constructor passes true.
		case R348_SUBSYSTEM_ID:
			SasNvRam.Ports[] ports = { SasNvRam.Ports._4_INTERN_4_EXTERN, SasNvRam.Ports._8_INTERNAL };
			return new RaidNvRam(driver, ports);
		case R30F_SUBSYSTEM_ID:
			// The cast selects the Ports[] constructor; a bare null would match both
			// three-argument RaidNvRam constructors. R30F gets no port configuration and no
			// spin-up delay.
			return new RaidNvRam(driver, (SasNvRam.Ports[]) null, false);
		}
		// R380 and any unlisted subsystem ID get no port configuration but keep spin-up delay.
		return new RaidNvRam(driver, (SasNvRam.Ports[]) null);
	}



	@Override
	protected Flash createFlash(AttoHBADriver driver)
		throws FlashException
	{
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}

	
	
	/**
	 * Retrieves the name of this ExpressSAS adapter based on the supplied PCI 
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
		final int ssid = properties.getSubSystemID();

		switch (ssid)
		{
		case R380_SUBSYSTEM_ID:
			return "ExpressSAS R380";
			
		case R348_SUBSYSTEM_ID:
			return "ExpressSAS R348";
		
		case R30F_SUBSYSTEM_ID:
			return "ExpressSAS R30F";
		}
		return null;
	}

}
