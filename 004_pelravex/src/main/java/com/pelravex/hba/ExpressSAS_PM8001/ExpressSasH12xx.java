/*
 * Registers two PCI device IDs, with nine and twelve subsystem IDs, to this class, and builds
 * NVRAM settings through NvRamBuilder. The subsystem ID decides whether LED control is enabled,
 * and the driver version string decides the powerCenter flag. PHY speeds and the link-down timeout
 * are set the same for every board. compareVersions and versionPart provide a numeric
 * dotted-version comparison, and in this file it is called only for the powerCenter decision.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;

import java.io.IOException;
import java.util.Collections;

/** The ExpressSasH12xx corresponds to the PM8001-based HBAs.
 */
public class ExpressSasH12xx extends AttoMassStorageController implements PciePropertySupport {

	public static final int VENDOR_ID = 0x117c;
	public static final int DEVICE_ID_8070 = 0x8070;
	public static final int DEVICE_ID_8072 = 0x8072;

	private static final int H1280_SUBSYSTEM_ID = 0x0070;
	private static final int H1208_SUBSYSTEM_ID = 0x0071;
	private static final int H12F0_SUBSYSTEM_ID = 0x0072;
	private static final int H120F_SUBSYSTEM_ID = 0x0073;
	
	private static final int M1280_SUBSYSTEM_ID = 0x0074;
	private static final int M1208_SUBSYSTEM_ID = 0x0075;
	private static final int M12F0_SUBSYSTEM_ID = 0x0076;
	private static final int M120F_SUBSYSTEM_ID = 0x0077;
	
	private static final int W1280_SUBSYSTEM_ID = 0x0078;
	private static final int W1208_SUBSYSTEM_ID = 0x0079;
	private static final int W12F0_SUBSYSTEM_ID = 0x007a;
	private static final int W120F_SUBSYSTEM_ID = 0x007b;
	
	private static final int H1244_SUBSYSTEM_ID = 0x0080;
	private static final int H1248_SUBSYSTEM_ID = 0x0081;
	private static final int H1288_SUBSYSTEM_ID = 0x0082;
	
	private static final int M1244_SUBSYSTEM_ID = 0x0083;
	private static final int M1248_SUBSYSTEM_ID = 0x0084;
	private static final int M1288_SUBSYSTEM_ID = 0x0085;
	
	private static final int W1244_SUBSYSTEM_ID = 0x0086;
	private static final int W1248_SUBSYSTEM_ID = 0x0087;
	private static final int W1288_SUBSYSTEM_ID = 0x0088;

