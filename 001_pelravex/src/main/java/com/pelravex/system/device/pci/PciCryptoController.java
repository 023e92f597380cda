/*
 * Represents a PCI device of base class 0x10, naming its type from the subclass byte through a
 * nested ClassCode.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * Crypto Controller
 *
 */
public class PciCryptoController extends PciDevice {

	public static final int BASE_CLASS_CODE = 0x10;

	private static class ClassCode extends PciDevice.ClassCode {

		protected ClassCode(int cc) {
			super(cc);
		}

		@Override
		public String getClassDefinition() {
			return "Encryption / Decryption Controller";
		}

		@Override
		public String getDeviceType() {
			// Subclass 0x10 gives the entertainment variant and 0x80 the catch-all; any other
			// value, such as 0x100500, reports the full code as "0x100500".
			switch (subClass) {
			case 0x00:
				return "Network and computing crypto controller";
			case 0x10:
				return "Entertainment crypto controller";
			case 0x80:
				return "Other crypto controller";
			default:
				return "Unknown crypto controller: 0x" + Integer.toHexString(cc);
			}
		}
	}
	
	/**
	 * Builds the crypto-specific ClassCode from the class code in the properties, so getDeviceType
	 * uses the names above.
	 */
	protected PciCryptoController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
		super(parent, handle, new ClassCode(properties.getClassCode()), properties);
	}

	@Override
	final int getBaseClassCode() {
		return BASE_CLASS_CODE;
	}
}
