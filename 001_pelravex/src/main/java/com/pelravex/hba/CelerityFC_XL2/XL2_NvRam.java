package com.pelravex.hba.CelerityFC_XL2;

import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

/**
 * Handles reading and writing of NvRam on a Celerity XL2 FC adapter.
 */

final class XL2_NvRam extends CelerityFC.CommonNvRam {

    /**
     * The default base constructor.
     * @param spi The SPI interface used to read and write data
     */
    XL2_NvRam(final NvRam.SPI spi)
            throws NvRamException {
        // Adds nothing to CelerityFC.CommonNvRam, so every setting and option is the inherited
        // one.
        super(spi);

    }
}
