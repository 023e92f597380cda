package com.pelravex.system.device.pci;

/**
 * Crypto Controller
 *
 */
public class PciCryptoController extends PciDevice {

	/**
	 * Base class 0x10. The PciDevice constructor rejects properties whose class code has any other
	 * top byte.
	 */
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
			// Only the subclass byte is examined. An unknown subclass prints the whole 24-bit
			// code.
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
	
	protected PciCryptoController(PciDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
		super(properties, new ClassCode(properties.getClassCode()), handle, auxiliaryID, identifier);
	}

	@Override
	final int getBaseClassCode() {
		return BASE_CLASS_CODE;
	}
}
