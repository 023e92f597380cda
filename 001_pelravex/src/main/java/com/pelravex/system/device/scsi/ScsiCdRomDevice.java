package com.pelravex.system.device.scsi;

/**
 * Storage device built for peripheral type 0x05. ScsiStorage tracks its media.
 */
public class ScsiCdRomDevice extends ScsiStorage  {
    public static final int DEVICE_TYPE = 0x05;


    protected ScsiCdRomDevice(ScsiDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);
    }


    public String getDeviceType() {
        return "CDROM device";
    }


    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
