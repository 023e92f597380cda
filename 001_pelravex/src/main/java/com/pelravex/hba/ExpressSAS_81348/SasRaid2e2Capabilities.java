package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The RAID capabilities of the ThunderStream SC 4808D: those of the other ThunderStream adapters
 * (SasRaid2eCapabilities), plus SSD groups.
 */
class SasRaid2e2Capabilities extends Capabilities
{
	private static final int VERSION_1_00 = 0x312E3030; /* 1.00 */

	SasRaid2e2Capabilities(VdaProvider spi)
	{
		super(spi, createCapabilities());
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
		caps.put(Capability.LOCAL_HOTSPARE,			VERSION_1_00);

		caps.put(Capability.IDENT_ADAPTER, 			VERSION_1_00);
		caps.put(Capability.ADAPTER_INFO, 			VERSION_1_00);

		caps.put(Capability.SSD,					VERSION_1_00);

		return caps;
	}
}
