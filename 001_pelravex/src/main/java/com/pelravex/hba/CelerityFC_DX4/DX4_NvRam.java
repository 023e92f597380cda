/*
 * Non-volatile settings for this card family, offering the 1, 2 and 4 gigabit and automatic data
 * rates and keeping every other behaviour of the common base.
 */
package com.pelravex.hba.CelerityFC_DX4;

import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

class DX4_NvRam extends CelerityFC.CommonNvRam
{
	private static final FibreNvRam.DataRate [] DATA_RATE_SUPPORT =
	{
		FibreNvRam.DataRate.ONE_GIG, FibreNvRam.DataRate.TWO_GIG, FibreNvRam.DataRate.FOUR_GIG,
		FibreNvRam.DataRate.AUTO,
	};

	DX4_NvRam( NvRam.SPI spi )
		throws NvRamException
	{
		super( spi );
	}

	public FibreNvRam.DataRate [] getDataRateOptions()
	{
		return DATA_RATE_SUPPORT;
	}

}
