package com.pelravex.hba.CelerityFC_QE8;

import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

/**
 * NvRam manager for Celerity 8 gig Fibre Channel adapter.
 */

class QE8_NvRam extends CelerityFC.CommonNvRam {

    /** The data rate options supported by the 8 gig Celerity FC adapters. */
    private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = { FibreNvRam.DataRate.TWO_GIG, FibreNvRam.DataRate.FOUR_GIG, FibreNvRam.DataRate.EIGHT_GIG, FibreNvRam.DataRate.AUTO };

    QE8_NvRam(NvRam.SPI spi) throws NvRamException {
        super(spi);
    }

    /**
     * Returns the shared static array, so a caller that modifies it changes the options for every
     * instance.
     */
    @Override
    public FibreNvRam.DataRate[] getDataRateOptions() {
        return DATA_RATE_SUPPORT;
    }

    /**
     * Both PCI settings below are reported as unsupported on this adapter.
     */
    @Override
    public boolean supportsPciMemoryWrite() {
        return false;
    }

    @Override
    public boolean supportsPciLatencyTimer() {
        return false;
    }
}
