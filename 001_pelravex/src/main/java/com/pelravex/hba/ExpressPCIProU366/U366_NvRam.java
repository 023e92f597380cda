/*
 * Adjusts the shared Express NVRAM for the U366 adapters. Minimum single-ended period and sync
 * rate are both supported for every target, with three period choices and thirteen rates. Sync
 * offsets range from 1 to 62. Stored period codes translate to rates through getSyncRate, where
 * the DT flag chooses between paired double- and single-transition entries.
 */
package com.pelravex.hba.ExpressPCIProU366;

import com.pelravex.hba.Express;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

/* package */ class U366_NvRam extends Express.CommonNvRam {
    /**
     * These three choices are offered because supportsMinSEPeriod returns true.
     */
    private static final SymbiosNvRam.MinSEPeriod[] MIN_SE_PERIOD_OPTIONS = {
        SymbiosNvRam.MinSEPeriod._40, SymbiosNvRam.MinSEPeriod._20, SymbiosNvRam.MinSEPeriod._10
    };
  
    /**
     * Ordered from fastest to slowest; only 160 is DT-only, and 53.3, 16, 13.3 and 10 are ST-only.
     */
    private static final SymbiosNvRam.SyncRate[] SYNC_RATE_OPTIONS = {
        SymbiosNvRam.SyncRate._160_DT, SymbiosNvRam.SyncRate._80_DT, SymbiosNvRam.SyncRate._80_ST, SymbiosNvRam.SyncRate._53_3_ST,
        SymbiosNvRam.SyncRate._40_DT, SymbiosNvRam.SyncRate._40_ST, SymbiosNvRam.SyncRate._26_7_DT, SymbiosNvRam.SyncRate._26_7_ST,
        SymbiosNvRam.SyncRate._20_DT, SymbiosNvRam.SyncRate._20_ST, SymbiosNvRam.SyncRate._16_ST, SymbiosNvRam.SyncRate._13_3_ST, SymbiosNvRam.SyncRate._10_ST
    };
	
	/* package */ U366_NvRam(NvRam.SPI spi) throws NvRamException {
		super(spi);
	}

    @Override
    public boolean supportsMinSEPeriod() {
    	return true;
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
		return 62;
	}
	
    @Override
    public ScsiNvRam.MinSEPeriod[] getMinSEPeriodOptions() {
    	return MIN_SE_PERIOD_OPTIONS;
    }
    
    @Override
    public ScsiNvRam.SyncRate[] getSyncRateOptions() {
    	return SYNC_RATE_OPTIONS;
    }

    @Override
    protected SymbiosNvRam.SyncRate getSyncRate(int period, boolean dtEnabled) {
        // Codes 0x28, 0x30, 0x48 and 0x64 pick DT or ST from dtEnabled, while the others ignore
        // it; for example, 0x48 with dtEnabled false gives _26_7_ST. Unmapped codes throw
        // InternalError.
        switch (period) {
        case 0x24: return SymbiosNvRam.SyncRate._160_DT;
        case 0x28: return dtEnabled ? SymbiosNvRam.SyncRate._80_DT : SymbiosNvRam.SyncRate._80_ST;
        case 0x2C: return SymbiosNvRam.SyncRate._53_3_ST;
        case 0x30: return dtEnabled ? SymbiosNvRam.SyncRate._40_DT : SymbiosNvRam.SyncRate._40_ST;
        case 0x48: return dtEnabled ? SymbiosNvRam.SyncRate._26_7_DT : SymbiosNvRam.SyncRate._26_7_ST;
        case 0x64: return dtEnabled ? SymbiosNvRam.SyncRate._20_DT : SymbiosNvRam.SyncRate._20_ST;
        case 0x7C: return SymbiosNvRam.SyncRate._16_ST;
        case 0x94: return SymbiosNvRam.SyncRate._13_3_ST;
        case 0xC8: return SymbiosNvRam.SyncRate._10_ST;
        default:   throw new InternalError("Unmapped sync rate value: " + period);
        }
    }
	
}
