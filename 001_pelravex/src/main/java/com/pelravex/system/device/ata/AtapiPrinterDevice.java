package com.pelravex.system.device.ata;

/**
 * Built for device type 2. It extends AtapiDevice rather than AtapiStorage, so no media listener
 * is ever registered.
 */
public class AtapiPrinterDevice 
	extends AtapiDevice {

	public static final int DEVICE_TYPE = 2;//0x02

	protected AtapiPrinterDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Printer device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiPrinterDevice
