/*
 * Non-volatile settings for this card family, offering the 1, 2 and 4 gigabit and automatic data
 * rates and reporting that PCI memory write and latency timer settings are not supported.
 */
package com.pelravex.hba.CelerityFC_DE4;

import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

class DE4_NvRam extends CelerityFC.CommonNvRam
{
	private static final FibreNvRam.DataRate [] DATA_RATE_SUPPORT =
	{
		FibreNvRam.DataRate.ONE_GIG, FibreNvRam.DataRate.TWO_GIG, FibreNvRam.DataRate.FOUR_GIG,
		FibreNvRam.DataRate.AUTO,
	};

	DE4_NvRam( NvRam.SPI spi )
		throws NvRamException
	{
		super( spi );
	}

	public FibreNvRam.DataRate [] getDataRateOptions()
	{
		return DATA_RATE_SUPPORT;
	}

	public boolean supportsPciMemoryWrite()
	{
		return false;
	}

	public boolean supportsPciLatencyTimer()
	{
		return false;
	}

}
