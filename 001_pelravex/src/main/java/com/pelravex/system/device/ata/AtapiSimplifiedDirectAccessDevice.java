package com.pelravex.system.device.ata;

public class AtapiSimplifiedDirectAccessDevice 
	extends AtapiStorage {
	
	/**
	 * Case label in the AtapiDevice factory switch, so it must remain a compile-time constant
	 * distinct from every other ATAPI device type.
	 */
	public static final int DEVICE_TYPE = 14;//0x0E

	protected AtapiSimplifiedDirectAccessDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Simplified direct-access device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };
    
}// AtapiSimplifiedDirectAccessDevice
