/*
 * ATAPI printer that AtapiDevice.Factory builds for peripheral type 2. It extends AtapiDevice
 * rather than AtapiStorage, so no media listener is registered for it.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiPrinterDevice 
	extends AtapiDevice {

	/**
	 * Matched against getDeviceType() of the properties in the factory switch.
	 */
	public static final int DEVICE_TYPE = 2;//0x02

	protected AtapiPrinterDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Printer device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiPrinterDevice
