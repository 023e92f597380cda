/*
 * Recognises one PCI storage controller model and builds a controller object for it. The nested
 * Factory registers itself in a static initializer. Its probe checks the class, vendor and device
 * IDs, then scores the match by subsystem vendor and subsystem ID or, failing that, by the
 * firmware "name" property. On a match it constructs the controller, whose constructor gets a
 * display name from getAdapterName and passes an empty identifier list to the base class.
 */
package com.pelravex.hba.ExpressPCIProUL2D;

import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Collections;

public class ExpressPCIProUL2D extends AttoMassStorageController
{
	public static final int VENDOR_ID		= 0x1000;
	public static final int DEVICE_ID		= 0x000B;

	public static final int UL2D_SUBSYSTEM_ID	= 0x0004;
	public static final int UL2D_SUBSYSTEM_ID2	= 0x8004;

	////////////////////////////////////////////////////////////////////////////

	protected ExpressPCIProUL2D(Device parent, SystemObject.Handle handle, PciDevice.Properties properties)
	{
		super(parent, handle, getAdapterName(properties), properties, Collections.emptyList());
	}

	@Override
	public AttoHBAFamily getAdapterFamily()
	{
		return AttoHBAFamily.EXPRESS;
	}

	////////////////////////////////////////////////////////////////////////////

	private static final class Factory extends AttoMassStorageController.Factory
	{
		static
		{
			register(new ExpressPCIProUL2D.Factory(), 1);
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

			// A bare ID match scores 10700. A matching subsystem vendor makes it 15700, and 17700
			// if the subsystem ID is also 0x0004 or 0x8004. A match on the name alone stays at
			// 10700.
			int score = 10700;

			if (pciProps.getSubSystemVendorID() == 0x117C)
			{
				score += 5000;

				// Matched subsystem
				switch (pciProps.getSubSystemID())
				{
					case UL2D_SUBSYSTEM_ID:
					case UL2D_SUBSYSTEM_ID2:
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
					// trim drops trailing characters up to and including space, such as a
					// terminating NUL, so a name stored as a byte array can equal the literals
					// below.
					name = new String((byte[]) obj).trim();
				}
				else if (obj instanceof String)
				{
					name = (String) obj;
				}

				if (name.equals("ATTO,ExpressPCIProUL2D")
					|| name.equals("ATTO,ExpressPCI ProUL2D")
					|| name.equals("ATTO,ExpressPCIProUL2DSE")
					|| name.equals("ATTO,ExpressPCI ProUL2DSE"))
				{
					// Matched name only
				}
				else
				{
					return (null);
				}
			}

			PciDevice controller = new ExpressPCIProUL2D(parent, handle, pciProps);

			return (new Probe(controller, score));
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private static final String getAdapterName(PciDevice.Properties properties)
	{
		switch (properties.getSubSystemID())
		{
		case UL2D_SUBSYSTEM_ID:
		case UL2D_SUBSYSTEM_ID2:
			return ("ExpressPCI UL2D");
		}

		// Any other subsystem ID lands here, including a controller accepted by name alone.
		return (null);
	}
}
