/*
 * ATAPI direct access device that AtapiDevice.Factory builds for peripheral type 0; as an
 * AtapiStorage it tracks media through the listener registered when its probe starts.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiDirectAccessDevice 
	extends AtapiStorage {
	
	public static final int DEVICE_TYPE = 0;//0x00

	protected AtapiDirectAccessDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        // Replaces the generic AtapiDevice text that embeds the numeric type.
        return "Direct access device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiDirectAccessDevice
