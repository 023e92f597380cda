/*
 * Lists the RAID capabilities for the controllers that use this class, all available from version
 * 1.00. The set matches SasRaid2Capabilities' base set, with local hot spares from the start, plus
 * adapter identification and adapter info, but without SSD. It adds no version checks, leaving
 * checkSupported and the device-info version to Capabilities.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaProvider;

import java.util.HashMap;
import java.util.Map;

class SasRaid2eCapabilities extends Capabilities
{
	private static final int VERSION_1_00 = 0x312E3030; /* 1.00 */

	SasRaid2eCapabilities(VdaProvider spi) 
	{
		super(spi, createCapabilities());
	}

	
	
	/* (non-Javadoc)
	 * @see com.pelravex.hba.vda.Capabilities#getLatestDevInfoVersion()
	 */
	@Override
	public int getLatestDevInfoVersion()
	{
		// Delegates unchanged, whereas SasRaid2Capabilities caps the version for firmware below
		// 2.70.
		return super.getLatestDevInfoVersion();
	}



	/**
	 * Package-visible and static, and builds a fresh map on each call.
	 */
	static Map<Capability, Integer> createCapabilities()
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
		
		return caps;
	}
	
}
