/*
 * ATAPI simplified direct-access device that AtapiDevice.Factory builds for peripheral type 14;
 * being an AtapiStorage, it keeps the media reported by its listener.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiSimplifiedDirectAccessDevice 
	extends AtapiStorage {
	
	/**
	 * A factory case label; two DEVICE_TYPE constants with the same value would make that switch
	 * fail to compile.
	 */
	public static final int DEVICE_TYPE = 14;//0x0E

	protected AtapiSimplifiedDirectAccessDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Simplified direct-access device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiSimplifiedDirectAccessDevice
