/*
 * ATAPI CD-ROM device that AtapiDevice.Factory builds for peripheral type 5; as an AtapiStorage it
 * gets a media listener when its probe starts.
 */
package com.pelravex.system.device.ata;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

public class AtapiCdRomDevice 
	extends AtapiStorage {
	
	/**
	 * A case label in the factory switch, so it must stay a constant.
	 */
	public static final int DEVICE_TYPE = 5;//0x05

	protected AtapiCdRomDevice(Device parent, SystemObject.Handle handle, Properties properties) {
		super(parent, handle, properties);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "CDROM device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiCdRomDevice
