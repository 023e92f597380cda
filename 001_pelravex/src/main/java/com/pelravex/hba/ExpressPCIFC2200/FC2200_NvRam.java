package com.pelravex.hba.ExpressPCIFC2200;

import com.pelravex.hba.ExpressFC;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

/**
 * The NVRAM interface for the FC 2200 adapters. This is currently the
 * same as {@link com.pelravex.hba.ExpressFC.CommonNvRam}.
 *
 */
final class FC2200_NvRam extends ExpressFC.CommonNvRam {
	/**
	 * Constructor.
	 * 
	 * @param spi the I/O interface to the SPI.
	 * 
	 * @throws NvRamException if the NVRAM cannot be accessed.
	 */
	FC2200_NvRam(NvRam.SPI spi) throws NvRamException {
		// Adds nothing to ExpressFC.CommonNvRam. spi is passed on unchanged and may be null.
		super(spi);
	}
}
