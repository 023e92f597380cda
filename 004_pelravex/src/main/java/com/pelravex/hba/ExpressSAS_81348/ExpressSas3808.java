/*
 * Binds three PCI device IDs under VENDOR_ID, each with one subsystem ID, to this controller class
 * through DefaultFactory, and supplies the per-board parts the base controller asks for. The
 * constructor takes its display name from getAdapterName unless a caller passes one.
 * newCapabilities and createNvRam pick variants from the same PCI properties. Buzzer access is
 * delegated to whatever driver the base class holds, so it only succeeds once a driver
 * implementing BuzzerSupport is loaded.
 */
package com.pelravex.hba.ExpressSAS_81348;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoMassStorageController;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;
import com.pelravex.hba.vda.Capabilities;
import com.pelravex.hba.vda.RaidSupport;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.device.pci.PcieProperties;
import com.pelravex.system.device.pci.PciePropertySupport;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Collections;

public class ExpressSas3808 extends AttoMassStorageController
		implements BuzzerSupport, PciePropertySupport, RaidSupport {

	public static final int VENDOR_ID = 0x117c;

	public static final int DEVICE_ID = 0x0066;
	private static final int DEVICE_ID_3808E = 0x0067;
	private static final int DEVICE_ID_4808D = 0x0089;

	private static final int SC3808_SUBSYSTEM_ID = 0x4066;
	private static final int SC3808E_SUBSYSTEM_ID = 0x4067;
	private static final int SC4808D_SUBSYSTEM_ID = 0x4089;

	static {
		Class<ExpressSas3808> klass = ExpressSas3808.class;
		int[] ssids = new int[] {
			SC3808_SUBSYSTEM_ID
		};
		// The static block runs once, when the class is initialized. Each device ID is registered
		// with only its own subsystem ID, and the 3808E and 4808D calls build their one-element
		// arrays inline.
		DefaultFactory.register(VENDOR_ID,DEVICE_ID,ssids,klass);
		DefaultFactory.register(VENDOR_ID,DEVICE_ID_3808E,new int[]{SC3808E_SUBSYSTEM_ID},klass);
		DefaultFactory.register(VENDOR_ID,DEVICE_ID_4808D,new int[]{SC4808D_SUBSYSTEM_ID},klass);
	}

	protected ExpressSas3808(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// getAdapterName returns null for a foreign subsystem vendor or an unlisted subsystem ID,
		// and that null goes to the base constructor unchanged. An empty list is passed as class
		// identifiers.
		super(parent, handle, getAdapterName(properties), properties, Collections.<String>emptyList());
	}

	/**
	 * Lets the caller supply the display name, skipping the subsystem-ID lookup entirely.
	 */
	protected ExpressSas3808(Device parent, SystemObject.Handle handle, String oemName,
			PciDevice.Properties properties) {
		super(parent, handle, oemName, properties, Collections.<String>emptyList());
	}

	@Override
	public PcieProperties getPcieProperties() throws IOException {
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.THUNDERSTREAM;
	}

	@Override
	public boolean isThunderlink() {
		return true;
	}

	@Override
	public Buzzer getBuzzer() throws SensorUnavailableException {
		// There are three outcomes. A driver implementing BuzzerSupport supplies the buzzer. A
		// loaded driver without it throws one message. A null driver fails the instanceof test,
		// falls to the last branch and throws the other message.
		Object driver = super.getDriver();
		if (driver instanceof BuzzerSupport) {
			return ((BuzzerSupport) driver).getBuzzer();
		} else if (driver != null) {
			throw new SensorUnavailableException("The controller driver loaded does not support the hardware buzzer");
		} else {
			throw new SensorUnavailableException("The controller driver must be loaded to access the hardware buzzer");
		}
	}

	@Override
	public Capabilities newCapabilities(VdaProvider vda) {
		// The choice keys on the PCI device ID, not the subsystem ID. Only 0x0089 gets
		// SasRaid2e2Capabilities, while 0x0066 and 0x0067 both get SasRaid2eCapabilities.
		if (properties.getDeviceID() == DEVICE_ID_4808D) {
			// ThunderStream 4808D
			return new SasRaid2e2Capabilities(vda);
		} else {
			// Everything else thus far
			return new SasRaid2eCapabilities(vda);
		}
	}

	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		// Both NvRam variants below receive the same two muxing options.
		SasNvRam.PhyMuxing[] muxing = new SasNvRam.PhyMuxing[] {
			SasNvRam.PhyMuxing.DISABLED,
			SasNvRam.PhyMuxing._3_0GB
		};
		// Worked cases: vendor 0x117c with subsystem 0x4066 or 0x4089 takes the first branch and
		// gets the three-argument RaidNvRam with false. Subsystem 0x4067, or any other vendor ID,
		// gets the four-argument form with true, true. The inner switch has only a default case,
		// so every ID reaching it gets the same object.
		if (properties.getVendorID() == VENDOR_ID && properties.getSubSystemID() != SC3808E_SUBSYSTEM_ID) {
			switch (properties.getSubSystemID()) {
				default:
					return new RaidNvRam(driver, muxing, false);
			}
		} else {
			return new RaidNvRam(driver, muxing, true, true);
		}
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		return super.createFlash(driver,createCompatibleIDs(),-1);
	}

	private static final String getAdapterName(PciDevice.Properties properties) {

		if (properties.getSubSystemVendorID() != VENDOR_ID) {
			// when the sub system vendor id is not Atto, we don't know just
			// from the ssid what the adapter is called
			return null;
		}

		// Even when the vendor matches, a subsystem ID outside these three still yields null.
		switch (properties.getSubSystemID()) {
			case SC3808E_SUBSYSTEM_ID: return "ThunderStream SC 3808E";
			case SC3808_SUBSYSTEM_ID: return "ThunderStream SC 3808D";
			case SC4808D_SUBSYSTEM_ID: return "ThunderStream SC 4808D";
			default: return null;
		}

	}

}
