/*
 * Registers one PCI device ID under VENDOR_ID with six subsystem IDs and supplies per-board
 * behaviour to the base controller. The subsystem ID drives two choices: the display name at
 * construction and the RaidNvRam variant in createNvRam. Buzzer and CacheAssure sensors are both
 * delegated to the driver the base class holds. CLASS_IDENTIFIERS is handed to the base
 * constructor as this model's identifier list.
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
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ExpressSasR6xx extends AttoMassStorageController
		implements BuzzerSupport, CacheAssureSupport, PciePropertySupport, RaidSupport {

	public static final int VENDOR_ID = 0x117c;
	public static final int DEVICE_ID = 0x0049;

	private static final int R680_SUBSYSTEM_ID = 0x0049;
	private static final int R608_SUBSYSTEM_ID = 0x004a;
	private static final int R60F_SUBSYSTEM_ID = 0x004b;
	private static final int R6F0_SUBSYSTEM_ID = 0x004c;
	private static final int R644_SUBSYSTEM_ID = 0x004d;
	private static final int R648_SUBSYSTEM_ID = 0x004e;

	/**
	 * Integer.toHexString drops leading zeros, so 0x0049 becomes "pci117c,49" and 0x004e becomes
	 * "pci117c,4e". The entries follow the same order as the registered ssids.
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList(new String[]{
			"ATTO,ExpressSasR6xx",
			"pci117c," + Integer.toHexString(R680_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(R608_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(R60F_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(R6F0_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(R644_SUBSYSTEM_ID),
			"pci117c," + Integer.toHexString(R648_SUBSYSTEM_ID)
	});

	static {
		Class<ExpressSasR6xx> klass = ExpressSasR6xx.class;
		// These are the same six IDs as in CLASS_IDENTIFIERS. The trailing comma is legal in a
		// Java array initializer and adds no element.
		int[] ssids = new int[] {
			R680_SUBSYSTEM_ID,
			R608_SUBSYSTEM_ID,
			R60F_SUBSYSTEM_ID,
			R6F0_SUBSYSTEM_ID,
			R644_SUBSYSTEM_ID,
			R648_SUBSYSTEM_ID,
		};
		DefaultFactory.register(VENDOR_ID,DEVICE_ID,ssids,klass);
	}

	protected ExpressSasR6xx(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		// This passes CLASS_IDENTIFIERS rather than an empty list. An unlisted subsystem ID gives
		// a null name.
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
	}

	@Override
	public PcieProperties getPcieProperties() throws IOException {
		return super.getPcieProperties();
	}

	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.ESASRAID2;
	}

	@Override
	public Buzzer getBuzzer() throws SensorUnavailableException {
		// A null driver fails the instanceof test and lands in the last branch, so a missing
		// driver and an unsupporting driver throw different messages.
		Object driver = super.getDriver();
		if (driver instanceof BuzzerSupport) {
			return ((BuzzerSupport) driver).getBuzzer();
		} else if (driver != null) {
			throw new SensorUnavailableException(
					"The controller driver loaded does not support the hardware buzzer");
		} else {
			throw new SensorUnavailableException("The controller driver must be loaded to "
					+ "access the hardware buzzer");
		}
	}

	@Override
	public CacheAssure getCacheAssureSensor() throws SensorUnavailableException {
		// This follows the same three-way pattern as getBuzzer, but checks for CacheAssureSupport
		// on the driver.
		Object driver = super.getDriver();
		if (driver instanceof CacheAssureSupport) {
			return ((CacheAssureSupport) driver).getCacheAssureSensor();
		} else if (driver != null) {
			throw new SensorUnavailableException(
					"The controller driver loaded does not support CacheAssure");
		} else {
			throw new SensorUnavailableException("The controller driver must be loaded to "
					+ "access CacheAssure data");
		}
	}

	@Override
	public Capabilities newCapabilities(VdaProvider vda) {
		// Every subsystem ID gets the same capabilities class, and this controller is passed along
		// with the provider.
		return new SasRaid2Capabilities(vda,this);
	}

	@Override
	protected NvRam createNvRam(AttoHBADriver driver) throws NvRamException {
		SasNvRam.PhyMuxing[] muxing = new SasNvRam.PhyMuxing[] {
			SasNvRam.PhyMuxing.DISABLED,
			SasNvRam.PhyMuxing._3_0GB
		};
		// Worked cases: 0x004a gets the four-argument form with true, true, and 0x004b gets false,
		// true. The other four registered IDs, and any unknown one, get the three-argument form
		// with false.
		switch (properties.getSubSystemID()) {
			case R608_SUBSYSTEM_ID:
				return new RaidNvRam(driver, muxing, true, true);
			case R60F_SUBSYSTEM_ID:
				return new RaidNvRam(driver, muxing, false, true);
			default:
				return new RaidNvRam(driver, muxing, false);
		}
	}

	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		return super.createFlash(driver,createCompatibleIDs(),-1);
	}

	private static final String getAdapterName(PciDevice.Properties properties) {
		// The name depends on the subsystem ID alone; the subsystem vendor ID is not checked here.
		switch (properties.getSubSystemID()) {
			case R680_SUBSYSTEM_ID: return "ExpressSAS R680";
			case R608_SUBSYSTEM_ID: return "ExpressSAS R608";
			case R60F_SUBSYSTEM_ID: return "ExpressSAS R60F";
			case R6F0_SUBSYSTEM_ID: return "ExpressSAS R6F0";
			case R644_SUBSYSTEM_ID: return "ExpressSAS R644";
			case R648_SUBSYSTEM_ID: return "ExpressSAS R648";
			default: return null;
		}
	}

}
