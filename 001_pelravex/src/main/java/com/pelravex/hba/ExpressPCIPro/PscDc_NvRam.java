/*
 * Adjusts the shared Express NVRAM for the PSC and DC adapters: every target may set a sync rate,
 * sync offsets range from 1 to 16, and only three rates are offered.
 */
package com.pelravex.hba.ExpressPCIPro;

import com.pelravex.hba.Express;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

/* package */ class PscDc_NvRam extends Express.CommonNvRam {
    private static final SymbiosNvRam.SyncRate[] SYNC_RATE_OPTIONS = {
        SymbiosNvRam.SyncRate._40, SymbiosNvRam.SyncRate._20, SymbiosNvRam.SyncRate._10
    };
	
	/* package */ PscDc_NvRam(NvRam.SPI spi) throws NvRamException {
		super(spi);
	}
	
	@Override
	public boolean supportsSyncRate(int target) {
		return true;
	}
	
	@Override
	protected int getSyncOffsetMin(int target) {
		return 1;
	}
	
	@Override
	protected int getSyncOffsetMax(int target) {
		return 16;
	}
	
	@Override
	public ScsiNvRam.SyncRate[] getSyncRateOptions() {
		return SYNC_RATE_OPTIONS;
	}
	
	@Override
	protected SymbiosNvRam.SyncRate getSyncRate(int period, boolean dtEnabled) {
		// Maps the stored period code to one of the three offered rates and ignores dtEnabled. Any
		// other code, such as 0x24, throws InternalError rather than returning null.
		switch (period) {
		case 0x30: return SymbiosNvRam.SyncRate._40;
		case 0x64: return SymbiosNvRam.SyncRate._20;
		case 0xC8: return SymbiosNvRam.SyncRate._10;
		default:   throw new InternalError("Unmapped sync rate value: "+period);
		}
	}

}
