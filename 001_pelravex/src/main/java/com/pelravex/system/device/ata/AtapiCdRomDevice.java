package com.pelravex.system.device.ata;

/**
 * Built by the ATAPI base factory for device type 5. As AtapiStorage it gets a media listener when
 * its probe starts.
 */
public class AtapiCdRomDevice 
	extends AtapiStorage {
	
	public static final int DEVICE_TYPE = 5;//0x05

	protected AtapiCdRomDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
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
