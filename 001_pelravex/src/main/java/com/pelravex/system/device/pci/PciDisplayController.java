/*
 * Represents a PCI device of base class 0x03, with a nested ClassCode that names it from the
 * subclass byte.
 */
package com.pelravex.system.device.pci;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

/**
 * Any PCI device that is classified as being a display controller.
 * 
 */
public class PciDisplayController extends PciDevice {

	public static final int BASE_CLASS_CODE = 0x03;

	private static class ClassCode extends PciDevice.ClassCode {

		protected ClassCode(int cc) {
			super(cc);
		}

		@Override
		public String getClassDefinition() {
			return "Display controller";
		}

		@Override
		public String getDeviceType() {
			// 0x00 and 0x01 name the two listed controller kinds and 0x80 is the catch-all; for
			// example 0x030200 reports "Unknown display controller: 0x30200".
			switch (subClass) {
			case 0x00:
				return "VGA compatible controller";
			case 0x01:
				return "XGA compatible controller";
			case 0x80:
				return "Other display controller";
			default:
				return "Unknown display controller: 0x" + Integer.toHexString(cc);
			}
		}
	}

	protected PciDisplayController(final Device parent, final SystemObject.Handle handle, final PciDevice.Properties properties) {
		super(parent, handle, new ClassCode(properties.getClassCode()), properties);
	}

	/**
	 * Fixed at 0x03, so PciDevice rejects any class code of another base class.
	 */
	@Override
	final int getBaseClassCode() {
		return BASE_CLASS_CODE;
	}
}
