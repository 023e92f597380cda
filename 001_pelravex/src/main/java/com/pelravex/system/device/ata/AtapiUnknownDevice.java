/*
 * ATAPI device that AtapiDevice.Factory builds for peripheral type 31. It extends AtapiDevice, so
 * it registers no media listener.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiUnknownDevice 
	extends AtapiDevice {
	
	public static final int DEVICE_TYPE = 31;//0x1F

	protected AtapiUnknownDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        // Differs from the default-branch AtapiDevice, whose text is "Unknown ATAPI device (type
        // n)" for codes that have no case.
        return "Unknown SCSI device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
 
}// AtapiUnknownDevice
