/*
 * ATAPI write-once device that AtapiDevice.Factory builds for peripheral type 4; as an
 * AtapiStorage it tracks media through its listener.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiWormDevice 
	extends AtapiStorage {
	
	/**
	 * Used as a case label in the factory switch, so it must stay a constant.
	 */
	public static final int DEVICE_TYPE = 4;//0x04

	protected AtapiWormDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Write-once device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiWormDevice
