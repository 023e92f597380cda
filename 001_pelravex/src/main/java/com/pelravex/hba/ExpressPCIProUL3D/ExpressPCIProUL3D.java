/*
 * Recognises a second PCI storage controller model, which covers several subsystem variants, and
 * supplies its NVRAM and flash objects. The nested Factory registers itself statically and scores
 * probes the same way as the other models. It accepts the subsystem IDs for the UL3S, UL3D and OEM
 * variants. The constructor names the adapter through getAdapterName and hands CLASS_IDENTIFIERS
 * to the base class. createNvRam refuses the OEM variant and gives every other variant UL3_NvRam.
 * createFlash picks a flash setup depending on the host OS.
 */
package com.pelravex.hba.ExpressPCIProUL3D;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.NvRamNotSupportedException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIProUL3D extends AttoMassStorageController
{
	public static final int VENDOR_ID		= 0x1000;
	public static final int DEVICE_ID		= 0x0020;

	public static final int UL3S_SUBSYSTEM_ID	= 0x0009;
	public static final int UL3S_SUBSYSTEM_ID2	= 0x8009;

	public static final int UL3D_SUBSYSTEM_ID	= 0x0007;
	public static final int UL3D_SUBSYSTEM_ID2	= 0x8007;

	public static final int OEM_SUBSYSTEM_ID	= 0x000E;

	////////////////////////////////////////////////////////////////////////////

	protected ExpressPCIProUL3D(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		// CLASS_IDENTIFIERS is a static field declared further down. It is initialised when the
		// class loads, so it is already set before any instance is constructed.
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.EXPRESS;
	}

	@Override
	protected NvRam createNvRam(NvRam.SPI spi)
	throws
		NvRamException
	{
		int subsystemID = properties.getSubSystemID();
		switch (subsystemID)
		{
		// -1 and OEM_SUBSYSTEM_ID have no NVRAM, and getAdapterName names them the OEM adapter.
		// Every other ID, unknown ones included, gets UL3_NvRam.
		case -1:
		case OEM_SUBSYSTEM_ID:
			throw (new NvRamNotSupportedException("There is no NVRAM to configure on this adapter"));

		default:
			return (new UL3_NvRam(spi));
		}
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver)
	throws
		FlashException
	{
		// On macOS the flash is built from the compatible IDs and the fixed value 0x80000. Every
		// other OS uses the base class default.
		if (os.isMacOSX() == true)
		{
			return (super.createFlash(driver, createCompatibleIDs(), 0x80000));
		}

		return (super.createFlash(driver));
	}

	////////////////////////////////////////////////////////////////////////////

	private static final class Factory extends AttoMassStorageController.Factory
	{
		static
		{
			register(new ExpressPCIProUL3D.Factory(), 1);
		}

		@Override
		protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			// Base class 1: mass storage controller
			if (((pciProps.getClassCode() >> 16) != 1)
				|| (pciProps.getVendorID() != VENDOR_ID)
				|| (pciProps.getDeviceID() != DEVICE_ID))
			{
				return (null);
			}

			// For example, a matching subsystem vendor with subsystem ID 0x000E scores 17700, and
			// getAdapterName then returns the OEM name. A subsystem ID of -1 matches no case in
			// the switch, so it scores only 15700.
			int score = 10700;

			if (pciProps.getSubSystemVendorID() == 0x117C)
			{
				score += 5000;

				// Matched subsystem
				switch (pciProps.getSubSystemID())
				{
					case UL3S_SUBSYSTEM_ID:
					case UL3S_SUBSYSTEM_ID2:
					case UL3D_SUBSYSTEM_ID:
					case UL3D_SUBSYSTEM_ID2:
					case OEM_SUBSYSTEM_ID:
						score += 2000;
						break;
				}
			}
			else
			{
				// This branch is reached only when the subsystem vendor differs. The "SE"
				// spellings are accepted here as well.
				Object obj = pciProps.getRawProperties().get("name");
				String name = "";
				if (obj instanceof byte[])
				{
					name = new String((byte[]) obj).trim();
				}
				else if (obj instanceof String)
				{
					name = (String) obj;
				}

				if (name.equals("ATTO,ExpressPCIProUL3D")
					|| name.equals("ATTO,ExpressPCI ProUL3D")
					|| name.equals("ATTO,ExpressPCIProUL3DSE")
					|| name.equals("ATTO,ExpressPCI ProUL3DSE"))
				{
					// Matched name only
				}
				else
				{
					return (null);
				}
			}

			PciDevice controller = new ExpressPCIProUL3D(parent, handle, pciProps);

			return (new Probe(controller, score));
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private static final String getAdapterName(PciDevice.Properties properties)
	{
		// Each variant has two subsystem IDs that differ only in bit 0x8000, and both map to the
		// same name.
		switch (properties.getSubSystemID())
		{
		case UL3S_SUBSYSTEM_ID:
		case UL3S_SUBSYSTEM_ID2:
			return ("ExpressPCI UL3S");

		case UL3D_SUBSYSTEM_ID:
		case UL3D_SUBSYSTEM_ID2:
			return ("ExpressPCI UL3D");

		// Only -1 and OEM_SUBSYSTEM_ID (0x000E) map to the OEM name.
		case -1:
		case OEM_SUBSYSTEM_ID:
			return ("ExpressPCI UL3D (OEM)");
		}

		// An unknown subsystem ID gives a null name, even though createNvRam still gives such an
		// adapter UL3_NvRam.
		return (null);
	}

	////////////////////////////////////////////////////////////////////////////

	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
         "ATTO,ExpressPCIProUL3D",
		 "pci117c," + Integer.toHexString(UL3S_SUBSYSTEM_ID),
		 "pci117c," + Integer.toHexString(UL3S_SUBSYSTEM_ID2),
		 "pci117c," + Integer.toHexString(UL3D_SUBSYSTEM_ID),
		 "pci117c," + Integer.toHexString(UL3D_SUBSYSTEM_ID2)
	});
}
