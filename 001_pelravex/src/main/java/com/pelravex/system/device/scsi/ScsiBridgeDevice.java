package com.pelravex.system.device.scsi;

/**
 * This class represents a SCSI Bridge device.  These are devices whose purpose
 * is to serve as a link between two devices. These are generally not directly
 * controllable, and are instead controlled by communicating with the devices
 * on either side of the Bridge.
 */
public class ScsiBridgeDevice extends ScsiDevice {
    /**
     * Peripheral device type for which the built-in factory probe constructs this class.
     */
    public static final int DEVICE_TYPE = 0x10;


    protected ScsiBridgeDevice(ScsiDevice.Properties properties, long handle, String auxiliaryID, String identifier) {
        super(properties, handle, auxiliaryID, identifier);
    }


    public String getDeviceType() {
        return "Bridge device";
    }


    /**
     * Always DEVICE_TYPE, whatever type the properties report.
     */
    final int getPeripheralDeviceType() {
        return DEVICE_TYPE;
    }
}
