/*
 * NvRam for this adapter family with a fixed count of 16 PHYs, each offering the same four speed
 * options. LED control and the muxing options are fixed at construction and decide virtual SES
 * mode and muxing support.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.ExpressSasHba;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

class SashaNvRam extends ExpressSasHba.CommonNvRam
{
	private final boolean ledCtrl;
	private final SasNvRam.PhyMuxing [] muxing;
	
	SashaNvRam(NvRam.SPI spi) throws NvRamException
	{
		this(spi, false);
	}

	SashaNvRam(NvRam.SPI spi, boolean ledCtrl) throws NvRamException
	{
		this(spi, ledCtrl, null);
	}

	SashaNvRam(NvRam.SPI spi, boolean ledCtrl, SasNvRam.PhyMuxing [] muxing) throws NvRamException
	{
		super(spi);
		this.ledCtrl = ledCtrl;
		this.muxing = muxing;
	}
	
	public int getPhyCount()
	{
		return 16;
	}
	
	public boolean supportsPhyMuxing(int phy)
	{
		// Muxing is offered only when options were given; then any phy below 16 qualifies.
		return muxing != null && phy < getPhyCount();
	}
	
	public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy)
	{
		// A copy is returned, so callers cannot alter the stored options.
		return muxing != null ? muxing.clone() : null;
	}
	
	public SasNvRam.PhySpeed[] getPhySpeedOptions(int phy)
	{
		return new SasNvRam.PhySpeed[]
		{
			SasNvRam.PhySpeed.AUTO,
			
			SasNvRam.PhySpeed._6_0GB,
			SasNvRam.PhySpeed._3_0GB,
			SasNvRam.PhySpeed._1_5GB
		};
	}

	public boolean supportsPhySpeed(int phy)
	{
		return phy < getPhyCount();
	}
	
	public boolean supportsVirtualSesMode()
	{
		return ledCtrl;
	}
	
}
