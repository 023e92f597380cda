/*
 * NvRam variant for these controllers, built either directly or through NvRamBuilder. The LED flag
 * and the muxing array chosen at construction decide what it reports about virtual SES mode and
 * phy muxing.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressSasHba;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

/**
 * NvRam implementation for the ExpressSAS_PM8001 devices.
 */
class SashaNvRam extends ExpressSasHba.CommonNvRam {
    private final boolean               ledCtrl;
    /**
     * A null array means phy muxing is not offered. Otherwise every phy shares the same options.
     */
    private final SasNvRam.PhyMuxing[]  muxing;

    SashaNvRam(AttoHBADriver driver) throws NvRamException {
        this(driver, false);
    }

    SashaNvRam(AttoHBADriver driver, boolean ledCtrl) throws NvRamException {
        this(driver, ledCtrl, null);
    }

    SashaNvRam(AttoHBADriver driver, boolean ledCtrl, SasNvRam.PhyMuxing[] muxing) throws NvRamException {
        super(driver);
        this.ledCtrl = ledCtrl;
        this.muxing = muxing;
    }

    @Override
    public int getPhyCount() {
        // Fixed at 16 phys; the muxing and speed support checks use it as their upper bound.
        return 0x10;
    }

    @Override
    public boolean supportsPhyMuxing(int phy) {
        return (muxing != null && phy < getPhyCount());
    }

    @Override
    public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy) {
        // Returns a copy so callers cannot change the shared options array. The result is the same
        // for every phy.
        if (muxing != null)
            return muxing.clone();
        else
            return null;
    }

    @Override
    public SasNvRam.PhySpeed[] getPhySpeedOptions(int phy) {
        return new SasNvRam.PhySpeed[] { SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._6_0GB, SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB };
    }

    @Override
    public boolean supportsPhySpeed(int phy) {
        return (phy < getPhyCount());
    }

    @Override
    public boolean supportsVirtualSesMode() {
        // True only when the LED controller flag was set, as createNvRam does for H608 and H60F.
        return ledCtrl;
    }
}
