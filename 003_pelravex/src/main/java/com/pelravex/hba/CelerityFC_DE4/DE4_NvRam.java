/*
 * Holds the NVRAM settings for one fibre adapter model on top of CelerityFC.CommonNvRam. It limits
 * data rates to ONE_GIG through FOUR_GIG plus AUTO, and reports PCI memory write and latency timer
 * as unsupported. It can be built from a driver or an NvRam.SPI, and either is passed straight to
 * the base.
 */
package com.pelravex.hba.CelerityFC_DE4;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

class DE4_NvRam
    extends CelerityFC.CommonNvRam
{
    /**
     * This single static array is returned to every caller of getDataRateOptions.
     */
    private static final FibreNvRam.DataRate[] DATA_RATE_SUPPORT = new FibreNvRam.DataRate[]
    {
        FibreNvRam.DataRate.ONE_GIG,
        FibreNvRam.DataRate.TWO_GIG,
        FibreNvRam.DataRate.FOUR_GIG,
        FibreNvRam.DataRate.AUTO,
    };

    DE4_NvRam(AttoHBADriver driver)
        throws NvRamException
    {
        super(driver);
    }

    DE4_NvRam(NvRam.SPI spi)
        throws NvRamException
    {
        super(spi);
    }

    @Override
    public FibreNvRam.DataRate[] getDataRateOptions() {
        return DATA_RATE_SUPPORT;
    }

    @Override
    public boolean supportsPciMemoryWrite() {
        return (false);
    }
    @Override
    public boolean supportsPciLatencyTimer() {
        return (false);
    }
}
