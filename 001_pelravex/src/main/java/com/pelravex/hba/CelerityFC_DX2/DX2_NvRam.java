/*
 * Non-volatile settings for this card family with no overrides, built either from an SPI handle or
 * from a driver.
 */
package com.pelravex.hba.CelerityFC_DX2;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.CelerityFC;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;

final class DX2_NvRam extends CelerityFC.CommonNvRam
{
	DX2_NvRam( NvRam.SPI spi )
		throws NvRamException
	{
		super( spi );
	}

	DX2_NvRam( AttoHBADriver driver )
		throws NvRamException
	{
		super( driver );
	}
}
