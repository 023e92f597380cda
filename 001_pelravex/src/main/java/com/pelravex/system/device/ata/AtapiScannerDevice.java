/*
 * ATAPI scanner that AtapiDevice.Factory builds for peripheral type 6. It extends AtapiDevice, not
 * AtapiStorage, so its probe start adds no media listener.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiScannerDevice 
	extends AtapiDevice {
	
	public static final int DEVICE_TYPE = 6;//0x06

	protected AtapiScannerDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        // Replaces the generic text that AtapiDevice builds from the numeric type.
        return "Scanner device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiScannerDevice
