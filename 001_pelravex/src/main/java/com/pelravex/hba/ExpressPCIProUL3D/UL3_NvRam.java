/*
 * Describes the NVRAM settings of the UL3 adapters on top of the shared Express NVRAM layout.
 * Every target supports a minimum single-ended period and a sync rate, with sync offsets from 1 to
 * 62. getSyncRate turns a stored period value and a DT flag into one of the thirteen rates in
 * SYNC_RATE_OPTIONS. The option arrays are built once in a static initializer and returned as they
 * are.
 */
package com.pelravex.hba.ExpressPCIProUL3D;

import com.pelravex.hba.Express;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

class UL3_NvRam extends Express.CommonNvRam
{
	@Override
	public boolean supportsMinSEPeriod()
	{
		return (true);
	}

	@Override
	public boolean supportsSyncRate(int target)
	{
		return (true);
	}

	@Override
	protected int getSyncOffsetMin(int target)
	{
		return (1);
	}

	@Override
	protected int getSyncOffsetMax(int target)
	{
		return (62);
	}

	@Override
	public ScsiNvRam.MinSEPeriod[] getMinSEPeriodOptions()
	{
		return (MIN_SE_PERIOD_OPTIONS);
	}

	@Override
	public ScsiNvRam.SyncRate[] getSyncRateOptions()
	{
		return (SYNC_RATE_OPTIONS);
	}

	@Override
	protected SymbiosNvRam.SyncRate getSyncRate(int period, boolean isDoubleTransition)
	{
		// The DT flag affects only periods 40, 48, 72 and 100. Period 36 always gives _160_DT, and
		// 44, 124, 148 and 200 always give single-transition rates.
		switch (period)
		{
		case 36: return (SymbiosNvRam.SyncRate._160_DT);

		case 40: return (isDoubleTransition ? SymbiosNvRam.SyncRate._80_DT : SymbiosNvRam.SyncRate._80_ST);
		case 44: return (SymbiosNvRam.SyncRate._53_3_ST);

		case 48: return (isDoubleTransition ? SymbiosNvRam.SyncRate._40_DT : SymbiosNvRam.SyncRate._40_ST);
		case 72: return (isDoubleTransition ? SymbiosNvRam.SyncRate._26_7_DT : SymbiosNvRam.SyncRate._26_7_ST);
		case 100: return (isDoubleTransition ? SymbiosNvRam.SyncRate._20_DT : SymbiosNvRam.SyncRate._20_ST);
		case 124: return (SymbiosNvRam.SyncRate._16_ST);
		case 148: return (SymbiosNvRam.SyncRate._13_3_ST);
		case 200: return (SymbiosNvRam.SyncRate._10_ST);
		}

		// Any period outside the listed cases, for example 60, ends here rather than returning
		// null.
		throw (new InternalError("Unmapped sync rate value: " + period));
	}

	////////////////////////////////////////////////////////////////////////////

	UL3_NvRam(NvRam.SPI spi)
	throws
		NvRamException
	{
		super(spi);
	}

	////////////////////////////////////////////////////////////////////////////

	private static final SymbiosNvRam.MinSEPeriod[]	MIN_SE_PERIOD_OPTIONS;
	private static final SymbiosNvRam.SyncRate[]		SYNC_RATE_OPTIONS;

	static
	{
		MIN_SE_PERIOD_OPTIONS = new SymbiosNvRam.MinSEPeriod[] {
			SymbiosNvRam.MinSEPeriod._40,
			SymbiosNvRam.MinSEPeriod._20,
			SymbiosNvRam.MinSEPeriod._10
		};

		// The order runs fastest to slowest. It holds exactly the thirteen rates that getSyncRate
		// can return.
		SYNC_RATE_OPTIONS = new SymbiosNvRam.SyncRate[] {
			SymbiosNvRam.SyncRate._160_DT,
			SymbiosNvRam.SyncRate._80_DT, SymbiosNvRam.SyncRate._80_ST,
			SymbiosNvRam.SyncRate._53_3_ST,
			SymbiosNvRam.SyncRate._40_DT, SymbiosNvRam.SyncRate._40_ST,
			SymbiosNvRam.SyncRate._26_7_DT, SymbiosNvRam.SyncRate._26_7_ST,
			SymbiosNvRam.SyncRate._20_DT, SymbiosNvRam.SyncRate._20_ST,
			SymbiosNvRam.SyncRate._16_ST,
			SymbiosNvRam.SyncRate._13_3_ST,
			SymbiosNvRam.SyncRate._10_ST
		};
	}
}