	static {
		// Nine subsystem IDs go with DEVICE_ID_8070 and twelve with DEVICE_ID_8072. The variable
		// is then reassigned to a new array for the second call.
		int[] ssids = new int[] {
			H1280_SUBSYSTEM_ID, H1208_SUBSYSTEM_ID, H1244_SUBSYSTEM_ID,
			M1280_SUBSYSTEM_ID, M1208_SUBSYSTEM_ID, M1244_SUBSYSTEM_ID, 
			W1280_SUBSYSTEM_ID, W1208_SUBSYSTEM_ID, W1244_SUBSYSTEM_ID, 
		};
		DefaultFactory.register(VENDOR_ID, DEVICE_ID_8070, ssids, ExpressSasH12xx.class);
		ssids = new int[] {
			H12F0_SUBSYSTEM_ID, H120F_SUBSYSTEM_ID, H1248_SUBSYSTEM_ID, H1288_SUBSYSTEM_ID,
			M12F0_SUBSYSTEM_ID, M120F_SUBSYSTEM_ID, M1248_SUBSYSTEM_ID, M1288_SUBSYSTEM_ID,
			W12F0_SUBSYSTEM_ID, W120F_SUBSYSTEM_ID, W1248_SUBSYSTEM_ID, W1288_SUBSYSTEM_ID
		};
		DefaultFactory.register(VENDOR_ID, DEVICE_ID_8072, ssids, ExpressSasH12xx.class);
	}

	
	protected ExpressSasH12xx(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, Collections.<String>emptyList());
	}

	@Override
	public PcieProperties getPcieProperties() throws IOException {
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.ESASHBA4;
	}

	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		// The builder starts from its own defaults (LED control off, four PHY speeds), and this
		// method overrides some of them.
		NvRamBuilder builder = new NvRamBuilder(driver);

		switch (properties.getSubSystemID()) {

			// Fifteen of the twenty-one registered IDs enable LED control with DISABLED and SGPIO
			// options. The 1280 and 12F0 variants of H, M and W fall to default, keeping ledCtrl
			// false and ledOpts null.
			case H1288_SUBSYSTEM_ID:
			case H1248_SUBSYSTEM_ID:
			case H1244_SUBSYSTEM_ID:
			case M1288_SUBSYSTEM_ID:
			case M1248_SUBSYSTEM_ID:
			case M1244_SUBSYSTEM_ID:
			case W1288_SUBSYSTEM_ID:
			case W1248_SUBSYSTEM_ID:
			case W1244_SUBSYSTEM_ID:
			case H120F_SUBSYSTEM_ID:
			case H1208_SUBSYSTEM_ID:
			case M120F_SUBSYSTEM_ID:
			case M1208_SUBSYSTEM_ID:
			case W120F_SUBSYSTEM_ID:
			case W1208_SUBSYSTEM_ID:
				// Enable the LED controller
				builder
					.enableLedCtrl(true)
					.setLedOptions(SasNvRam.VirtualSesMode.DISABLED, SasNvRam.VirtualSesMode.SGPIO);
				break;
			default:
				break;
		}

		// Use PowerCenter Control if driver version > 1.20
		boolean powerCenter = compareVersions("1.20", driver.getVersion()) < 0;

		// The five speeds replace the builder's default four-entry list, adding _12_GB. Traced
		// versions for powerCenter: driver "1.21" compares 20 with 21 and gives true, while "1.20"
		// or "1.3" (3 is below 20) gives false.
		return builder
				.setPhySpeeds(
						SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._12_GB, SasNvRam.PhySpeed._6_0GB,
						SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB)
				.enableLinkDownTimeout(true)
				.enablePowerCenterCtrl(powerCenter)
				.create();
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		return super.createFlash(driver,createCompatibleIDs(),-1);
	}
	
	/**
	 * Compares part by part as integers, treating missing parts as zero. For example, "1.20"
	 * against "1.20.0" gives 0. It returns the first nonzero Integer.compare result, which is -1
	 * or 1.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(versionPart(x, i), versionPart(y, i));
			if (d != 0) return d;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		if (i >= parts.length) return 0;
		// The regex deletes from the first non-digit onward, so "21b" becomes "21" and "rc1"
		// becomes empty, which counts as 0.
		String digits = parts[i].replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/**
	 * An unlisted subsystem ID gives null, which reaches the base constructor as the name.
	 */
	private static String getAdapterName(PciDevice.Properties properties) {
		switch (properties.getSubSystemID()) {
			case H1280_SUBSYSTEM_ID: return "ExpressSAS H1280";
			case H1208_SUBSYSTEM_ID: return "ExpressSAS H1208";
			case H1244_SUBSYSTEM_ID: return "ExpressSAS H1244";
			case H12F0_SUBSYSTEM_ID: return "ExpressSAS H12F0";
			case H120F_SUBSYSTEM_ID: return "ExpressSAS H120F";
			case H1248_SUBSYSTEM_ID: return "ExpressSAS H1248";
			case H1288_SUBSYSTEM_ID: return "ExpressSAS H1288";
			
			case M1280_SUBSYSTEM_ID: return "ExpressSAS M1280";
			case M1208_SUBSYSTEM_ID: return "ExpressSAS M1208";
			case M1244_SUBSYSTEM_ID: return "ExpressSAS M1244";
			case M12F0_SUBSYSTEM_ID: return "ExpressSAS M12F0";
			case M120F_SUBSYSTEM_ID: return "ExpressSAS M120F";
			case M1248_SUBSYSTEM_ID: return "ExpressSAS M1248";
			case M1288_SUBSYSTEM_ID: return "ExpressSAS M1288";
			
			case W1280_SUBSYSTEM_ID: return "ExpressSAS W1280";
			case W1208_SUBSYSTEM_ID: return "ExpressSAS W1208";
			case W1244_SUBSYSTEM_ID: return "ExpressSAS W1244";
			case W12F0_SUBSYSTEM_ID: return "ExpressSAS W12F0";
			case W120F_SUBSYSTEM_ID: return "ExpressSAS W120F";
			case W1248_SUBSYSTEM_ID: return "ExpressSAS W1248";
			case W1288_SUBSYSTEM_ID: return "ExpressSAS W1288";
			default: return null;
		}
	}
}
