package com.pelravex.hba.nvram;

/**
 * NVRAM of the Symbios based ExpressPCI (Ultra, Ultra2 and Ultra160) adapters. The settings and
 * their nested types are those of {@link ScsiNvRam}.
 */
public abstract class SymbiosNvRam extends ScsiNvRam {

    /**
     * Length of the Symbios NVRAM image in bytes.
     */
    private static final int LENGTH = 0x100;

    protected SymbiosNvRam(NvRam.SPI spi) throws NvRamException {
        super(spi, LENGTH);
    }

}
