package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.Capability;
import com.pelravex.hba.vda.VdaProvider;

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
		final Map<Capability, Integer> caps = SasRaid2eCapabilities.createCapabilities();

		caps.put(Capability.SSD,					VERSION_1_00);

		return caps;
	}
}
