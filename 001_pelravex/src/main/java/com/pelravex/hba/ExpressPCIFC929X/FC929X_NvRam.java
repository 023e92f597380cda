/*
 * Inherits all NVRAM behaviour from ExpressFC2.CommonNvRam and only limits construction to this
 * package.
 */
package com.pelravex.hba.ExpressPCIFC929X;

import com.pelravex.hba.ExpressFC2;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

/* package */ final class FC929X_NvRam extends ExpressFC2.CommonNvRam {

	/* package */ FC929X_NvRam(NvRam.SPI spi) throws NvRamException {
		super(spi);
	}

}
