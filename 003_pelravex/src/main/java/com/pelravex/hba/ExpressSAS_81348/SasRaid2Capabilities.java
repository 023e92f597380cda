/*
 * Defines which RAID features a controller offers by mapping each Capability to the lowest CLI
 * firmware version that has it and passing that map to Capabilities. Local hot spares get their
 * own check with a specific message. The device-info version is capped for older firmware.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaException;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

class SasRaid2Capabilities extends Capabilities
{
	/**
	 * These constants are compared with getCliVersion() by plain integer order.
	 */
	private static final int VERSION_1_00 = 0x312E3030; /* 1.00 */
	private static final int VERSION_2_65 = 0x322E3635; /* 2.65 */
	private static final int VERSION_2_70 = 0x322E3730; /* 2.70 */
	private static final int VERSION_3_00 = 0x332E3030; /* 3.00 */

	
	SasRaid2Capabilities(VdaProvider spi) 
	{
		super(spi, createCapabilities());
	}

	/**
	 * The capabilities of the given R6xx adapter; every R6xx model has the same ones.
	 */
	SasRaid2Capabilities(VdaProvider spi, ExpressSasR6xx adapter)
	{
		this(spi);
	}

	
	
	/* (non-Javadoc)
	 * @see com.pelravex.hba.vda.Capabilities#checkSupported(com.pelravex.hba.vda.Capability)
	 */
	@Override
	public void checkSupported(Capability cap) 
		throws VdaException
	{
		// LOCAL_HOTSPARE is handled here rather than by super, so firmware below 2.65 gets an
		// explicit message. Every other capability goes to the base check.
		if (cap == Capability.LOCAL_HOTSPARE)
		{
			if (getCliVersion() < VERSION_2_65)
			{
				throw new VdaException("Local hotspare support requires firmware version 2.65 or later");
			}
		}
		else
		{
			super.checkSupported(cap);
		}
	}

	
	
	/* (non-Javadoc)
	 * @see com.pelravex.hba.vda.Capabilities#getLatestDevInfoVersion()
	 */
	@Override
	public int getLatestDevInfoVersion()
	{
		// Example: CLI version 2.68 is not below 2.65 but is below 2.70, so 2 is returned. Version
		// 3.00 reaches super.
		final int version = getCliVersion();
		
		if (version < VERSION_2_65)
		{
			return 1;
		}
		
		if (version < VERSION_2_70)
		{
			return 2;
		}
		
		return super.getLatestDevInfoVersion();
	}

	
	
	private static Map<Capability, Integer> createCapabilities()
	{
		// Builds a new map on each call. Entries at 1.00 apply from the first firmware,
		// LOCAL_HOTSPARE from 2.65 and SSD from 3.00.
		final Map<Capability, Integer> caps = new HashMap<Capability, Integer>();
		
		caps.put(Capability.IDENT_DEVICE, 			VERSION_1_00);
		caps.put(Capability.IDENT_GROUP, 			VERSION_1_00);
		caps.put(Capability.INITIALIZATION, 		VERSION_1_00);
		caps.put(Capability.ENCLOSURES, 			VERSION_1_00);
		caps.put(Capability.PASSTHRU, 				VERSION_1_00);
		caps.put(Capability.REBUILD_PRIORITY,		VERSION_1_00);
		caps.put(Capability.DEVICE_HEALTH, 			VERSION_1_00);
		caps.put(Capability.METRICS,				VERSION_1_00);
		caps.put(Capability.OEM_CONFIG,				VERSION_1_00);
		caps.put(Capability.RAID6,					VERSION_1_00);
		caps.put(Capability.OP_CTRL,				VERSION_1_00);
		caps.put(Capability.SECTOR_SCAN,			VERSION_1_00);
		caps.put(Capability.TASK_SCHEDULING,		VERSION_1_00);

		caps.put(Capability.LOCAL_HOTSPARE,			VERSION_2_65);
		
		caps.put(Capability.SSD,					VERSION_3_00);
		
		return caps;
	}
	
}
