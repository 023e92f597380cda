package com.pelravex.system.device.ata;

public class AtapiOpticalCardReaderDevice 
	extends AtapiStorage {
	
	/**
	 * Case label in the AtapiDevice factory switch, so it must stay a constant distinct from every
	 * other ATAPI device type.
	 */
	public static final int DEVICE_TYPE = 15;//0x0F

	protected AtapiOpticalCardReaderDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Optical card reader/writer device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiOpticalCardReaderDevice
