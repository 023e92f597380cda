package com.pelravex.hba.ExpressPCIFC2300;

import com.pelravex.hba.ExpressFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

/**
 * The NVRAM interface for the FC 2300 adapters.
 *
 */
final class FC2300_NvRam extends ExpressFC.CommonNvRam {
	/**
	 * Shared by every instance and returned as is from getDataRateOptions. The order is 1 Gb, 2
	 * Gb, then automatic.
	 */
	private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = new FibreNvRam.DataRate[] {
		FibreNvRam.DataRate.ONE_GIG,
		FibreNvRam.DataRate.TWO_GIG,
		FibreNvRam.DataRate.AUTO
	};
	
	/**
	 * Constructor.
	 * 
	 * @param spi the I/O interface to the SPI.
	 * 
	 * @throws NvRamException if the NVRAM cannot be accessed.
	 */
	FC2300_NvRam(NvRam.SPI spi) throws NvRamException {
		super(spi);
	}

	/**
	 * Indicates whether a data rate is supported.
	 * 
	 * @return {@code true} if the data rate is supported.
	 */
	@Override
	public boolean supportsDataRate() {
		// Always true for this adapter, overriding CommonNvRam.
		return true;
	}
	
	/**
	 * Obtains an array of the data rate options supported by this
	 * NVRAM device.
	 * 
	 * @return the array of data rate options supported by this NVRAM.
	 */
	@Override
	public FibreNvRam.DataRate[] getDataRateOptions() {
		return DATA_RATE_SUPPORT;
	}
}
