package com.pelravex.system.device.scsi;

import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;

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


    protected ScsiBridgeDevice(Device parent, SystemObject.Handle handle, ScsiDevice.Properties properties) {
        super(parent, handle, properties);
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
