/*
 * ATAPI communications device that AtapiDevice.Factory builds for peripheral type 9. It extends
 * AtapiDevice rather than AtapiStorage, so starting its probe registers no media listener.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiCommunicationsDevice 
	extends AtapiDevice {

	/**
	 * A case label in the factory switch, so it must differ from the other case constants.
	 */
	public static final int DEVICE_TYPE = 9;//0x09;
	
	protected AtapiCommunicationsDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Communications device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiCommunicationsDevice
