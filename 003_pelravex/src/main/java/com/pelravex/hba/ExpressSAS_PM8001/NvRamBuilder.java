package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

/**
 * A class that helps building SashaNvRam objects.
 */
public class NvRamBuilder {
    private final AttoHBADriver driver;
    private boolean             ledCtrl = false;
    /**
     * Null means no phy muxing, and SashaNvRam.supportsPhyMuxing then returns false for every phy.
     */
    private SasNvRam.PhyMuxing[] muxing = null;

    /**
     * Constructs builder with the requred parameter
     *
     * @param driver the driver that will be used to communicate with the
     *               HBA the NvRam represents
     */
    public NvRamBuilder(AttoHBADriver driver) {
        this.driver = driver;
    }

    /**
     * Specify if the LED controller is enabled for the device
     */
    public NvRamBuilder enableLedCtrl(boolean enabled) {
        this.ledCtrl = enabled;
        return this;
    }

    /**
     * Specify the available PhyMuxing options for the devices. When there are
     * multiple PhyMuxing options each Phy has the same options.
     */
    public NvRamBuilder enableMuxing(SasNvRam.PhyMuxing... muxing) {
        // The array is copied so later changes by the caller do not reach the NvRam. Calling with
        // no arguments stores an empty array, not null.
        this.muxing = muxing.clone();
        return this;
    }

    /**
     * Creates SashaNvRam object with specified arguments.
     *
     * @return new SashaNvRam
     *
     * @throws NvRamException when creation of the SashaNvRam fails.
     */
    public SashaNvRam create() throws NvRamException {
        return new SashaNvRam(driver, ledCtrl, muxing);
    }


}
