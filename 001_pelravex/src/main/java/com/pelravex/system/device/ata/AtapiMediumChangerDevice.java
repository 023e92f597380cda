/*
 * ATAPI medium changer that AtapiDevice.Factory builds for peripheral type 8; being an
 * AtapiStorage, it gets a media listener when its probe starts.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiMediumChangerDevice 
	extends AtapiStorage {

	public static final int DEVICE_TYPE = 8;//0x08;
	
	protected AtapiMediumChangerDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Medium changer device";
    }
    
    /**
     * Package-private and final, so only this package reads the code and subclasses cannot change
     * it.
     */
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiMediumChangerDevice
