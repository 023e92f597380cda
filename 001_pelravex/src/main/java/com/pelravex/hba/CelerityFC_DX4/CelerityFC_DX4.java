/*
 * Registers one vendor and device ID with eleven sub-system IDs and adapts the base controller for
 * each model. The constructor picks a model name and one of three compatible-ID lists from the
 * sub-system ID, and fixes a channel number. The 44ES and 44ESM have two functions whose parents
 * sit on one bus: they count as siblings by parent bus, share flash through a provider keyed on
 * parent bus and function, and the function at device number 0x06 is shifted up two channels. The
 * 42RO falls back to the base NvRam and flash, while every other model uses its own NvRam and
 * passes compatible IDs to flashing.
 */
package com.pelravex.hba.CelerityFC_DX4;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.flash.FlashProvider;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CelerityFC_DX4 extends AttoSerialBusController
{
	public static final int VENDOR_ID = 0x15BC;

	public static final int DEVICE_ID = 0x0105;

	// sub-system ids
	public static final int FC42XS_SUBSYSTEM_ID = 0x0022;

	public static final int FC41XS_SUBSYSTEM_ID = 0x0023;

	public static final int EXTRA_SUBSYSTEM_ID = 0x0024;

	public static final int FC44ES_SUBSYSTEM_ID = 0x0025;

	public static final int FC42ES_SUBSYSTEM_ID = 0x0026;

	public static final int FC41ES_SUBSYSTEM_ID = 0x002A;

	public static final int FC41XL_SUBSYSTEM_ID = 0x002B;

	public static final int FC42RO_SUBSYSTEM_ID = 0x002E;

	public static final int FC41XA_SUBSYSTEM_ID = 0x0030;

	public static final int FC42XSM_SUBSYSTEM_ID = 0x0035;

	public static final int FC44ESM_SUBSYSTEM_ID = 0x0036;

	public static final int FC42ESM_SUBSYSTEM_ID = 0x0037;

	// compatible IDs
	private static final List<String> CLASS_IDENTIFIERS =
		Arrays.asList( "ATTO," + CelerityFC_DX4.class.getSimpleName(),
					   "pci117c," + Integer.toHexString( FC42XS_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC42ES_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC44ES_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC41ES_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC41XL_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC41XA_SUBSYSTEM_ID ) );

	/**
	 * Integer.toHexString gives lowercase hex without leading zeros, so 0x0023 becomes
	 * "pci117c,23"; unlike the other two lists, this one is wrapped as unmodifiable.
	 */
	private static final List<String> CLASS_41_IDENTIFIERS =
		Collections.unmodifiableList( Arrays.asList( "pci117c," + Integer.toHexString( FC41XS_SUBSYSTEM_ID ) ) );

	private static final List<String> CLASS_IDENTIFIERS_MP =
		Arrays.asList( "pci117c," + Integer.toHexString( FC42XSM_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC44ESM_SUBSYSTEM_ID ),
					   "pci117c," + Integer.toHexString( FC42ESM_SUBSYSTEM_ID ) );

	static
	{
		// FC42RO is registered here although no identifier list names its ID; getIdentifierList
		// still gives it the general list.
		int[] scr = { FC41XS_SUBSYSTEM_ID, FC42XS_SUBSYSTEM_ID, FC41ES_SUBSYSTEM_ID,
					  FC42ES_SUBSYSTEM_ID, FC44ES_SUBSYSTEM_ID, FC41XL_SUBSYSTEM_ID, FC42RO_SUBSYSTEM_ID, FC41XA_SUBSYSTEM_ID,
					  FC42XSM_SUBSYSTEM_ID, FC44ESM_SUBSYSTEM_ID, FC42ESM_SUBSYSTEM_ID	};
		AttoSerialBusController.DefaultFactory.register( VENDOR_ID, DEVICE_ID, scr, CelerityFC_DX4.class );

		DUAL_GRANDCHILD_FLASH = new DualFlashProvider()
		{
			public Object getSharedCookie( PciDevice device )
			{
				// The cast throws ClassCastException if the parent is not a PciDevice. Keying on
				// the parent's bus instead of the device's own means devices under different
				// parents on one bus, with the same function number, get equal cookies; parent bus
				// 2, function 0 gives 0x20000.
				PciDevice parent = (PciDevice)device.getParent();
				int bus = parent.properties.getBusNumber();
				int fnc = device.properties.getFunctionNumber();
				Integer r = new Integer( (bus << 16) | fnc );
				return r;
			}

			public boolean isPrimary( PciDevice device )
			{
				// Device number 0x04 is the only primary.
				return device.properties.getDeviceNumber() == 0x04;
			}
		};
	}

	private final int channel;

	protected CelerityFC_DX4(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName( properties ), properties, getIdentifierList( properties ));
		int ssid = properties.getSubSystemID();
		// For a 44ES or 44ESM function at device number 0x06, a base channel 0 becomes 2 and 1
		// becomes 3; every other case keeps the base number.
		if( ( ssid == FC44ES_SUBSYSTEM_ID || ssid == FC44ESM_SUBSYSTEM_ID ) &&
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
		if( ssid == FC44ES_SUBSYSTEM_ID || ssid == FC44ESM_SUBSYSTEM_ID )
		{
			// A sibling must have the same sub-system ID and exactly the same runtime class; a
			// subclass does not match.
			if( device.properties.getSubSystemID() == properties.getSubSystemID() &&
				device.getClass().equals( getClass() ) )
			{
				PciDevice p1 = null;
				PciDevice p2 = null;

				Object d = getParent();
				if( d instanceof PciDevice )
					p1 = (PciDevice)d;

				d = device.getParent();
				if( d instanceof PciDevice )
					p2 = (PciDevice)d;

				// Siblings are decided by their parents' bus numbers; if either parent is not a
				// PCI device, a warning goes to standard error and the answer is false.
				if( p1 != null && p2 != null )
					return p1.properties.getBusNumber() == p2.properties.getBusNumber();
				else
				{
					System.err.println( "WARNING: 44ES parent is NOT a PCI device!" );
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return super.isSibling( device );
		}
	}

	protected NvRam createNvRam( NvRam.SPI spi )
		throws NvRamException
	{
		int id = properties.getSubSystemID();
		// The 42RO keeps the base class NvRam; every other model gets DX4_NvRam with its data-rate
		// list.
		if( id == FC42RO_SUBSYSTEM_ID )
			return super.createNvRam( spi );
		else
			return new DX4_NvRam( spi );
	}

	protected Flash createFlash( AttoHBADriver driver )
		throws FlashException
	{
		int id = properties.getSubSystemID();
		// The 42RO uses the base single-argument createFlash, so it skips the compatible IDs built
		// below.
		if( id == FC42RO_SUBSYSTEM_ID )
			return super.createFlash( driver );
		else
			return super.createFlash( driver, createCompatibleIDs(), -1 );
	}

	protected FlashProvider getFlashProvider()
	{
		int id = properties.getSubSystemID();
		// Only the 44ES and 44ESM share flash, through the provider built in the static block.
		if( id == FC44ES_SUBSYSTEM_ID || id == FC44ESM_SUBSYSTEM_ID )
			return DUAL_GRANDCHILD_FLASH;
		else
			return super.getFlashProvider();
	}

	protected List<String> createCompatibleIDs()
	{
		int ssid = properties.getSubSystemID();
		List<String> r = super.createCompatibleIDs();
		// the 41XS and the multipathing cards drop the first compatible ID
		if( ssid == FC41XS_SUBSYSTEM_ID || isMultipathing( properties ) )
			r.remove( 0 );
		return r;
	}

	private static final String getAdapterName( Properties properties )
	{
		switch( properties.getSubSystemID() )
		{
			case FC42XS_SUBSYSTEM_ID:
				return "Celerity FC-42XS";
			case FC42ES_SUBSYSTEM_ID:
				return "Celerity FC-42ES";
			case FC44ES_SUBSYSTEM_ID:
				return "Celerity FC-44ES";
			case FC41XS_SUBSYSTEM_ID:
				return "Celerity FC-41XS";
			case FC41ES_SUBSYSTEM_ID:
				return "Celerity FC-41ES";
			case FC42RO_SUBSYSTEM_ID:
				return "Celerity FC-42RO";
			case FC41XL_SUBSYSTEM_ID:
				return "Celerity FC-41XL";
			case FC41XA_SUBSYSTEM_ID:
				return "Celerity FC-41XA";
			case FC42XSM_SUBSYSTEM_ID:
				return "Celerity FC-42XSM";
			case FC44ESM_SUBSYSTEM_ID:
				return "Celerity FC-44ESM";
			case FC42ESM_SUBSYSTEM_ID:
				return "Celerity FC-42ESM";
		}
		// Returns null for sub-system IDs without a case, such as EXTRA_SUBSYSTEM_ID, and that
		// null then reaches the base constructor as the name.
		return null;
	}

	private static List<String> getIdentifierList( Properties properties )
	{
		// Multipathing is tested first; the 41XS gets a one-entry list, and everything else,
		// including the 42RO, uses the general list.
		if( isMultipathing( properties ) )
		{
			return CLASS_IDENTIFIERS_MP;
		}
		else if( properties.getSubSystemID() == FC41XS_SUBSYSTEM_ID )
		{
			return CLASS_41_IDENTIFIERS;
		}
		else
			return CLASS_IDENTIFIERS;
	}

	private static boolean isMultipathing( Properties properties )
	{
		switch( properties.getSubSystemID() )
		{
			case FC42XSM_SUBSYSTEM_ID:
			case FC44ESM_SUBSYSTEM_ID:
			case FC42ESM_SUBSYSTEM_ID:
				return true;
		}
		return false;
	}

	private static final FlashProvider DUAL_GRANDCHILD_FLASH;

}
