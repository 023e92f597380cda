package com.pelravex.system.device.ata;

/**
 * Built for device type 6. It extends AtapiDevice rather than AtapiStorage, so no media listener
 * is ever registered.
 */
public class AtapiScannerDevice 
	extends AtapiDevice {
	
	public static final int DEVICE_TYPE = 6;//0x06

	protected AtapiScannerDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Scanner device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiScannerDevice
