/*
 * ATAPI sequential access device that AtapiDevice.Factory builds for peripheral type 1; as an
 * AtapiStorage it gets a media listener when its probe starts.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiSequentialAccessDevice 
	extends AtapiStorage {

	/**
	 * Must stay a compile-time constant because the factory uses it as a case label.
	 */
	public static final int DEVICE_TYPE = 1;//0x01
	
	protected AtapiSequentialAccessDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Sequential access device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiSequentialAccessDevice
