/*
 * Represents a PCI device of base class 0x06, using a nested ClassCode whose subclass byte selects
 * a bridge type name.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class PciBridgeDevice extends PciDevice {

	public static final int BASE_CLASS_CODE = 0x06;

	private static class ClassCode extends PciDevice.ClassCode {

		protected ClassCode(int cc) {
			super(cc);
		}

		@Override
		public String getClassDefinition() {
			return "Bridge device";
		}

		@Override
		public String getDeviceType() {
			// Unknown subclasses report the whole class code in hex without leading zeros, so
			// 0x060900 gives "Unknown bridge device: 0x60900".
			switch (subClass) {
			case 0x00:
				return "Host bridge";
			case 0x01:
				return "ISA bridge";
			case 0x02:
				return "EISA bridge";
			case 0x03:
				return "MCA bridge";
			case 0x04:
				return "PCI to PCI bridge";
			case 0x05:
				return "PCMCIA bridge";
			case 0x06:
				return "NuBus bridge";
			case 0x07:
				return "CardBus bridge";
			case 0x80:
				return "Other bridge device";
			default:
				return "Unknown bridge device: 0x" + Integer.toHexString(cc);
			}
		}
	}

	protected PciBridgeDevice(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
		super(parent, handle, new ClassCode(properties.getClassCode()), properties);
	}

	/**
	 * PciDevice compares the decoded base class of the class code against this value and throws
	 * IllegalStateException on a mismatch.
	 */
	@Override
	final int getBaseClassCode() {
		return BASE_CLASS_CODE;
	}
}
