/*
 * Collects LED control and PHY muxing settings for a SashaNvRam, defaulting to LED off and no
 * muxing, then builds it in create.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

/** Currently used by the H6F0GT. */
class NvRamBuilder
{
	private final NvRam.SPI spi;
	
	private boolean ledCtrl = false;
	private SasNvRam.PhyMuxing [] muxing = null;
	
	NvRamBuilder(NvRam.SPI spi) { this.spi = spi; }
	
	public NvRamBuilder enableLedCtrl(boolean enabled)
	{
		ledCtrl = enabled;
		return this;
	}
	
	public NvRamBuilder enableMuxing(SasNvRam.PhyMuxing ... muxing)
	{
		// The array is cloned so later changes to the caller's array do not reach the NvRam.
		this.muxing = muxing.clone();
		
		return this;
	}
	
	public SashaNvRam create() throws NvRamException
	{
		return new SashaNvRam(spi, ledCtrl, muxing);
	}
}
