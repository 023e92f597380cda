package com.pelravex.hba.ExpressPCIFC929;

import com.pelravex.hba.ExpressFC2;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

/**
 * The NVRAM interface for the FC 929 adapters. This is currently the
 * same as {@link com.pelravex.hba.ExpressFC2.CommonNvRam}.
 *
 */
final class FC929_NvRam extends ExpressFC2.CommonNvRam {
	/**
	 * Constructor.
	 * 
	 * @param spi the I/O interface to the SPI.
	 * 
	 * @throws NvRamException if the NVRAM cannot be accessed.
	 */
	FC929_NvRam(NvRam.SPI spi) throws NvRamException {
		// Adds nothing to ExpressFC2.CommonNvRam. spi is passed on unchanged and may be null.
		super(spi);
	}
}
