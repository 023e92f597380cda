/*
 * Represents a PCI device of base class 0x0a, naming its type from the subclass byte through a
 * nested ClassCode.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciDockingStation extends PciDevice {

	public static final int BASE_CLASS_CODE = 0x0a;

	private static class ClassCode extends PciDevice.ClassCode {

		protected ClassCode(int cc) {
			super(cc);
		}

		@Override
		public String getClassDefinition() {
			return "Docking station";
		}

		@Override
		public String getDeviceType() {
			// Only 0x00 and 0x80 are named; others show the code in hex, so 0x0a0100 gives
			// "0xa0100".
			switch (subClass) {
			case 0x00:
				return "Generic docking station";
			case 0x80:
				return "Other docking station";
			default:
				return "Unknown docking station: 0x" + Integer.toHexString(cc);
			}
		}
	}

	protected PciDockingStation(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
		super(parent, handle, new ClassCode(properties.getClassCode()), properties);
	}

	/**
	 * Fixed at 0x0a for PciDevice's base class check.
	 */
	@Override
	final int getBaseClassCode() {
		return BASE_CLASS_CODE;
	}
}
