package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The RAID capabilities of the first ExpressSAS RAID adapters (R380, R348): the base set from
 * firmware 1.00, without local hot spares, SSD groups or adapter identification.
 */
class SasRaidCapabilities extends Capabilities
{
	private static final int VERSION_1_00 = 0x312E3030; /* 1.00 */

	SasRaidCapabilities(VdaProvider spi)
	{
		super(spi, createCapabilities());
	}

	/**
	 * These adapters report device information in its first version only.
	 */
	@Override
	public int getLatestDevInfoVersion()
	{
		return 1;
	}

	private static Map<Capability, Integer> createCapabilities()
	{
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

		return caps;
	}
}
