package com.pelravex.hba.nvram;

/**
 * NVRAM of the Ultra320 ExpressPCI adapters. The settings and their nested types are those of
 * {@link ScsiNvRam}.
 */
public abstract class U320NvRam extends ScsiNvRam {

    /**
     * Length of the Ultra320 NVRAM image in bytes.
     */
    private static final int LENGTH = 0x100;

    protected U320NvRam(NvRam.SPI spi) throws NvRamException {
        super(spi, LENGTH);
    }

}
