/*
 * Recognises the UL4 and UL5 controller models. It accepts either of two vendor IDs and three
 * device IDs, two of which mark the UL5D RO part. The nested Factory registers itself statically
 * and scores probes by subsystem vendor and subsystem ID, falling back to the firmware "name"
 * property. The device ID also steers the rest of the class. For the two RO device IDs,
 * getAdapterName, createNvRam and createFlash use the RO name and the base class NVRAM and flash.
 * All other devices get UL4_NvRam and a flash built from the compatible IDs with a fixed size
 * value.
 */
package com.pelravex.hba.ExpressPCIProUL4D;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIProUL4D extends AttoMassStorageController
{
	public static final int VENDOR_ID		= 0x1000;
	public static final int VENDOR_ID2		= 0x117C;

	public static final int DEVICE_ID		= 0x0030;
	public static final int UL5D_RO_DEVICE_ID	= 0x0031;
	public static final int UL5D_RO_DEVICE_ID2	= 0x0032;

	public static final int UL4S_SUBSYSTEM_ID	= 0x8014;
	public static final int UL4D_SUBSYSTEM_ID	= 0x8013;
	public static final int UL5D_SUBSYSTEM_ID	= 0x8027;
	public static final int UL5D_LP_SUBSYSTEM_ID	= 0x802F;

	public static final int CORRUPT_SUBSYSTEM_VID	= 0x1000;
	public static final int CORRUPT_SUBSYSTEM_ID	= 0x1000;

	////////////////////////////////////////////////////////////////////////////

	protected ExpressPCIProUL4D(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		// CLASS_IDENTIFIERS is static, so it is initialised before this constructor runs even
		// though it is declared at the end of the class.
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return (AttoHBAFamily.EXPRESS2);
	}

	@Override
	protected NvRam createNvRam(NvRam.SPI spi)
	throws
		NvRamException
	{
		int deviceID = properties.getDeviceID();

		// The RO device IDs take the base class NVRAM. Every other accepted device gets UL4_NvRam,
		// whatever its subsystem ID.
		if ((deviceID == UL5D_RO_DEVICE_ID)
			|| (deviceID == UL5D_RO_DEVICE_ID2))
		{
			return (super.createNvRam(spi));
		}

		return (new UL4_NvRam(spi));
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver)
	throws
		FlashException
	{
		int deviceID = properties.getDeviceID();

		if ((deviceID == UL5D_RO_DEVICE_ID)
			|| (deviceID == UL5D_RO_DEVICE_ID2))
		{
			return (super.createFlash(driver));
		}

		// The fixed value is 512 * 1024 + 0x800 = 524288 + 2048 = 526336.
		return (super.createFlash(driver, createCompatibleIDs(), (512 * 1024) + 0x800));
	}

	////////////////////////////////////////////////////////////////////////////

	private static final class Factory extends AttoMassStorageController.Factory
	{
		static
		{
			register(new ExpressPCIProUL4D.Factory(), 1);
		}

		@Override
		protected final Probe probe(Device parent, SystemObject.Handle handle, PciDevice.Properties pciProps)
		{
			int vendorID = pciProps.getVendorID();
			int deviceID = pciProps.getDeviceID();

			// Base class 1: mass storage controller
			if (((pciProps.getClassCode() >> 16) != 1)
				|| ((vendorID != VENDOR_ID) && (vendorID != VENDOR_ID2))
				|| ((deviceID != DEVICE_ID)
					&& (deviceID != UL5D_RO_DEVICE_ID)
					&& (deviceID != UL5D_RO_DEVICE_ID2)))
			{
				return (null);
			}

			int score = 10700;
			int subsystemVendorID = pciProps.getSubSystemVendorID();

			// A subsystem vendor of 0x1000 counts as a match only on a device whose own vendor ID
			// is VENDOR_ID2. For example, vendor 0x117C with subsystem vendor 0x1000 and subsystem
			// ID 0x1000 scores 17700. Vendor 0x1000 with the same subsystem values falls through
			// to the name check.
			if ((subsystemVendorID == VENDOR_ID2)
					|| ((subsystemVendorID == CORRUPT_SUBSYSTEM_VID)
							&& (vendorID == VENDOR_ID2))
				)
			{
				score += 5000;

				// Matched subsystem
				switch (pciProps.getSubSystemID())
				{
				case UL4S_SUBSYSTEM_ID:
				case UL4D_SUBSYSTEM_ID:
				case UL5D_SUBSYSTEM_ID:
				case UL5D_LP_SUBSYSTEM_ID:
				case CORRUPT_SUBSYSTEM_ID:
					score += 2000;
					break;
				}
			}
			else
			{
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

				// Only one spelling is accepted here, unlike the other models.
				if (name.equals("ATTO,ExpressPCIProUL4D"))
				{
					// Matched name only
				}
				else
				{
					return (null);
				}
			}

			PciDevice controller = new ExpressPCIProUL4D(parent, handle, pciProps);

			return (new Probe(controller, score));
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private static final String getAdapterName(PciDevice.Properties properties)
	{
		int deviceID = properties.getDeviceID();

		// The device ID is checked first, so an RO part is named from its device ID whatever its
		// subsystem ID.
		if ((deviceID == UL5D_RO_DEVICE_ID)
				|| (deviceID == UL5D_RO_DEVICE_ID2))
		{
			return ("ExpressPCI UL5D RO");
		}

		int subsystemID = properties.getSubSystemID();

		switch (subsystemID)
		{
		case UL4S_SUBSYSTEM_ID:
			return ("ExpressPCI UL4S");

		case UL4D_SUBSYSTEM_ID:
			return ("ExpressPCI UL4D");

		case UL5D_SUBSYSTEM_ID:
			return ("ExpressPCI UL5D");

		case UL5D_LP_SUBSYSTEM_ID:
			return ("ExpressPCI UL5D (LP)");
		}

		// CORRUPT_SUBSYSTEM_ID and any unlisted subsystem ID reach this point and give a null
		// name.
		return (null);
	}

	////////////////////////////////////////////////////////////////////////////

	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[] {
		   "ATTO,ExpressPCIProUL4D",
		   "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL4S_SUBSYSTEM_ID),
		   "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL4D_SUBSYSTEM_ID),
		   "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL5D_SUBSYSTEM_ID),
		   "pci" + Integer.toHexString(VENDOR_ID2) + "," + Integer.toHexString(UL5D_LP_SUBSYSTEM_ID),
		   "pci" + Integer.toHexString(CORRUPT_SUBSYSTEM_VID) + "," + Integer.toHexString(CORRUPT_SUBSYSTEM_ID)
	});
}
