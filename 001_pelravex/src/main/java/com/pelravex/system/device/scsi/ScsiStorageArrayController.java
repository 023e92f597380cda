package com.pelravex.system.device.scsi;

public class ScsiStorageArrayController extends ScsiDevice {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x0C;


    protected ScsiStorageArrayController(ScsiDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);
    }


    public String getDeviceType() {
        return "Storage array controller";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
