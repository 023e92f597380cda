package com.pelravex.system.device.scsi;

public class ScsiCommunicationsDevice extends ScsiDevice {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x09;


    protected ScsiCommunicationsDevice(ScsiDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);
    }


    public String getDeviceType() {
        return "Communications device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
