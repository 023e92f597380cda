/*
 * Uses the shared Express2 NVRAM layout unchanged; the constructor only passes the SPI handle on.
 */
package com.pelravex.hba.ExpressPCIProUL4D;

import com.pelravex.hba.Express2;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

final class UL4_NvRam extends Express2.CommonNvRam
{
	UL4_NvRam(NvRam.SPI spi)
	throws
		NvRamException
	{
		super(spi);
	}
}
