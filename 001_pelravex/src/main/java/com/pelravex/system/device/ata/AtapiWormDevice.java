package com.pelravex.system.device.ata;

/**
 * Built by the ATAPI base factory for device type 4. As AtapiStorage it gets a media listener when
 * its probe starts.
 */
public class AtapiWormDevice 
	extends AtapiStorage {
	
	public static final int DEVICE_TYPE = 4;//0x04

	protected AtapiWormDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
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
