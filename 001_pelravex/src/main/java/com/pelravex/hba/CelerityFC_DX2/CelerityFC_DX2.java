/*
 * Registers one vendor and device ID with four sub-system IDs and adapts the base controller for
 * dual-function cards. On the 24XS and 24XL, two functions on one bus form a pair: they count as
 * siblings by bus number, share flash through a provider keyed on bus and function, and the
 * function at device number 0x06 reports channels shifted up by two. The flash provider is built
 * once in the static block and shared by every instance.
 */
package com.pelravex.hba.CelerityFC_DX2;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.flash.FlashProvider;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class CelerityFC_DX2 extends AttoSerialBusController
{
	public static final int VENDOR_ID = 0x15BC;

	public static final int DEVICE_ID = 0x0101;

	public static final int DEVICE_ID2 = 0x0100;

	public static final int FC22XH_SUBSYSTEM_ID = 0x001D;

	public static final int FC22XS_SUBSYSTEM_ID = 0x0020;

	public static final int FC24XS_SUBSYSTEM_ID = 0x001E;

	public static final int FC24XL_SUBSYSTEM_ID = 0x0021;

	private static final List<String> CLASS_IDENTIFIERS =
		Arrays.asList( "ATTO," + CelerityFC_DX2.class.getSimpleName(),
					   "pci117c," + Integer.toHexString( FC22XH_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC22XS_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC24XS_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC24XL_SUBSYSTEM_ID ) );

	static
	{
		int[] scr = { FC22XH_SUBSYSTEM_ID, FC22XS_SUBSYSTEM_ID,
					  FC24XS_SUBSYSTEM_ID, FC24XL_SUBSYSTEM_ID };
		AttoSerialBusController.DefaultFactory.register( VENDOR_ID, DEVICE_ID, scr, CelerityFC_DX2.class );

		DUAL_CHILD_FLASH = new DualFlashProvider()
		{
			public Object getSharedCookie( PciDevice device )
			{
				// Bus goes in the upper 16 bits and function in the lower 16, so bus 3, function 1
				// gives 0x30001, and two devices on one bus with the same function number but
				// different device numbers get equal cookies.
				int bus = device.properties.getBusNumber();
				int fnc = device.properties.getFunctionNumber();
				Integer r = new Integer( (bus << 16) | fnc );
				return r;
			}

			public boolean isPrimary( PciDevice device )
			{
				// Device number 0x04 is primary; any other device number, such as 0x06, is not.
				return device.properties.getDeviceNumber() == 0x04;
			}
		};
	}

	/**
	 * Fixed at construction from the base channel number, so later calls never recompute it.
	 */
	private final int channel;

	protected CelerityFC_DX2( Properties properties, long handle, String auxiliaryID, String identifier )
	{
		super( properties, getAdapterName( properties ), CLASS_IDENTIFIERS, handle, auxiliaryID, identifier );
		int ssid = properties.getSubSystemID();
		// On the 24XS and 24XL, the function at device number 0x06 is numbered after its partner's
		// channels: a base channel 0 becomes 2, and 1 becomes 3.
		if( ( ssid == FC24XS_SUBSYSTEM_ID || ssid == FC24XL_SUBSYSTEM_ID ) &&
			properties.getDeviceNumber() == 0x06 )
		{
			channel = super.getChannelNumber() + 2;
		}
		else
		{
			channel = super.getChannelNumber();
		}
	}

	public int getChannelNumber()
	{
		return channel;
	}

	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.CELERITY_FC;
	}

	public boolean isSibling( PciDevice device )
	{
		int ssid = properties.getSubSystemID();
		if( ssid == FC24XS_SUBSYSTEM_ID || ssid == FC24XL_SUBSYSTEM_ID )
		{
			// Any device whose bus number matches counts as a sibling, without a check of its
			// class or sub-system ID.
			return properties.getBusNumber() == device.properties.getBusNumber();
		}
		else
		{
			return super.isSibling( device );
		}
	}

	protected NvRam createNvRam( NvRam.SPI spi )
		throws NvRamException
	{
		return new DX2_NvRam( spi );
	}

	protected Flash createFlash( AttoHBADriver driver )
		throws FlashException
	{
		return super.createFlash( driver, createCompatibleIDs(), -1 );
	}

	protected FlashProvider getFlashProvider()
	{
		int ssid = properties.getSubSystemID();
		if( ssid == FC24XS_SUBSYSTEM_ID || ssid == FC24XL_SUBSYSTEM_ID )
			return DUAL_CHILD_FLASH;
		else
			return super.getFlashProvider();
	}

	private static final String getAdapterName( Properties properties )
	{
		switch( properties.getSubSystemID() )
		{
			case FC22XH_SUBSYSTEM_ID:
				return "Celerity FC-22XH";
			case FC24XS_SUBSYSTEM_ID:
				return "Celerity FC-24XS";
			case FC22XS_SUBSYSTEM_ID:
				return "Celerity FC-22XS";
			case FC24XL_SUBSYSTEM_ID:
				return "Celerity FC-24XL";
		}
		return null;
	}

	private static final FlashProvider DUAL_CHILD_FLASH;

}
