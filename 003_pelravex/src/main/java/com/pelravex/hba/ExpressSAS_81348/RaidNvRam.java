/*
 * Holds one model's NVRAM feature set for these SAS RAID controllers on top of
 * ExpressSasRaid.CommonNvRam. Each constructor takes either port-configuration options or
 * phy-muxing options, never both, plus flags for spin-up delay and LED control. The support
 * queries below only read those fields.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressSasRaid;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

class RaidNvRam extends ExpressSasRaid.CommonNvRam
{
	private final SasNvRam.Ports[] portCfg;
	private final boolean spinupDelay;
	private final SasNvRam.PhyMuxing[] muxing;
	private final boolean ledCtrl;

	
	
	/**
	 * Port-configuration form: muxing stays null and LED control is off. The three-argument
	 * overloads differ only in array type and in what the boolean means, so a null array must be
	 * cast to pick one.
	 */
	RaidNvRam(AttoHBADriver driver, SasNvRam.Ports[] portCfg, boolean spinupDelay)
		throws NvRamException
	{
		super(driver);
		
		this.portCfg = portCfg;
		this.spinupDelay = spinupDelay;
		
		this.muxing = null;
		this.ledCtrl = false;
	}
	
	
	
	/**
	 * Defaults spin-up delay to on.
	 */
	RaidNvRam(AttoHBADriver driver, SasNvRam.Ports[] portCfg)
		throws NvRamException
	{
		this(driver, portCfg, true);
	}

	
	
	RaidNvRam(AttoHBADriver driver, SasNvRam.PhyMuxing[] muxing, boolean spinupDelay, boolean ledCtrl)
		throws NvRamException
	{
		super(driver);
		
		this.portCfg = null;
		this.spinupDelay = spinupDelay;
		
		this.muxing = muxing;
		this.ledCtrl = ledCtrl;
	}

	
	
	/**
	 * Defaults spin-up delay to on; here the boolean is LED control.
	 */
	RaidNvRam(AttoHBADriver driver, SasNvRam.PhyMuxing[] muxing, boolean ledCtrl)
		throws NvRamException
	{
		this(driver, muxing, true, ledCtrl);
	}

	
	
	@Override
	public boolean supportsPortConfiguration()
	{
		return portCfg != null;
	}

	
	
	@Override
	public SasNvRam.Ports[] getPortConfigurationOptions()
	{
		if (portCfg != null)
		{
			// Returns a copy so callers cannot alter the stored options.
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
		// True only when muxing options exist and phy is below the phy count. getPhyMuxingOptions
		// returns the same options for every phy.
		return muxing != null && phy < getPhyCount();
	}

	
	
	@Override
	public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy)
	{
		if (muxing != null)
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
