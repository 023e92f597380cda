/*
 * Turns on the data-rate NVRAM setting for this Express PCI Fibre Channel adapter, offering 1 Gb,
 * 2 Gb or auto, and otherwise relies on ExpressFC.CommonNvRam. The driver and SPI constructors
 * only pass their source to that base.
 */
package com.pelravex.hba.ExpressPCIFC2312;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

final class FC2312_NvRam extends ExpressFC.CommonNvRam
{
	private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT =
	{
		FibreNvRam.DataRate.ONE_GIG, FibreNvRam.DataRate.TWO_GIG, FibreNvRam.DataRate.AUTO
	};

	
	FC2312_NvRam(AttoHBADriver driver)
		throws NvRamException
	{
		super(driver);
	}

	FC2312_NvRam(NvRam.SPI spi)
		throws NvRamException
	{
		super(spi);
	}
	
	@Override
	public boolean supportsDataRate()
	{
		return true;
	}

	
	
	@Override
	public FibreNvRam.DataRate[] getDataRateOptions()
	{
		return DATA_RATE_SUPPORT;
	}

}
