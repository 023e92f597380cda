/*
 * Holds per-model feature flags for RAID adapter NVRAM on top of ExpressSasRaid.CommonNvRam and
 * reports them through the support queries. The constructors come in two pairs. One pair sets port
 * configuration options and clears PHY muxing and LED control; the other sets muxing and LED
 * control and clears the port options, so no instance offers both port configuration and muxing.
 * In each pair the shorter constructor turns spinup delay on.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

/**
	An ExpressSasRaid.CommonNvRam with per-model port configuration, spinup delay,
	PHY muxing and LED control options
*/
class RaidNvRam extends ExpressSasRaid.CommonNvRam
{
	private final SasNvRam.Ports[]	portCfg;
	private final boolean			spinupDelay;
	private final SasNvRam.PhyMuxing[]	muxing;
	private final boolean			ledCtrl;
	
	RaidNvRam(NvRam.SPI spi, SasNvRam.Ports[] portCfg, boolean spinupDelay) throws NvRamException
	{
		super(spi);
		this.portCfg = portCfg;
		this.spinupDelay = spinupDelay;
		
		muxing = null;
		ledCtrl = false;
	}
	
	RaidNvRam(NvRam.SPI spi, SasNvRam.Ports[] portCfg) throws NvRamException
	{
		this(spi, portCfg, true);
	}
	
	RaidNvRam(NvRam.SPI spi, SasNvRam.PhyMuxing[] muxing, boolean spinupDelay, boolean ledCtrl) throws NvRamException
	{
		super(spi);
		this.portCfg = null;
		this.spinupDelay = spinupDelay;
		this.muxing = muxing;
		this.ledCtrl = ledCtrl;
	}
	
	RaidNvRam(NvRam.SPI spi, SasNvRam.PhyMuxing[] muxing, boolean ledCtrl) throws NvRamException
	{
		this(spi, muxing, true, ledCtrl);
	}
	
	@Override
	public boolean supportsPortConfiguration()
	{
		return portCfg != null;
	}
	
	@Override
	public SasNvRam.Ports[] getPortConfigurationOptions()
	{
		if(portCfg != null)
		{
			// Hands out a copy, so callers cannot change the options stored for this adapter.
			final SasNvRam.Ports[] p = new SasNvRam.Ports[portCfg.length];
			System.arraycopy(portCfg, 0, p, 0, p.length);
			return p;
		}
		
		return null;
	}
	
	@Override
	public boolean supportsSpinupDelay()
	{
		return spinupDelay;
	}
	
	@Override
	public boolean supportsPhyMuxing(int phy)
	{
		// Answers per PHY and is true only for indexes below getPhyCount(); getPhyMuxingOptions
		// ignores the index and gives every PHY the same choices.
		return muxing != null && phy < getPhyCount();
	}
	
	@Override
	public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy)
	{
		if(muxing != null)
		{
			final SasNvRam.PhyMuxing[] m = new SasNvRam.PhyMuxing[muxing.length];
			System.arraycopy(muxing, 0, m, 0, m.length);
			return m;
		}
		
		return null;
	}
	
	@Override
	public boolean supportsVirtualSesMode()
	{
		return ledCtrl;
	}
}
