/*
 * ATAPI processor device that AtapiDevice.Factory builds for peripheral type 3. It extends
 * AtapiDevice, not AtapiStorage, so it has no media tracking.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiProcessorDevice 
	extends AtapiDevice {
	
	public static final int DEVICE_TYPE = 3;//0x03

	protected AtapiProcessorDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Processor device";
    }
    
    /**
     * Package-private and final; returns the same code the factory switched on.
     */
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiProcessorDevice
