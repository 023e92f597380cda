/*
 * ATAPI optical memory device that AtapiDevice.Factory builds for peripheral type 7; as an
 * AtapiStorage it holds whatever media the registered listener last reported.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiOpticalMemoryDevice 
	extends AtapiStorage {
	
	public static final int DEVICE_TYPE = 7;//0x07

	protected AtapiOpticalMemoryDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        // Overrides AtapiDevice's fallback text, which would otherwise read "Unknown ATAPI device
        // (type 7)".
        return "Optical memory device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiOpticalMemoryDevice
