package com.pelravex.system.device.ata;

public class AtapiCommunicationsDevice 
	extends AtapiDevice {

	/**
	 * Selects this class in the AtapiDevice factory switch, so it must stay a constant distinct
	 * from every other ATAPI type.
	 */
	public static final int DEVICE_TYPE = 9;//0x09;
	
	protected AtapiCommunicationsDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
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
