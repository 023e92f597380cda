/*
 * Describes this Celerity Fibre Channel adapter's NVRAM options on top of the shared CommonNvRam.
 * It offers 2, 4 and 8 Gb data rates plus auto, and reports that PCI memory-write and
 * latency-timer settings are not supported.
 */
package com.pelravex.hba.CelerityFC_QE8p;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

class QE8p_NvRam extends CelerityFC.CommonNvRam
{
	private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT =
	{
		FibreNvRam.DataRate.TWO_GIG, FibreNvRam.DataRate.FOUR_GIG, FibreNvRam.DataRate.EIGHT_GIG,
		FibreNvRam.DataRate.AUTO
	};

	
	
	/**
	 * Both constructors only pass their source, a driver or an SPI interface, to CommonNvRam, and
	 * let any NvRamException it throws propagate.
	 */
	QE8p_NvRam(AttoHBADriver driver)
		throws NvRamException
	{
		super(driver);
	}

	QE8p_NvRam(NvRam.SPI spi)
		throws NvRamException
	{
		super(spi);
	}

	
	
	@Override
	public FibreNvRam.DataRate[] getDataRateOptions()
	{
		return DATA_RATE_SUPPORT;
	}

	
	
	/* (non-Javadoc)
	* @see com.pelravex.hba.CelerityFC.CommonNvRam#supportsPciMemoryWrite()
	*/
	@Override
	public boolean supportsPciMemoryWrite()
	{
		return false;
	}

	
	
	/* (non-Javadoc)
	* @see com.pelravex.hba.CelerityFC.CommonNvRam#supportsPciLatencyTimer()
	*/
	@Override
	public boolean supportsPciLatencyTimer()
	{
		return false;
	}

}
