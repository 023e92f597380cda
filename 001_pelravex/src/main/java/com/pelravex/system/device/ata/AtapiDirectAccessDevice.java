package com.pelravex.system.device.ata;

public class AtapiDirectAccessDevice 
	extends AtapiStorage {
	
	/**
	 * Type 0 selects this class in the ATAPI factory switch. As AtapiStorage it tracks inserted
	 * media once its probe starts.
	 */
	public static final int DEVICE_TYPE = 0;//0x00

	protected AtapiDirectAccessDevice(Properties properties, 
			long handle, String auxiliaryID, String identifier) {
		super(properties, handle, auxiliaryID,identifier);
	}// constructor
	
///////////////////////////////////////////////////////////////////////////////
// SCSI Abstracts Implemented

    public String getDeviceType() {
        return "Direct access device";
    }
    
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    };

}// AtapiDirectAccessDevice
