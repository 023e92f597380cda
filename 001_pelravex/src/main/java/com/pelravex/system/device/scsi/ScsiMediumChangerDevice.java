package com.pelravex.system.device.scsi;

public class ScsiMediumChangerDevice extends ScsiStorage  {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x08;


    protected ScsiMediumChangerDevice(ScsiDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);
    }


    public String getDeviceType() {
        return "Medium changer device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
