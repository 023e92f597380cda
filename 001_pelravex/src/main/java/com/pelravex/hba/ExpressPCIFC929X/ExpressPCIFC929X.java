/*
 * Models one PCI function of an adapter that is registered with the serial-bus controller factory
 * for two subsystem IDs. It names the adapter from its subsystem ID and supplies its NVRAM and
 * flash objects. For subsystem 0x1B, three behaviours change together: functions at device number
 * 6 report channels shifted up by two, any device on the same bus counts as a sibling, and flash
 * goes through a dual provider that treats device 4 as primary. Other subsystem IDs fall back to
 * the superclass for channel, sibling and flash-provider logic.
 */
package com.pelravex.hba.ExpressPCIFC929X;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.AttoSerialBusController;
import com.pelravex.hba.flash.FlashProvider;
import com.pelravex.hba.nvram.NvRam;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;

import java.util.Arrays;
import java.util.List;

public class ExpressPCIFC929X extends AttoSerialBusController {	
	public static final int	VENDOR_ID	= 0x1000,
							DEVICE_ID	= 0x0626,
							DEVICE_ID2	= 0x0627;
	
	public static final int	FC3322_SUBSYSTEM_ID	=  0x19;
	public static final int FC3342_SUBSYSTEM_ID =  0x1B;

	/**
	 * Each subsystem entry is "pci117c," plus the ID in lowercase hex without padding, so 0x19
	 * gives "pci117c,19" and 0x1B gives "pci117c,1b".
	 */
	private static final List<String> CLASS_IDENTIFIERS = Arrays.asList("ATTO,ExpressPCIFC929X", "pci117c,"+Integer.toHexString(FC3322_SUBSYSTEM_ID), "pci117c,"+Integer.toHexString(FC3342_SUBSYSTEM_ID));
	
	private final int channel;

	static {
		// Registration runs when the class is initialized and pairs these two subsystem IDs with
		// VENDOR_ID and DEVICE_ID.
		int[] ssids = {FC3322_SUBSYSTEM_ID, FC3342_SUBSYSTEM_ID};
		
		AttoSerialBusController.DefaultFactory.register(VENDOR_ID, DEVICE_ID, ssids, ExpressPCIFC929X.class);
	}
	
	protected ExpressPCIFC929X(Device parent, SystemObject.Handle handle, PciDevice.Properties properties) {
		super(parent, handle, getAdapterName(properties), properties, CLASS_IDENTIFIERS);
		
		int ssid = properties.getSubSystemID(); /* Important for multi-channel adapter support. */
		// Example: a 0x1B adapter at device 6 whose superclass channel is 0 reports channel 2,
		// while the same adapter at device 4 keeps 0.
		if ((ssid == FC3342_SUBSYSTEM_ID) && (properties.getDeviceNumber() == 0x06))
			this.channel = super.getChannelNumber() + 2;
		else
			this.channel = super.getChannelNumber();
	}

	@Override
	public int getChannelNumber() {
		return channel;
	}
	
	@Override
	public AttoHBAFamily getAdapterFamily() {
		return AttoHBAFamily.EXPRESS_FC2;
	}
	
	@Override
	public boolean isSibling(PciDevice device) {
		// For subsystem 0x1B the bus number alone decides, so functions at devices 4 and 6 on one
		// bus are siblings of each other.
		if (properties.getSubSystemID() == FC3342_SUBSYSTEM_ID)
			return properties.getBusNumber() == device.properties.getBusNumber();

		return super.isSibling(device);
	}
	
	@Override
	protected NvRam createNvRam(NvRam.SPI spi) throws NvRamException {
		return new FC929X_NvRam(spi);
	}
	
	@Override
	protected Flash createFlash(AttoHBADriver driver) throws FlashException {
		return super.createFlash(driver, createCompatibleIDs(), -1);
	}
	
	@Override
	protected FlashProvider getFlashProvider() {
		return (properties.getSubSystemID() == FC3342_SUBSYSTEM_ID) ? DUAL_CHILD_FLASH : super.getFlashProvider();
	}
	
	private static final FlashProvider DUAL_CHILD_FLASH = new AttoSerialBusController.DualFlashProvider() {
		@Override
		public Object getSharedCookie(PciDevice device) {
			// Packs the bus number above bit 16 and the function below it, so bus 3 function 1
			// gives 0x30001; the device number is left out, so functions with the same number at
			// devices 4 and 6 share a cookie.
			int bus = device.properties.getBusNumber();
			int fnc = device.properties.getFunctionNumber();
	
			return new Integer((bus << 16) | fnc);
		}
		
		@Override
		public boolean isPrimary(PciDevice device) {
			// Only device number 4 counts as primary; device 6 and any other number do not.
			return (device.properties.getDeviceNumber() == 0x04);
		}
	};
	
	/**
	 * Returns null for any subsystem ID other than the two listed, and the constructor passes that
	 * null straight to the superclass.
	 */
	private static final String getAdapterName(Properties properties) {
		switch (properties.getSubSystemID()) {
		case FC3322_SUBSYSTEM_ID: 	return "ExpressPCI FC 3322";
		case FC3342_SUBSYSTEM_ID: 	return "ExpressPCI FC 3342";
		default:                    return null;
		}
	}
}
