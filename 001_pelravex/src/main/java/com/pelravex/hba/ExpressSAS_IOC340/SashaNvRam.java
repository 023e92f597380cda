/*
 * Adds to ExpressSasHba.CommonNvRam only a constructor-fixed answer to whether spinup delay is
 * supported.
 */
package com.pelravex.hba.ExpressSAS_IOC340;

import com.pelravex.hba.ExpressSasHba;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

class SashaNvRam extends ExpressSasHba.CommonNvRam
{
	private final boolean	spinupDelay;
	
	SashaNvRam(NvRam.SPI spi, boolean spinupDelay) throws NvRamException
	{
		super(spi);
		this.spinupDelay = spinupDelay;
	}
	
	@Override
	public boolean supportsSpinupDelay()
	{
		return spinupDelay;
	}
}
